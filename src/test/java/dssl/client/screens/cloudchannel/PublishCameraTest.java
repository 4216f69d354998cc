/*
 * Turns on publishing for a camera and checks that its public link and iframe embed code appear.
 * It then saves a new title and description, waits for the confirmation toast, leaves the screen
 * and opens it again. Publish state, link and both texts must all return unchanged. The test works
 * through the static CloudHub helpers, and @After stops the shared stubs.
 */
package dssl.client.screens.cloudchannel;

import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dssl.client.R;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Publishing a camera gives its public link and embed code; an edited title and description are kept by the cloud. */
@RunWith(RobolectricTestRunner.class)
public class PublishCameraTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void publishAndEditTitle() throws Exception {
        open("owner@example.test", "cloudpass", "Porch");
        tap(main.getString(R.string.publish));
        CompoundButton publish = await(R.id.publish_main_switch);
        // The switch is only usable once the screen has loaded the camera's publish state;
        // clicking it earlier would be ignored.
        waitFor(publish::isEnabled);
        publish.performClick();
        // The link arrives asynchronously after the switch is turned on, so the test polls for its
        // "/tube/" path.
        waitFor(() -> text(R.id.publish_link).contains("/tube/"));
        // The iframe text is also passed as the failure message, so a mismatch shows what was
        // actually rendered.
        assertTrue(text(R.id.publish_iframe), text(R.id.publish_iframe).startsWith("<iframe") && text(R.id.publish_iframe).contains("/embed/"));

        ((EditText) main.findViewById(R.id.publish_title)).setText("Porch live");
        ((EditText) main.findViewById(R.id.publish_description)).setText("The front door");
        main.findViewById(R.id.publish_save).performClick();
        // The save is asynchronous; the "changes accepted" toast marks the point at which it has
        // finished.
        waitFor(() -> main.getString(R.string.changes_accepted).equals(ShadowToast.getTextOfLatestToast()));

        // Kept so the test can check that reopening the screen shows the same link and does not
        // publish again under a new address.
        String link = text(R.id.publish_link);
        // Leaving and reopening makes the screen load its fields again instead of showing the
        // values typed into them.
        main.onBackPressed();
        tap(main.getString(R.string.publish));
        // Waits rather than asserts because the reopened screen fills its fields after an
        // asynchronous load.
        waitFor(() -> text(R.id.publish_title).equals("Porch live"));
        assertEquals(link, text(R.id.publish_link));
        assertEquals("The front door", text(R.id.publish_description));
        // The switch is still on after reloading, so the camera remains published.
        assertTrue(((CompoundButton) main.findViewById(R.id.publish_main_switch)).isChecked());
    }
}
