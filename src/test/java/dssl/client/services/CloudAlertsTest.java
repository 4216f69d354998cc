package dssl.client.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.Start;
import dssl.client.TrassirApp;
import dssl.client.restful.Cloud;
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
 * Job 34: a push alert becomes a notification whose link opens that channel's archive; the
 * periodic cloud refresh picks up devices added on the cloud; at most the limit of cloud servers
 * are connected.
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
            Start.idle(1500);
            assertTrue(MainActivity.current_screen instanceof ScreenArchive);
            Cloud cloud = Cloud.getInstance();
            for (int i = 0; i < 200 && !cloud.areUpdatedDevices; i++) Start.idle(100);
            assertNull(cloud.getCameraByDeviceGuid("cam-gate-09"));

            // Added on the cloud meanwhile: a camera and five more cloud servers (six in all, limit four)
            CloudChanges.add(stubs, "cam-gate-09", "IPCamera", "Warehouse", "w2Shel02", 0);
            for (int i = 1; i <= 5; i++) CloudChanges.add(stubs, "srv-0" + i, "Trassir", i % 2 == 0 ? "Office" : "Warehouse", null, 0);
            // The refresh comes every minute, or when the user comes back to the app (a health round
            // that ran less than 30 s ago is not repeated)
            for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                    && cloud.getCameraByDeviceGuid("cam-gate-09") == null; ) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
                Start.idle(10000);
            }
            Start.idle(3000);
            assertNotNull(cloud.getCameraByDeviceGuid("cam-gate-09"));

            CloudConnectionManager ccm = TrassirApp.getAppComponent().provideCCM();
            int enabled = 0;
            for (CloudTrassirModel m : cloud.getTrassirModels())
                if (ccm.getServerById(m.getGuid()) != null && ccm.getServerById(m.getGuid()).enable) enabled++;
            assertEquals(6, cloud.getTrassirModels().size());
            assertTrue(enabled > 0 && enabled <= 4);
        } finally {
            stubs.stop();
        }
    }
}
