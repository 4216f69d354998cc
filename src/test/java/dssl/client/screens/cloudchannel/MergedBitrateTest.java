/*
 * Opens a cloud-connected camera whose channel record has already been merged with a bitrate of
 * 512, then drives the tariff screen's second tab through three bitrates and checks the monthly
 * total and the apply button for each. It applies 1024 and reopens the screen to confirm that the
 * stored value comes back. The test relies on the static helpers and shared fields of CloudHub
 * (main, stubs, open, tap, await, waitFor, text), and @After stops the shared stubs.
 */
package dssl.client.screens.cloudchannel;

import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import stubs.servers.CloudChanges;
import stubs.servers.Stubs;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A server channel recorded in the cloud is priced by its bitrate, refused below 64 kbit/s, and changed through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class MergedBitrateTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void bitrateChange() throws Exception {
        // Assigns the shared stubs field before the merge on the next line, which takes it as an
        // argument, and before open; the @After method stops whatever this field holds.
        stubs = Stubs.start();
        // Runs before open, so the merged channel record already exists when the camera's screens
        // first load it.
        CloudChanges.merge(stubs, "Kx7mQ2vR", "c2Park02", 4, 512);
        open("owner@example.test", "cloudpass", "Parking");
        tap(main.getString(R.string.change_tarrif));
        ((TabLayout) await(R.id.cloud_channel_tariff_tabs)).getTabAt(1).select();
        // Gives the newly selected tab time to fill its fields before they are read.
        Start.idle(500);
        EditText main_kb = main.findViewById(R.id.mainstream_text);
        // The field starts at the merged value of 512, not a default.
        assertEquals("512", main_kb.getText().toString());
        // Price does not scale with bitrate in one fixed proportion: 512 shows 256, 1024 shows
        // 512, yet 32 shows 32.
        assertEquals("256 ₽/Month", text(R.id.cloud_channel_tariff_total_cost));

        main_kb.setText("32");
        assertEquals("32 ₽/Month", text(R.id.cloud_channel_tariff_total_cost));
        // At 32 the total is still shown, but the apply button is disabled, so a low bitrate can
        // be priced but not sent.
        assertFalse(main.findViewById(R.id.cloud_channel_tariff_apply_button).isEnabled());

        main_kb.setText("1024");
        assertEquals("512 ₽/Month", text(R.id.cloud_channel_tariff_total_cost));
        assertTrue(main.findViewById(R.id.cloud_channel_tariff_apply_button).isEnabled());
        main.findViewById(R.id.cloud_channel_tariff_apply_button).performClick();
        // The apply has finished only when the app is back on ScreenChannelSetup and the tariff
        // screen's button is gone; checking the screen type alone would pass before the tariff
        // screen closes.
        waitFor(() -> MainActivity.current_screen instanceof ScreenChannelSetup && main.findViewById(R.id.cloud_channel_tariff_apply_button) == null);

        tap(main.getString(R.string.change_tarrif));
        // Reading 1024 from a freshly opened screen shows the new bitrate was stored and loaded
        // again, not just left in the old view.
        assertEquals("1024", ((EditText) await(R.id.mainstream_text)).getText().toString());
        // The button reads "current tariff" because the loaded bitrate now matches the applied
        // one.
        assertEquals(main.getString(R.string.current_tariff), text(R.id.cloud_channel_tariff_apply_button));
    }
}
