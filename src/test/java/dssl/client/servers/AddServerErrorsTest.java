/*
 * Adds a server with a refused password and then one at a local port where nothing listens,
 * checking the error text and availability state the app shows for each. Both servers are found in
 * the app's settings by their SDK port through added. The stubs are stopped in finally whatever
 * the outcome.
 */
package dssl.client.servers;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Server;
import stubs.servers.Stubs;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Adding a server with a wrong password, and one at an address where nothing listens, shows the app's own errors. */
@RunWith(RobolectricTestRunner.class)
public class AddServerErrorsTest {
    @Test
    public void wrongPasswordAndUnreachableHost() throws Exception {
        Stubs stubs = Stubs.start();
        int closed;
        // Binding to port 0 gets a free loopback port; the socket is closed at the end of this
        // block, so nothing listens on that port afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            Start.launch(null);
            int office = stubs.server("Office").sdkPort();
            ServerSteps.add("127.0.0.1", office, "Admin", "wrong");
            // The server entry appears before its login is answered, so the wait needs both the
            // entry and its last_error.
            assertTrue(ServerSteps.until(() -> added(office) != null && added(office).last_error != null, 30_000));
            // With a refused password the connection is left inactive instead of retrying.
            assertEquals(Server.AvailabilityState.INACTIVE_CONNECTION, added(office).getAvailability()); // no retries with a refused password
            assertEquals(text(R.string.server_error_login), Server.convertErrorToHumanReadable(added(office), added(office).last_error, null));
            assertEquals(text(R.string.connected_failed), added(office).convertAvailabilityToHumanReadable());

            // Returns to the settings section so a second server can be added from the same
            // starting point.
            ServerSteps.section(R.id.menu_action_settings);
            ServerSteps.add("127.0.0.1", closed, "Admin", "12345");
            assertTrue(ServerSteps.until(() -> added(closed) != null
                    && text(R.string.connected_failed).equals(added(closed).convertAvailabilityToHumanReadable()), 30_000));
            // The raw error text is kept as given for a refused connection.
            assertEquals("Connection refused", added(closed).last_error);
        } finally {
            stubs.stop();
        }
    }

    /**
     * Linear search of the saved connections, returning the first with this SDK port, or null
     * while none has been added yet.
     */
    static Server added(int port) {
        for (String key : MainActivity.settings.getServerConnectionKeys())
            if (MainActivity.settings.getServerConnection(key).getSdkPort() == port) return MainActivity.settings.getServerConnection(key);
        return null;
    }

    static String text(int id) { return MainActivity.context.getString(id); }
}
