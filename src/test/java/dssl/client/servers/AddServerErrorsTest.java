package dssl.client.servers;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.widgets.IndicationPreference;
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
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            Start.launch(null);
            String failed = MainActivity.context.getString(R.string.connected_failed);

            ServerSteps.add("127.0.0.1", stubs.server("Office").sdkPort(), "Admin", "wrong");
            assertTrue(ServerSteps.until(() -> failed.equals(String.valueOf(state().getTitle())), 5000));
            assertEquals(MainActivity.context.getString(R.string.server_error_login), String.valueOf(state().getSummary()));

            ServerSteps.section(R.id.menu_action_settings);
            ServerSteps.add("127.0.0.1", closed, "Admin", "12345");
            assertTrue(ServerSteps.until(() -> failed.equals(String.valueOf(state().getTitle())), 5000));
        } finally {
            stubs.stop();
        }
    }

    /** The connection state row of the server details shown. */
    static Preference state() {
        PreferenceGroup health = (PreferenceGroup) ServerSteps.shown().findPreference("preference_key_category_registrator_health");
        for (int i = 0; i < health.getPreferenceCount(); i++)
            if (health.getPreference(i) instanceof IndicationPreference) return health.getPreference(i);
        return null;
    }
}
