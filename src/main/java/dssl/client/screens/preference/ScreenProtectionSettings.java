/*
 * Settings screen for the app's PIN lock and fingerprint unlock. After the preferences are loaded,
 * setEnabled greys out the timeout, change-PIN and fingerprint items whenever
 * MainActivity.settings.app.enable_pin is false. Toggling the enable-PIN checkbox launches
 * PinLockActivity for a result instead of changing the value directly. Only on RESULT_OK does
 * onActivityResult flip the in-memory setting, the stored "previous" flag and the checkbox
 * together, then re-run setEnabled. A change listener is attached in onResume and cleared in
 * onPause.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import dssl.client.MainActivity;
import dssl.client.PinLockActivity;
import dssl.client.R;
import dssl.client.screens.BasePreferenceScreen;

public class ScreenProtectionSettings extends BasePreferenceScreen {

    /**
     * Used by both the enable and disable launches so onActivityResult can recognise them; the
     * change-PIN launch uses startActivity and returns no result.
     */
    private static final int REQUEST_CODE_ENABLE_PIN = 11;

    private ListPreference pin_timeout;
    private CheckBoxPreference enable_fingerprint;
    private Preference change_pin;


    private void setEnabled() {
        boolean enable_pin = MainActivity.settings.app.enable_pin;
        pin_timeout.setEnabled(enable_pin);
        change_pin.setEnabled(enable_pin);

        // Fingerprint needs the PIN lock on as well as available hardware, so it is disabled
        // whenever either is missing.
        boolean enable_fingerprint = enable_pin;
        if (!isFingerprintProtectionAvailable()) {
            // The unavailable text is written to the plain, "on" and "off" summaries only on API
            // levels below 23; from 23 up only the enabled state changes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                this.enable_fingerprint.setSummary(getResources().getString(R.string.fingerprint_unavailable_summary));
                //Дикие API < 23. Дублируем на всякий случай
                this.enable_fingerprint.setSummaryOn(getResources().getString(R.string.fingerprint_unavailable_summary));
                this.enable_fingerprint.setSummaryOff(getResources().getString(R.string.fingerprint_unavailable_summary));
            }
            enable_fingerprint = false;
        }
        this.enable_fingerprint.setEnabled(enable_fingerprint);
    }

    /**
     * Both conditions must hold: hardware that is present but has no enrolled fingerprint still
     * counts as unavailable.
     */
    private boolean isFingerprintProtectionAvailable() {
        FingerprintManagerCompat fm = FingerprintManagerCompat.from(getContext());
        return fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.protection_settings);
        pin_timeout = (ListPreference) findPreference("preference_key_pin_timeout");
        enable_fingerprint = (CheckBoxPreference) findPreference("preference_key_enable_fingerprint");
        change_pin = findPreference("preference_key_change_pin");
        // Runs after the three fields are looked up, because setEnabled dereferences all of them.
        setEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar title is only set on phones; on other devices the title is left as it is.
        if (MainActivity.isPhoneDevice()) {
            ((MainActivity) MainActivity.context).getSupportActionBar().setTitle(R.string.protection_settings);
        }

        setOnChangeListener(new ProtectionSettingsChangeListener());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Lock screen type: 0 - enable pin, 1 - disable pin, 2 - change pin
        if (preference.getKey().equals("preference_key_enable_pin")) {
            // Type 0 is sent when the checkbox reads unchecked and type 1 when it reads checked;
            // the checkbox value itself is only changed later in onActivityResult.
            if (!(((CheckBoxPreference) preference).isChecked())) {
                Intent intent = new Intent(getActivity(), PinLockActivity.class);
                intent.putExtra("type", 0);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_PIN);
            } else {
                Intent intent = new Intent(getActivity(), PinLockActivity.class);
                intent.putExtra("type", 1);
                startActivityForResult(intent, REQUEST_CODE_ENABLE_PIN);
            }
        } else if (preference.getKey().equals("preference_key_change_pin")) {
            Intent intent = new Intent(getActivity(), PinLockActivity.class);
            intent.putExtra("type", 2);
            // Changing the PIN needs no result here, because the enabled state is unchanged.
            startActivity(intent);
        }
        // Returns true for every click, including keys this method does not handle.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE_PIN && resultCode == Activity.RESULT_OK) {
            //Меняем значение settings и значение в CheckBoxPreference руками, так как актитвити мы берем извне.
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("preference_key_enable_pin");
            // All three negations read the checkbox before setChecked flips it, so the setting,
            // the stored key and the new checkbox state all get the same value; moving setChecked
            // earlier would store the old value. For example, checked true gives enable_pin false,
            // a stored false and an unchecked box.
            MainActivity.settings.app.enable_pin = !cbp.isChecked();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.context).edit();
            editor.putBoolean("preference_key_previous_enable_pin", !cbp.isChecked());
            editor.apply();
            cbp.setChecked(!cbp.isChecked());
            // Re-applied so the dependent items follow the new PIN state at once.
            setEnabled();
        }
    }
}
