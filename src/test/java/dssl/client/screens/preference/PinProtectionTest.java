/*
 * Enables a PIN, checks that the app locks on resume and refuses a wrong PIN, then changes the PIN
 * and disables it. Each PIN step captures the started PinLockActivity intent, builds that activity
 * separately and types digits by dispatching touches to its keypad buttons. Results are fed back
 * to the main activity by hand. The fingerprint option is checked before and after fingerprint
 * hardware with one enrolled print is faked.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import dssl.client.MainActivity;
import dssl.client.PinLockActivity;
import dssl.client.Start;
import dssl.client.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A PIN is enabled (entered and confirmed), locks the app on return with the timeout
 * chosen, refuses a wrong PIN, is changed and disabled; no fingerprint option without prints.
 */
@RunWith(RobolectricTestRunner.class)
public class PinProtectionTest {
    @Test
    public void enableLockChangeDisable() throws Exception {
        // Turning off the welcome page lets the launch land on the main screens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false).commit();
        MainActivity main = (MainActivity) Start.launch(null);
        Ui.tap(Ui.find(main.getSupportFragmentManager(), ScreenSetupHeaders.class), "preference_key_protection_settings");
        ScreenProtectionSettings screen = Ui.find(main.getSupportFragmentManager(), ScreenProtectionSettings.class);
        // With no PIN and no fingerprint hardware yet, the fingerprint option starts disabled.
        assertFalse(screen.findPreference("preference_key_enable_fingerprint").isEnabled());
        // Fakes a fingerprint feature, detected hardware and one enrolled print, so that enabling
        // a PIN can enable the fingerprint option.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager prints = Shadow.extract(main.getSystemService(FingerprintManager.class));
        prints.setIsHardwareDetected(true);
        prints.setDefaultFingerprints(1);

        Ui.tap(screen, "preference_key_enable_pin");
        // The tap only starts PinLockActivity; the intent is captured here so the test can run
        // that activity itself.
        Intent enable = shadowOf(main).getNextStartedActivity();
        // Enabling needs the PIN twice, once entered and once confirmed; the activity finishes
        // after the matching second entry.
        assertTrue(pin(enable, "1234", "1234").isFinishing());
        // Delivers RESULT_OK to the main activity by hand, since the separately built PIN activity
        // does not return its result on its own.
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(MainActivity.settings.app.enable_pin);
        // The previous state is also written to the default preferences, separately from the live
        // settings field.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("preference_key_previous_enable_pin", false));
        // Now that there is a PIN and an enrolled print, the fingerprint option is enabled.
        assertTrue(screen.findPreference("preference_key_enable_fingerprint").isEnabled());

        Ui.tap(screen, "preference_key_pin_timeout");
        // Chooses the first timeout entry; with it, the 5 ms pause below is already enough to lock
        // the app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Start.idle(200);
        // A pause, a 5 ms wait and a resume, which the app treats as a return after the timeout,
        // so it starts PinLockActivity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        SystemClock.sleep(5);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
        // A wrong PIN leaves the lock screen open.
        Activity locked = pin(lock, "0000");
        assertFalse(locked.isFinishing());
        type(locked, "1234");
        // The correct PIN closes the lock screen.
        assertTrue(locked.isFinishing());
        Ui.tap(screen, "preference_key_pin_timeout");
        // Switches to the second timeout entry before the later steps.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Start.idle(200);

        Ui.tap(screen, "preference_key_change_pin");
        // Changing asks for the current PIN and then the new one twice; all three codes go to the
        // same activity.
        assertTrue(pin(shadowOf(main).getNextStartedActivity(), "1234", "5678", "5678").isFinishing());

        Ui.tap(screen, "preference_key_enable_pin");
        Intent disable = shadowOf(main).getNextStartedActivity();
        // Disabling asks once for the current PIN, which is now 5678.
        assertTrue(pin(disable, "5678").isFinishing());
        // As with enabling, the result is delivered by hand before the setting is checked.
        shadowOf(main).receiveResult(disable, Activity.RESULT_OK, null);
        assertFalse(MainActivity.settings.app.enable_pin);
    }

    /** Opens the PIN screen of that intent and types each code on its keypad. */
    private static Activity pin(Intent intent, String... codes) throws Exception {
        // setup() takes the activity through create, start and resume, so its keypad exists before
        // typing.
        Activity activity = Robolectric.buildActivity(PinLockActivity.class, intent).setup().get();
        for (String code : codes) type(activity, code);
        return activity;
    }

    /**
     * Types one digit at a time by looking up the key named pin_code_button_ followed by that
     * digit, then sending a down and an up touch at (5, 5) inside the key.
     */
    private static void type(Activity activity, String code) throws Exception {
        for (char digit : code.toCharArray()) {
            View key = activity.findViewById(activity.getResources()
                    .getIdentifier("pin_code_button_" + digit, "id", activity.getPackageName()));
            long now = SystemClock.uptimeMillis();
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
            // Lets the touch be handled before the next digit, so the digits arrive in order.
            Start.idle(100);
        }
    }
}
