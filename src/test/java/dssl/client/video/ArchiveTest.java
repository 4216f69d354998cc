package dssl.client.video;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 19: a channel's archive from its live view; play, pause, frame and record steps, the calendar dialog. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    @After
    public void stop() { Video.stubs.stop(); }

    static String day(long ms) { return new SimpleDateFormat("dd-MM-yyyy").format(new Date(ms)); }

    @Test
    public void archive() throws Exception {
        Video.open("c1Entr01").findViewById(R.id.button_archive).performClick();
        Start.idle(1000);
        assertTrue(MainActivity.current_screen instanceof ScreenArchive);
        View a = MainActivity.current_screen.getView();
        TextureView texture = Video.find(Video.find(a, VideoView2.class, x -> true), TextureView.class, x -> true);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        assertTrue(Video.await(() -> Video.text(a, R.id.tv_date).equals(day(System.currentTimeMillis()))
                && !Video.text(a, R.id.tv_time).equals("00:00:00")));

        String paused = Video.text(a, R.id.tv_time);
        a.findViewById(R.id.toggle_play_pause).performClick();
        assertTrue(Video.await(() -> Video.text(a, R.id.tv_time).compareTo(paused) > 0));
        a.findViewById(R.id.toggle_play_pause).performClick();
        Thread.sleep(1500);
        Start.idle(500);
        String stopped = Video.text(a, R.id.tv_time);
        Thread.sleep(1500);
        Start.idle(500);
        assertEquals(stopped, Video.text(a, R.id.tv_time));

        // The archive records every whole day: the previous record ends at yesterday's last second.
        a.findViewById(R.id.btn_bwd_record).performClick();
        assertTrue(Video.await(() -> Video.text(a, R.id.tv_date).equals(day(System.currentTimeMillis() - 86_400_000L))));

        a.findViewById(R.id.btn_calendar).performClick();
        Start.idle(1000);
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView hours = calendar.findViewById(R.id.hour);
        int hour = hours.getCurrentItem();
        Video.drag(hours, hours.getWidth() / 2f, 10, hours.getWidth() / 2f, hours.getHeight() - 10);
        for (int i = 0; i < 20; i++) { // the window's drawing runs the wheel's settling animation on a device
            hours.computeScroll();
            Start.idle(50);
        }
        int chosen = hours.getCurrentItem();
        assertTrue(chosen < hour);
        assertTrue(Video.await(() -> Video.text(a, R.id.tv_time).startsWith(String.format("%02d:", chosen))));
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Video.text(a, R.id.tv_time).startsWith(String.format("%02d:", chosen)));
    }
}
