/*
 * Opens the Garage camera's hub while signed in as the friend account and checks that the user
 * line shows the owner. It then taps the block button, confirms the dialog and waits for the
 * success toast. The Stubs kept by CloudHub are stopped after the test.
 */
package dssl.client.screens.cloudchannel;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dssl.client.R;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;

/** A guest's hub of a shared camera offers blocking its owner; the cloud takes it after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class BlockUserTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void guestBlocksOwner() throws Exception {
        open("friend@example.test", "friendpass", "Garage");
        // The username line shows the camera's owner, not the signed-in guest, and that owner is
        // the user being blocked.
        assertEquals("owner@example.test", text(R.id.cloud_channel_username_text));
        tap(main.getString(R.string.block_user));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is the only sign checked that the cloud accepted the block.
        waitFor(() -> main.getString(R.string.block_user_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
