/*
 * Opens c1Entr01's live view, shows its GPIO panel, and checks the listed outputs' switches
 * against the Office stub's states. It then flips two outputs and waits for the stub to record the
 * new levels.
 */
package dssl.client.video;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.R;
import dssl.client.video.v2.videoview.VideoView2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GPIO; the channel's outputs are listed from the server with their states and switched. */
@RunWith(RobolectricTestRunner.class)
public class GpioTest {
    @After
    public void stop() { Video.stubs.stop(); }

    static SwitchCompat output(VideoView2 v, String name) {
        // Returns null when no switch carries that label, which the Door sensor check relies on.
        return Video.find(v, SwitchCompat.class, s -> s.getText().toString().equals(name));
    }

    @Test
    public void gpio() throws Exception {
        VideoView2 entrance = Video.open("c1Entr01");
        entrance.findViewById(R.id.button_gpio).performClick();
        assertTrue(Video.await(() -> output(entrance, "Gate") != null));
        // Gate starts off and Lamp on. Door sensor has no switch, so only outputs are listed.
        assertFalse(output(entrance, "Gate").isChecked());
        assertTrue(output(entrance, "Lamp").isChecked());
        assertNull(output(entrance, "Door sensor"));
        output(entrance, "Gate").performClick();
        output(entrance, "Lamp").performClick();
        // Each click flips a switch, so Gate is expected to read "high" on the server and Lamp
        // "low".
        assertTrue(Video.await(() -> "high".equals(Video.stubs.server("Office").gpioState("o1Gate01"))
                && "low".equals(Video.stubs.server("Office").gpioState("o2Lamp02"))));
    }
}
