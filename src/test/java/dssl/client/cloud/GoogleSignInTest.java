/*
 * Feeds Cloud.handleGoogleSignIn completed sign-in tasks directly, because the library's sign-in
 * activity cannot finish in this environment. The stub's /oauth endpoint answers first for a new
 * user, then for a known one, and finally a failed task is checked for the app's error text and a
 * reset authentication method. Each successful sign-in waits until the Cloud is online with its
 * devices updated.
 */
package dssl.client.cloud;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Cloud;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the signed-in Google account on (the library's sign-in activity cannot finish
 * here), Cloud.handleGoogleSignIn posts the ID token to /oauth and logs in with the key it gets,
 * for a new user and then a known one; a failed sign-in shows the app's error.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    @Test
    public void googleTokenLogsInNewAndKnownUser() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false)
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost()).commit();
            Start.launch(null);
            Cloud cloud = Cloud.getInstance();

            // Builds a token with three dot-separated parts whose middle part carries the email
            // claim, encoded URL-safe without padding or wrapping.
            String claims = Base64.encodeToString("{\"email\":\"newbie@example.test\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            signIn(cloud, "e30." + claims + ".c2ln");
            // For the new user, the Cloud takes its user name from the token's email claim.
            assertEquals("newbie@example.test", cloud.user);
            assertEquals(Cloud.AuthenticationMethod.GOOGLE, cloud.getAuthenticationMethod());

            // This token string is known to the stub, which answers with the existing owner
            // account and its cameras.
            signIn(cloud, "google-id-token-owner");
            assertEquals("owner@example.test", cloud.user);
            assertTrue(cloud.hasCameras());

            // A task that fails with ApiException makes the Cloud show the Google auth error and
            // drop back to no authentication method.
            cloud.handleGoogleSignIn(Tasks.forException(new ApiException(new Status(12501))));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.google_auth_failed), cloud.last_error);
            assertEquals(Cloud.AuthenticationMethod.NONE, cloud.getAuthenticationMethod());
        } finally {
            stubs.stop();
        }
    }

    private static void signIn(Cloud cloud, String idToken) throws Exception {
        // The account is built from JSON through the library's zaa factory, with the given token
        // as tokenId.
        cloud.handleGoogleSignIn(Tasks.forResult(GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"" + idToken
                + "\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[]}")));
        Start.idle(500);
        // Idling first lets the posted work start; the poll then waits up to 60 s for both online
        // and updated devices.
        Start.until(() -> cloud.isOnline() && cloud.areUpdatedDevices, 60_000);
        assertTrue(cloud.isOnline());
    }
}
