package dssl.client.servers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Server;
import stubs.servers.Stubs;
import stubs.servers.VideoServer;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Health scanning while the Setup screen is open: a notification when the server turns bad and
 * again when it recovers, a channel added on the server is picked up by a rescan, and a server
 * that dropped the app's session is logged in again.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    @Test
    public void healthNotificationsRescanAndRelogin() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            VideoServer warehouse = stubs.server("Warehouse");
            ServerSteps.saved(1, warehouse.sdkPort(), "Admin", "store");
            Start.launch(null);
            ServerSteps.section(R.id.menu_action_settings);
            Server server = MainActivity.settings.getServerConnection(MainActivity.settings.getServerConnectionKeys().iterator().next());
            assertTrue(ServerSteps.until(() -> notified(R.string.notify_server_health_ok), 60000));

            warehouse.setChannelOnline("w1Dock01", false);
            assertTrue(ServerSteps.until(() -> notified(R.string.notify_server_health_bad), 60000));
            warehouse.setChannelOnline("w1Dock01", true);
            assertTrue(ServerSteps.until(() -> notified(R.string.notify_server_health_ok), 60000));

            warehouse.addChannel("w3Gate03", "Gate");
            assertTrue(ServerSteps.until(() -> MainActivity.settings.getServerChannels(server.id).containsKey("w3Gate03"), 150000));

            warehouse.dropSessions();
            warehouse.setChannelOnline("w3Gate03", false);
            assertTrue(ServerSteps.until(() -> notified(R.string.notify_server_health_bad), 60000));
            assertTrue(server.isOnline());
        } finally {
            stubs.stop();
        }
    }

    /** Whether the server's health notification now says this. */
    static boolean notified(int text) {
        List<Notification> all = shadowOf((NotificationManager) MainActivity.context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        String want = MainActivity.context.getString(text);
        return !all.isEmpty() && want.contentEquals(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
