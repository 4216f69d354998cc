package dssl.client.video;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import dssl.client.R;
import dssl.client.util.Utils;
import dssl.client.video.v2.videoview.VideoView2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screenshot button writes the channel's picture to the screenshots folder and tells so in a notification. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    @After
    public void stop() { Video.stubs.stop(); }

    @Test
    public void screenshot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public folders lie in the external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        VideoView2 entrance = Video.open("c1Entr01");
        entrance.findViewById(R.id.button_screenshot).performClick();
        // The path is resolved after the public folder was redirected above, so it lies under
        // external storage.
        File folder = new File(Utils.getScreenshotsFolderPath(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any posted notification may match, not only the newest. The text must be exactly this
        // English literal, and the wait is capped at 20 s by Video.await.
        assertTrue(Video.await(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                "Screenshot saved".equals(n.extras.getString(Notification.EXTRA_TEXT)))));
        // The "Entrance_" prefix is the name of the tile's channel. If the folder was never made,
        // listFiles returns null and the next line throws instead of failing the assertion.
        File[] shots = folder.listFiles((d, name) -> name.startsWith("Entrance_") && name.endsWith(".jpg"));
        // Exactly one file over 1000 bytes passes, so an empty file or a duplicate shot fails.
        assertTrue(shots.length == 1 && shots[0].length() > 1000);
    }
}
