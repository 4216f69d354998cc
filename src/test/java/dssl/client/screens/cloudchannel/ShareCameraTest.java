/*
 * Opens an unpaid camera, checks its existing guest and then shares it with a new guest. The first
 * try uses an address without "@", which is refused. Next it edits the first guest's rights in a
 * dialog and waits for the list to show the full set of rights. The test works through the static
 * CloudHub helpers and the shared main activity, and @After stops the shared stubs.
 */
package dssl.client.screens.cloudchannel;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dssl.client.R;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The guests of an unpaid camera, a new guest with health rights (after a mistyped e-mail), then a guest's rights edited. */
@RunWith(RobolectricTestRunner.class)
public class ShareCameraTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void shareAndEditRights() throws Exception {
        open("owner@example.test", "cloudpass", "Garage");
        // The tariff line reads "service is off", which marks this camera as one without a paid
        // service.
        assertEquals(main.getString(R.string.service_is_off), text(R.id.cloud_channel_tariff_text));
        tap(main.getString(R.string.share_with_another_user));
        // The guest list loads asynchronously; the existing guest's row marks that it has loaded.
        waitFor(() -> find(main.findViewById(R.id.guest_users), "friend@example.test") != null);
        // The view-rights box starts disabled on this camera.
        assertFalse(main.findViewById(R.id.share_camera_view).isEnabled());

        TextView whom = main.findViewById(R.id.share_camera_whom);
        // An address without "@" must be rejected on the client: the confirm click shows
        // invalid_email on the TextInputLayout.
        whom.setText("guest.example.test");
        main.findViewById(R.id.share_confirm).performClick();
        assertEquals(main.getString(R.string.invalid_email), ((TextInputLayout) main.findViewById(R.id.share_camera_whom_til)).getError().toString());

        whom.setText("guest@example.test");
        // Ticks the health right so the new guest is granted health rights along with whatever the
        // form defaults to.
        main.findViewById(R.id.share_camera_health).performClick();
        main.findViewById(R.id.share_confirm).performClick();
        waitFor(() -> find(main.findViewById(R.id.guest_users), "guest@example.test") != null);

        // Tapping an existing guest's row opens that guest's rights in an AlertDialog, which is
        // taken as the latest shown dialog.
        tap("friend@example.test");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Toggles the setup right, then OK sends the changed rights.
        edit.findViewById(R.id.share_camera_settings).performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Expected summary of the edited guest: the health label as written, then view, audio,
        // archive and setup in lower case, joined by ", ", for example "Health, view, audio,
        // archive, setup" in English.
        String all = main.getString(R.string.health) + ", " + main.getString(R.string.view).toLowerCase() + ", " + main.getString(R.string.audio).toLowerCase()
                + ", " + main.getString(R.string.archive).toLowerCase() + ", " + main.getString(R.string.setup).toLowerCase();
        waitFor(() -> find(main.findViewById(R.id.guest_users), all) != null);
        // The new guest's row is still present after the edit.
        assertNotNull(find(main.findViewById(R.id.guest_users), "guest@example.test"));
    }
}
