package dssl.client.models;

import com.google.gson.annotations.SerializedName;

/** The cloud's reply to /oauth: the account's login and the key to sign in with from now on. */
public class OauthResponse {
    @SerializedName("success")
    private int success;
    @SerializedName("login")
    private String login;
    @SerializedName("oauth_key")
    private String oauthKey;
    @SerializedName("new_user")
    private boolean newUser;

    public boolean isSuccess() {
        return success == 1 && login != null && oauthKey != null;
    }

    public String getLogin() {
        return login;
    }

    public String getOauthKey() {
        return oauthKey;
    }

    public boolean isNewUser() {
        return newUser;
    }
}
