/*
 * Application settings screen: it loads the preference XML, sets the phone title and the
 * hardware-decoder default on each resume, and attaches AppSettingsChangeListener.
 * updatePreference changes how three keys are shown. The frame-rate and quality lists get their
 * entry text plus a recoding warning when the matching recoding mode is active. The
 * hardware-decoder checkbox is forced to the stored setting. Every other key, and any case where
 * the cast fails, falls through to the base implementation.
 */
package dssl.client.screens.preference;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.BasePreferenceScreen;

public class ScreenSetupApp extends BasePreferenceScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preference_settings);
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.isPhoneDevice())
            ((MainActivity) MainActivity.context).getSupportActionBar().setTitle(R.string.application_settings);
        Preference preference = findPreference("preference_key_hardware_decoder");
        // The default is true on API 21 and later and false below it.
        preference.setDefaultValue(Build.VERSION.SDK_INT >= 21);
        setOnChangeListener(new AppSettingsChangeListener(this));
    }

    @Override
    public void updatePreference(Preference preference) {
        // For example, with frame-rate recoding on and the entry "15", the summary becomes "15"
        // followed by the warning string; with recoding off, the base class sets the summary.
        if (preference.getKey().compareTo("preference_key_custom_fps") == 0) {
            if (MainActivity.settings.app.isFramerateRecodingStream()) {
                try {
                    ListPreference list = (ListPreference) preference;
                    list.setSummary(list.getEntry() + MainActivity.context.getString(R.string.select_recoding_warning));
                    return;
                } catch (Exception e) {
                    // A failed cast is only logged and then falls through to
                    // super.updatePreference.
                    e.printStackTrace();
                }
            }
        } else if (preference.getKey().compareTo("preference_key_custom_quality") == 0) {
            // When both frame-rate and quality recoding are active, only the frame-rate list shows
            // the warning, so it never appears twice.
            if (MainActivity.settings.app.isQualityRecodingStream() && !MainActivity.settings.app.isFramerateRecodingStream()) {
                try {
                    ListPreference list = (ListPreference) preference;
                    list.setSummary(list.getEntry() + MainActivity.context.getString(R.string.select_recoding_warning));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (preference.getKey().compareTo("preference_key_hardware_decoder") == 0) {
                // The checkbox mirrors the stored flag, and the base handling is skipped so it
                // cannot overwrite that state.
                CheckBoxPreference cbp = (CheckBoxPreference) preference;
                cbp.setChecked(MainActivity.settings.app.hardwareAcceleratedVideo);
                return;
            }
        super.updatePreference(preference);
    }
}
