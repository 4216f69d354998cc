/*
 * Adds the Office server by hand through the Setup screens and waits for it to come online. It
 * then leaves its details and waits for the database row to hold the name, guid and video port the
 * server reported. The server list must show its title, and the Wall must then show channels from
 * both servers. The stubs are stopped in finally.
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
import dssl.client.db.MainDatabase;
import dssl.client.db.entity.ServerEntity;
import io.reactivex.schedulers.Schedulers;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new user adds the stand-in server by hand through the Setup screens, finds it listed, and sees its channels on the Wall. */
@RunWith(RobolectricTestRunner.class)
public class AddServerTest {
    @Test
    public void addByHandShowsChannelsOnWall() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            Start.launch(null);
            // Only the SDK port is entered; the video port is expected to be learned from the
            // server.
            int port = stubs.server("Office").sdkPort();
            ServerSteps.add("127.0.0.1", port, "Admin", "12345");
            // Waits up to 30 seconds for the first saved connection to be online.
            assertTrue(ServerSteps.until(() -> !MainActivity.settings.getServerConnectionKeys().isEmpty()
                    && MainActivity.settings.getServerConnection(MainActivity.settings.getServerConnectionKeys().iterator().next()).isOnline(), 30_000));
            ServerSteps.section(R.id.menu_action_settings); // leaves the server's details, which stores it

            // stored with the name, guid and video port the server answered, once the write is done
            assertTrue(ServerSteps.until(() -> {
                // The query runs on the io scheduler and blocks this thread for the result; it is
                // null until the write is done, so it is polled.
                ServerEntity saved = MainDatabase.getInstance().getServersDao().getLocalServer("127.0.0.1", port)
                        .subscribeOn(Schedulers.io()).blockingGet();
                return saved != null && "Office".equals(saved.getName()) && "Kx7mQ2vR".equals(saved.getServerGuid())
                        && Integer.valueOf(stubs.server("Office").videoPort()).equals(saved.getVideoPort());
            }, 30_000));
            // The list entry's key is the connection key, and its title is the name the server
            // reported.
            assertEquals("Office", ServerSteps.shown().findPreference(MainActivity.settings.getServerConnectionKeys().iterator().next()).getTitle().toString());

            ServerSteps.section(R.id.menu_action_wall);
            // Both channel ids must be on the Wall; c1Entr01 and w1Dock01 are the ids the Office
            // and Warehouse servers report.
            assertTrue(ServerSteps.until(() -> WallTest.shown().contains("c1Entr01") && WallTest.shown().contains("w1Dock01"), 30_000));
        } finally {
            stubs.stop();
        }
    }
}
