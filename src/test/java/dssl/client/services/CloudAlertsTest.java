package dssl.client.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.Start;
import dssl.client.TrassirApp;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.util.CloudConnectionManager;
import stubs.servers.CloudChanges;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push alert becomes a notification whose link opens that channel's archive; the
 * periodic cloud refresh picks up devices added on the cloud; the limit of cloud servers are
 * connected, the one connected before kept.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlertsTest {
    @Test
    public void alertRefreshAndConnectionLimit() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("preference_key_show_welcome_page", false)
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost())
                    .putBoolean("preference_key_cloud_enable", true)
                    .putString("preference_key_cloud_account", "owner@example.test")
                    .putString("preference_key_cloud_password", "cloudpass")
                    .putString("preference_key_cloud_auth_type", "EMAIL").commit();
            Bundle data = new Bundle();
            data.putString("server", "Kx7mQ2vR");
            data.putString("camera", "c1Entr01");
            data.putString("camera_name", "Entrance");
            data.putString("time", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
            data.putString("id", "7");
            Robolectric.setupService(CloudAlertsService.class).onMessageReceived(new RemoteMessage(data));
            Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
            assertTrue(shadowOf(alert).getContentText().toString().contains("Entrance"));

            Activity main = Start.launch(shadowOf(alert.contentIntent).getSavedIntent());
            assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenArchive, 30_000));
            Cloud cloud = Cloud.getInstance();
            assertTrue(Start.until(() -> cloud.areUpdatedDevices, 60_000));
            assertNull(cloud.getCameraByDeviceGuid("cam-gate-09"));

            // Added on the cloud meanwhile: a camera and five more cloud servers, each on its own
            // stand-in server (six in all, limit four)
            CloudChanges.add(stubs, "cam-gate-09", "IPCamera", "Warehouse", "w2Shel02", 0);
            for (String server : List.of("Warehouse", "Depot 1", "Depot 2", "Depot 3", "Depot 4"))
                CloudChanges.add(stubs, stubs.server(server).guid, "Trassir", server, null, 0);
            // The refresh comes every minute, or when the user comes back to the app (a health round
            // that ran less than 30 s ago is not repeated)
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                    && cloud.getCameraByDeviceGuid("cam-gate-09") == null; ) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
                Start.until(() -> cloud.getCameraByDeviceGuid("cam-gate-09") != null, 10_000);
            }
            assertNotNull(cloud.getCameraByDeviceGuid("cam-gate-09"));
            assertEquals(6, cloud.getTrassirModels().size());

            // Held: the server connected before (the alert's), and the three first of the new ones
            // by use, then name (none used yet)
            CloudConnectionManager ccm = TrassirApp.getAppComponent().provideCCM();
            Set<String> want = Set.of("Kx7mQ2vR", "Dp1Srv01", "Dp2Srv02", "Dp3Srv03");
            Start.until(() -> connected(cloud, ccm).equals(want), 30_000);
            assertEquals(want, connected(cloud, ccm));
        } finally {
            stubs.stop();
        }
    }

    /** The cloud servers that the connection manager holds enabled and that are online. */
    private static Set<String> connected(Cloud cloud, CloudConnectionManager ccm) {
        Set<String> guids = new HashSet<>();
        for (CloudTrassirModel m : cloud.getTrassirModels()) {
            CloudTrassir held = ccm.getServerById(m.getGuid());
            if (held != null && held.enable && held.isOnline()) guids.add(m.getGuid());
        }
        return guids;
    }
}
