/*
 * Opens c1Entr01's archive from its live view and hands its TextureView a new SurfaceTexture so
 * playback can start. It then checks each control by reading the on-screen date and time labels.
 * The steps depend on one another's results: play and pause, frame steps from the paused time,
 * record jumps across midnight, the calendar's hour wheel, and the speed bar. The helpers seconds,
 * shown and day turn the labels and the clock into values that can be compared, and the After
 * method stops the stubs that Video started.
 */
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

/** A channel's archive from its live view; play, pause, speed, frame and record steps, the calendar dialog. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    @After
    public void stop() { Video.stubs.stop(); }

    /**
     * Parses the time label as HH:mm:ss, so "01:02:03" gives 3723; any other text throws.
     */
    static int seconds(View a) { return java.time.LocalTime.parse(Video.text(a, R.id.tv_time)).toSecondOfDay(); }

    static String shown(View a) { return Video.text(a, R.id.tv_date) + " " + Video.text(a, R.id.tv_time); }

    /**
     * Formats in the default zone and locale, so it matches the date label only if the app formats
     * the same way.
     */
    static String day(long ms) { return new SimpleDateFormat("dd-MM-yyyy").format(new Date(ms)); }

    @Test
    public void archive() throws Exception {
        Video.open("c1Entr01").findViewById(R.id.button_archive).performClick();
        assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenArchive && MainActivity.current_screen.getView() != null, 30_000));
        View a = MainActivity.current_screen.getView();
        TextureView texture = Video.find(Video.find(a, VideoView2.class, x -> true), TextureView.class, x -> true);
        // Robolectric creates no real surface, so the listener is called directly to let the
        // player start drawing.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        // Today's date together with a time that has moved off 00:00:00 shows that a frame has
        // been decoded.
        assertTrue(Start.until(() -> Video.text(a, R.id.tv_date).equals(day(System.currentTimeMillis()))
                && !Video.text(a, R.id.tv_time).equals("00:00:00"), 30_000));

        int paused = seconds(a);
        a.findViewById(R.id.toggle_play_pause).performClick();
        assertTrue(Start.until(() -> seconds(a) > paused, 30_000));
        a.findViewById(R.id.toggle_play_pause).performClick();
        // One-element arrays let the lambda update its state. The first poll differs from "" and
        // starts the clock, and every later change restarts it.
        String[] held = {""};
        long[] since = {0};
        assertTrue(Start.until(() -> { // paused: the time shown stays put for 3 s
            if (!Video.text(a, R.id.tv_time).equals(held[0])) { held[0] = Video.text(a, R.id.tv_time); since[0] = System.currentTimeMillis(); }
            return System.currentTimeMillis() - since[0] > 3000;
        }, 30_000));
        String stopped = held[0];
        for (int i = 0; i < 5; i++) { // five frames of 200 ms forward
            a.findViewById(R.id.btn_fwd_frame).performClick();
            Start.idle(300);
        }
        // For example, a stop at 10:15:07 (36907 s) must reach 36908. A stop at 23:59:59 would
        // wrap past midnight and never match.
        assertTrue(Start.until(() -> seconds(a) == java.time.LocalTime.parse(stopped).toSecondOfDay() + 1, 30_000));

        // The archive records every whole day: the previous record ends at yesterday's last second,
        // the next one from there starts at today's midnight.
        String end = day(System.currentTimeMillis() - 86_400_000L) + " 23:59:58", midnight = day(System.currentTimeMillis()) + " 00:00:00";
        a.findViewById(R.id.btn_bwd_record).performClick();
        assertTrue(Start.until(() -> shown(a).equals(end), 30_000));
        a.findViewById(R.id.btn_fwd_record).performClick();
        // The until result is ignored here so that assertEquals can report the expected value
        // beside the actual one.
        Start.until(() -> shown(a).equals(midnight), 30_000);
        assertEquals(midnight, shown(a));
        a.findViewById(R.id.btn_bwd_record).performClick();
        assertTrue(Start.until(() -> shown(a).equals(end), 30_000));

        a.findViewById(R.id.btn_calendar).performClick();
        assertTrue(Start.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30_000));
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView hours = calendar.findViewById(R.id.hour);
        int hour = hours.getCurrentItem();
        // Dragging down from near the top turns the wheel to an earlier hour, which the check
        // below requires.
        Video.drag(hours, hours.getWidth() / 2f, 10, hours.getWidth() / 2f, hours.getHeight() - 10);
        assertTrue(Start.until(() -> { // the window's drawing runs the wheel's settling animation on a device
            hours.computeScroll();
            // %02d pads the hour, so 9 becomes "09:", matching the time label's prefix. The label
            // must already follow the wheel before OK is pressed.
            return hours.getCurrentItem() < hour && Video.text(a, R.id.tv_time).startsWith(String.format("%02d:", hours.getCurrentItem()));
        }, 30_000));
        int chosen = hours.getCurrentItem();
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Video.text(a, R.id.tv_time).startsWith(String.format("%02d:", chosen)));

        ((android.widget.SeekBar) a.findViewById(R.id.seek_speed)).setProgress(4);
        assertEquals("Speed: 2x", Video.text(a, R.id.tv_speed));
    }
}
