/*
 * Opens the hub of the demo account's camera and records the latest dialog, which may be a notice
 * shown on sign-in. Tapping delete must open no new dialog and must show the demo rejection toast,
 * so the change is refused without asking for confirmation.
 */
package dssl.client.screens.cloudchannel;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dssl.client.R;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The demo account's changes are refused with the app's message, without asking. */
@RunWith(RobolectricTestRunner.class)
public class DemoAccountTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void demoCannotDelete() throws Exception {
        open("demo@cloud-vendor.example", "<DEMO_PASSWORD>", "Demo street");
        Dialog shown = ShadowDialog.getLatestDialog();         // e.g. the cloud's update notice
        tap(main.getString(R.string.delete_device));
        // The same dialog as before the tap means no confirmation dialog was opened.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(main.getString(R.string.demo_account_changes_rejected), ShadowToast.getTextOfLatestToast());
    }
}
