/*
 * Opens the Porch camera's hub and goes to its specifics screen, which is ready once the timezone
 * field shows the cloud's value. An empty name is refused with an error on the field. A timezone
 * is then picked by searching the cloud's list, and the new name is saved. The password dialog
 * refuses two entries that differ and accepts them once they match. Going back, the hub's device
 * line must show the new name.
 */
package dssl.client.screens.cloudchannel;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dssl.client.R;
import dssl.client.Start;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;

/** A camera's name and timezone (searched in the cloud's list) saved to the cloud, after an empty name is refused; its password changed once the two entries match. */
@RunWith(RobolectricTestRunner.class)
public class ChannelSpecificsTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void editNameTimezoneAndPassword() throws Exception {
        open("owner@example.test", "cloudpass", "Porch");
        tap(main.getString(R.string.camera_specifics));
        TextInputLayout name = await(R.id.specifics_name);
        // The timezone field is filled only after the cloud's reply arrives, so editing waits for
        // it.
        waitFor(() -> "Moscow (UTC +3)".equals(((TextInputLayout) main.findViewById(R.id.specifics_timezone)).getEditText().getText().toString()));

        name.getEditText().setText("");
        main.findViewById(R.id.specifics_apply).performClick();
        // The empty name is refused on the screen itself, with the error set on the name field.
        assertEquals(main.getString(R.string.empty_device_name), name.getError().toString());

        ((TextInputLayout) main.findViewById(R.id.specifics_timezone)).getEditText().performClick();
        // Tapping the timezone field opens the timezone list. After it settles, the toolbar's
        // search view gets "ber" without submitting, which filters the list.
        Start.idle(1500);
        ((SearchView) ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_channels_search).getActionView()).setQuery("ber", false);
        ListView zones = main.findViewById(R.id.timezones_list_view);
        // The filter runs asynchronously, so the wait is for exactly one matching zone before it
        // is tapped.
        waitFor(() -> zones.getCount() == 1);
        zones.performItemClick(zones.getChildAt(0), 0, 0);
        Start.idle(1500);
        // Back on the specifics screen after the pick, the name field is looked up again instead
        // of reusing the earlier reference.
        name = main.findViewById(R.id.specifics_name);
        assertEquals("Berlin (UTC +1)", ((TextInputLayout) main.findViewById(R.id.specifics_timezone)).getEditText().getText().toString());
        name.getEditText().setText("Front porch");
        main.findViewById(R.id.specifics_apply).performClick();
        // The apply state line showing the saved text means the cloud accepted the name and the
        // timezone.
        waitFor(() -> main.getString(R.string.edit_saved).equals(text(R.id.specifics_apply_state)));

        main.findViewById(R.id.change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.change_password_input)).setText("secret1");
        ((TextView) dialog.findViewById(R.id.confirm_password_input)).setText("secret2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The mismatch error is set on the first input's layout and the dialog stays open, so the
        // same dialog is reused for the second try.
        assertEquals(main.getString(R.string.passwords_not_match), ((TextInputLayout) dialog.findViewById(R.id.change_password_input_til)).getError().toString());
        ((TextView) dialog.findViewById(R.id.confirm_password_input)).setText("secret1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.change_password_success).equals(ShadowToast.getTextOfLatestToast()));

        main.onBackPressed();
        // The hub reads the device name again, so it shows the saved name once the back press
        // returns to it.
        waitFor(() -> "Front porch".equals(text(R.id.cloud_channel_device_text)));
    }
}
