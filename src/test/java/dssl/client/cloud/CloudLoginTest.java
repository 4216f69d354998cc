/*
 * Logs in through the Cloud tab's form against the stub cloud, first with a wrong password and
 * then with the right one, and checks the connection state text, the drawer's user and balance
 * labels, and the device count. It then signs out with the same button. The Cloud singleton is
 * polled between steps, because login and the device update finish asynchronously.
 */
package dssl.client.cloud;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenCloud;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * E-mail login on the Cloud tab (a wrong password first shows the app's error), then
 * home-find with a region redirect, weblogin, health and devices; the drawer shows the user and
 * balance; logout.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
    @Test
    public void loginShowsAccountAndDevicesThenLogout() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // Only the cloud host is stored, without an account, so the app starts signed out and
            // the login has to go through the form.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false)
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost()).commit();
            Activity main = Start.launch(null);
            ((BottomNavigationView) main.findViewById(R.id.bottom_tapbar)).setSelectedItemId(R.id.menu_action_cloud);
            Start.idle(500);
            assertTrue(MainActivity.current_screen instanceof ScreenCloud);
            Cloud cloud = Cloud.getInstance();
            TextView state = main.findViewById(R.id.cloud_connection_state);

            signIn(main, "owner@example.test", "wrong");
            // Waits both for the Cloud to record an error and for the state label to show the
            // app's login-error string, because the label updates after the error is set.
            Start.until(() -> cloud.last_error != null && main.getString(R.string.server_error_login).equals(state.getText().toString()), 30_000);
            assertEquals(main.getString(R.string.server_error_login), state.getText().toString());
            assertFalse(cloud.isOnline());

            // Same fields and button as before; the new texts replace the wrong password.
            signIn(main, "owner@example.test", "cloudpass");
            // The balance label starts with 1500 only once the account data has arrived from the
            // stub, so the poll waits for that as well as for the devices.
            Start.until(() -> cloud.areUpdatedDevices && ((TextView) main.findViewById(R.id.navigation_bar_balance_state_label)).getText().toString().startsWith("1500"), 60_000);
            assertTrue(cloud.isOnline());
            // The account's two devices are split between cloud camera services and server models,
            // so only their sum is checked.
            assertEquals(2, cloud.getCloudCameraServices().size() + cloud.getTrassirModels().size());
            assertEquals("owner@example.test", ((TextView) main.findViewById(R.id.navigation_bar_sign_state_label)).getText().toString());
            assertTrue(((TextView) main.findViewById(R.id.navigation_bar_balance_state_label)).getText().toString().startsWith("1500"));

            ((MaterialButton) main.findViewById(R.id.cloud_sign_button)).performClick();
            Start.until(() -> !cloud.isOnline() && ((TextView) main.findViewById(R.id.navigation_bar_sign_state_label)).getText().toString().isEmpty(), 30_000);
            assertFalse(cloud.isOnline());
            assertFalse(cloud.hasCameras());
            assertEquals("", ((TextView) main.findViewById(R.id.navigation_bar_sign_state_label)).getText().toString());
            // After logout the cameras are gone and the drawer's user label is empty.
            assertEquals("Signed out", state.getText().toString());
        } finally {
            stubs.stop();
        }
    }

    /**
     * Fills the login form and presses the button; what the press does depends on whether the
     * Cloud is signed in.
     */
    private static void signIn(Activity main, String login, String password) {
        ((EditText) main.findViewById(R.id.cloud_editable_login)).setText(login);
        ((EditText) main.findViewById(R.id.cloud_editable_password)).setText(password);
        ((MaterialButton) main.findViewById(R.id.cloud_sign_button)).performClick();
    }
}
