package dssl.client.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user a cloud camera is shared with, as /granted-shares-for-device lists them: the role that
 * grants the share and the rights it gives on the camera.
 */
public class GuestUser {
    @SerializedName("role_id")
    private int roleId = -1;
    @SerializedName("role_hash")
    private String roleHash = "";
    @SerializedName("email")
    private String userEmail;
    @SerializedName("rights")
    private Rules rights = new Rules();

    /** The rights on one camera; sent to /role-edit as they are (as JSON). */
    public static class Rules {
        private boolean health;
        private boolean view;
        private boolean audio;
        private boolean archive;
        private boolean setup;

        public boolean hasHealth() {
            return health;
        }

        public boolean hasView() {
            return view;
        }

        public boolean hasAudio() {
            return audio;
        }

        public boolean hasArchive() {
            return archive;
        }

        public boolean hasSetup() {
            return setup;
        }
    }

    public GuestUser(int roleId, String roleHash, String userEmail) {
        this.roleId = roleId;
        this.roleHash = roleHash;
        this.userEmail = userEmail;
    }

    public GuestUser(String userEmail, boolean health, boolean view, boolean audio, boolean archive,
                     boolean setup) {
        this.userEmail = userEmail;
        rights.health = health;
        rights.view = view;
        rights.audio = audio;
        rights.archive = archive;
        rights.setup = setup;
    }

    public int getRoleId() {
        return roleId;
    }

    public String getRoleHash() {
        return roleHash;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public Rules getRights() {
        return rights;
    }

    public void setRight(Rules rights) {
        this.rights = rights;
    }
}
