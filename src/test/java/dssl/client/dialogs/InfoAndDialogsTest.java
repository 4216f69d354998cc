/*
 * Starts the app against the stub servers and drives several dialogs and screens in one run. It
 * checks the rate-app prompt on launch, the cloud's update message after login, the website and
 * phone rows of the Setup info screen, the debug overlay toggled by toolbar long clicks after
 * three taps on the application row, and the welcome-page row. Each dialog is dismissed with its
 * negative button before the next step, so getLatestDialog refers to the dialog that step raised.
 */
package dssl.client.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.Ui;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenWelcome;
import dssl.client.screens.preference.ScreenSetupHeaders;
import dssl.client.screens.preference.ScreenSetupInfo;
import stubs.servers.CloudChanges;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate-app dialog on the tenth start after a week, the cloud's update message, the
 * info screen's website, phone and welcome rows, and the debug overlay after the secret taps.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoAndDialogsTest {
    @Test
    public void dialogsInfoAndDebugOverlay() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The launch count is one short of the prompt threshold and the first launch is eight
            // days back, so the launch below meets both conditions for the rate dialog.
            app.getSharedPreferences(RateAppDialog.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt(RateAppDialog.KEY_LAUNCHES, RateAppDialog.LAUNCHES_UNTIL_PROMPT - 1)
                    .putLong(RateAppDialog.KEY_FIRST_LAUNCH, System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("preference_key_show_welcome_page", false)
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost()).commit();
            MainActivity main = (MainActivity) Start.launch(null);
            assertEquals(main.getString(R.string.rate_app_message), message(ShadowDialog.getLatestDialog()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            // Sets up the stub cloud to return this release message, which appears once the login
            // below completes.
            CloudChanges.release(stubs, 4200, 4000, "Version 4.2 is out: update from the store.");
            main.findViewById(R.id.menu_action_cloud).performClick();
            Start.idle(500);
            ((EditText) main.findViewById(R.id.cloud_editable_login)).setText("owner@example.test");
            ((EditText) main.findViewById(R.id.cloud_editable_password)).setText("cloudpass");
            main.findViewById(R.id.cloud_sign_button).performClick();
            // Waits for both the device update and the update dialog, because the message arrives
            // with the cloud data after login.
            Start.until(() -> Cloud.getInstance().areUpdatedDevices && "Version 4.2 is out: update from the store.".equals(message(ShadowDialog.getLatestDialog())), 60_000);
            assertEquals("Version 4.2 is out: update from the store.", message(ShadowDialog.getLatestDialog()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            main.findViewById(R.id.menu_action_settings).performClick();
            Start.idle(300);
            Ui.tap(Ui.find(main.getSupportFragmentManager(), ScreenSetupHeaders.class), "preference_key_info");
            ScreenSetupInfo info = Ui.find(main.getSupportFragmentManager(), ScreenSetupInfo.class);
            Ui.tap(info, "preference_key_support_website");
            // getNextStartedActivity hands out started intents in order, so each tap is checked
            // right after it happens.
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(main.getString(R.string.support_website_url), web.getDataString());
            Ui.tap(info, "preference_key_support_phone");
            assertEquals("tel:" + main.getString(R.string.support_phone_number), shadowOf(main).getNextStartedActivity().getDataString());

            // Three taps on the application row unlock the overlay; each long click on the toolbar
            // then toggles it, first visible and then gone.
            for (int i = 0; i < 3; i++) Ui.tap(info, "preference_key_application");
            View toolbar = main.findViewById(R.id.main_toolbar);
            toolbar.performLongClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.debug_info).getVisibility());
            toolbar.performLongClick();
            assertEquals(View.GONE, main.findViewById(R.id.debug_info).getVisibility());

            Ui.tap(info, "preference_key_show_welcome_page");
            assertTrue(MainActivity.current_screen instanceof ScreenWelcome);
        } finally {
            stubs.stop();
        }
    }

    /**
     * Reads the dialog's standard message view, which works for both the rate dialog and the
     * update dialog.
     */
    private static String message(android.app.Dialog dialog) {
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }
}
