package dssl.client.video;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import dssl.client.R;
import dssl.client.Start;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.video.v2.videoview.ptz.PtzView;
import dssl.client.widgets.PtzJoystickView;
import stubs.servers.VideoServer;

import static org.junit.Assert.assertTrue;

/** PTZ; the joystick turns the camera, zoom, focus and iris buttons drive it, presets save and recall. */
@RunWith(RobolectricTestRunner.class)
public class PtzTest {
    @After
    public void stop() { Video.stubs.stop(); }

    static TextView button(View ptz, String label) {
        return Video.find(ptz, TextView.class, t -> t.getText().toString().equals(label));
    }

    /** Holds a button a moment, then waits for the movement to fade out. */
    static void hold(View ptz, String label) throws Exception {
        TextView b = button(ptz, label);
        double[] from = position();
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Start.idle(500);
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        settled(from);
    }

    static double[] position() {
        double[] p = Video.stubs.server("Office").ptzPosition("c1Entr01");
        return p == null ? null : p.clone();
    }

    /** Waits until the camera has left the given position and then kept still for a second of real time (the fade-out is over). */
    static void settled(double[] from) throws Exception {
        double[][] last = {from};
        long[] since = {0};
        assertTrue(Video.await(() -> {
            double[] p = position();
            if (!Arrays.equals(p, last[0])) { last[0] = p; since[0] = System.currentTimeMillis(); }
            return since[0] > 0 && System.currentTimeMillis() - since[0] >= 1000;
        }));
    }

    @Test
    public void ptz() throws Exception {
        VideoView2 entrance = Video.open("c1Entr01");
        VideoServer office = Video.stubs.server("Office");
        entrance.findViewById(R.id.button_ptz).performClick();
        assertTrue(Video.await(() -> Video.find(entrance, PtzView.class, v -> true) != null)); // added once the camera's PTZ is opened
        PtzView ptz = Video.find(entrance, PtzView.class, v -> true);
        hold(ptz, "Z+");
        hold(ptz, "F+");
        hold(ptz, "I−");
        PtzJoystickView stick = Video.find(ptz, PtzJoystickView.class, v -> true);
        double[] from = position();
        Video.drag(stick, stick.getWidth() / 2f, stick.getHeight() / 2f, stick.getWidth() - 2, stick.getHeight() / 2f);
        settled(from);
        double[] saved = office.ptzPosition("c1Entr01").clone();
        assertTrue(Arrays.toString(saved), saved[0] > 0 && saved[1] == 0 && saved[2] > 0 && saved[3] > 0 && saved[4] < 0);

        button(ptz, "1").performLongClick();
        Start.idle(500);
        hold(ptz, "Z+");
        assertTrue(office.ptzPosition("c1Entr01")[2] > saved[2]);
        button(ptz, "1").performClick();
        assertTrue(Video.await(() -> Arrays.equals(saved, office.ptzPosition("c1Entr01"))));

        // a drag the system takes over (ends in CANCEL, not UP) also lets the turn fade out to a stop
        TextView right = button(ptz, "▶");
        long t = SystemClock.uptimeMillis();
        float y = stick.getHeight() / 2f;
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, y, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, stick.getWidth() - 2, y, 0));
        assertTrue(Video.await(() -> right.getVisibility() == View.VISIBLE && !Arrays.equals(saved, office.ptzPosition("c1Entr01"))));
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, stick.getWidth() - 2, y, 0));
        assertTrue("still turning right", Video.await(() -> right.getVisibility() == View.INVISIBLE));
    }
}
