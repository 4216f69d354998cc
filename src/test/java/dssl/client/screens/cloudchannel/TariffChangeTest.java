/*
 * Opens the tariff screen for a camera on a 7-day archive, moves the depth carousel one step
 * forward and applies the change. It reopens the screen to check that 30 days is now stored and
 * reported as the current tariff. Totals are checked at each step, 300 before and 900 after. The
 * test uses the static CloudHub helpers, and @After stops the shared stubs.
 */
package dssl.client.screens.cloudchannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.widgets.CarouselSelectorView;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;

/** A deeper archive from the cloud's tariffs, its monthly total in the user's currency, applied through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class TariffChangeTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void deeperArchiveIsApplied() throws Exception {
        open("owner@example.test", "cloudpass", "Porch");
        // Finds the entry by its English label, so this test depends on the English locale.
        tap("Change tariff");
        await(R.id.depth_selector);
        // Starting state: 7 days priced at 300 per month, and the button says it is the current
        // tariff.
        assertEquals("7 days", depth());
        assertEquals("300 ₽/Month", text(R.id.cloud_channel_tariff_total_cost));
        assertEquals(main.getString(R.string.current_tariff), text(R.id.cloud_channel_tariff_apply_button));

        // One step forward on the carousel moves from 7 to 30 days, and the total rises from 300
        // to 900.
        main.findViewById(R.id.depth_selector).findViewById(R.id.carousel_selector_forward).performClick();
        assertEquals("900 ₽/Month", text(R.id.cloud_channel_tariff_total_cost));
        main.findViewById(R.id.cloud_channel_tariff_apply_button).performClick();
        // Applying has finished when the app is back on ScreenChannelSetup and the tariff button
        // is gone.
        waitFor(() -> MainActivity.current_screen instanceof ScreenChannelSetup && main.findViewById(R.id.cloud_channel_tariff_apply_button) == null);

        tap("Change tariff");
        await(R.id.depth_selector);
        // The reopened screen loads 30 days, so the applied depth was stored and read back.
        assertEquals("30 days", depth());
        assertEquals("900 ₽/Month", text(R.id.cloud_channel_tariff_total_cost));
        assertEquals(main.getString(R.string.current_tariff), text(R.id.cloud_channel_tariff_apply_button));
    }

    /**
     * Reads the label of the carousel's selected item, which the test expects to be a TextView.
     */
    private static String depth() {
        return ((android.widget.TextView) ((CarouselSelectorView) main.findViewById(R.id.depth_selector)).selectedItem()).getText().toString();
    }
}
