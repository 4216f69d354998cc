/*
 * Drives RateAppDialog's static methods on a bare themed activity. One test checks that the rating
 * prompt needs both enough starts and a week since the first launch, and is not shown again after
 * a decline. The other checks that a non-critical update message appears once, while a critical
 * one appears again and ignores back. Counters and timestamps live in the dialog's own shared
 * preferences, so the test steps build on one another in order.
 */
package dssl.client.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dssl.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RateAppDialogTest {

    private AppCompatActivity startActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() so the activity is created with the app theme that the
        // appcompat AlertDialog needs.
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    @Test
    public void ratingIsAskedAfterTenStartsOverAWeekUntilDeclined() {
        AppCompatActivity activity = startActivity();
        for (int i = 0; i < RateAppDialog.LAUNCHES_UNTIL_PROMPT; i++)
            RateAppDialog.onStart(activity);
        RateAppDialog.showRateDialogIfNeeded(activity);
        // The starts are counted, but the first launch was just now, so no dialog appears yet.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Moving the first launch eight days back is the only change, and it is enough for the
        // prompt to show.
        activity.getSharedPreferences(RateAppDialog.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(RateAppDialog.KEY_FIRST_LAUNCH, System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        RateAppDialog.showRateDialogIfNeeded(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal after the click take effect.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        RateAppDialog.showRateDialogIfNeeded(activity);
        // After a decline no new dialog is created, so the latest dialog is still the one that was
        // declined.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUpdateMessageIsShownOnceUnlessItIsCritical() {
        AppCompatActivity activity = startActivity();
        RateAppDialog.showUpdateVersionDialogIfNeeded(activity, "Version 2 is out", false);
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        RateAppDialog.showUpdateVersionDialogIfNeeded(activity, "Version 2 is out", false);
        // The same non-critical message creates no second dialog.
        assertEquals(first, ShadowDialog.getLatestDialog());

        RateAppDialog.showUpdateVersionDialogIfNeeded(activity, "Version 2 is out", true);
        AlertDialog critical = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, critical);
        // A critical update dialog stays open after back.
        critical.onBackPressed();
        assertTrue(critical.isShowing());
    }
}
