/*
 * Binds the PIN, fingerprint and PIN timeout preferences to their stored values and saves changes
 * to the fingerprint and timeout settings. Fingerprint and timeout live in the default
 * SharedPreferences under their own keys, read through a static field, while the PIN checkbox
 * shows MainActivity.settings.app.enable_pin. Changes are persisted and logged only after the base
 * class accepts them.
 */
package dssl.client.screens.preference;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import dssl.client.MainActivity;
import dssl.client.analytics.settings.SettingsEvent;
import dssl.client.restful.Settings;
import dssl.client.screens.BasePreferenceScreen;

public class ProtectionSettingsChangeListener extends BasePreferenceScreen.InvokedChangeListener {

    /**
     * Loaded once at class initialisation from MainActivity.context, so that context must be set
     * before this class is first used.
     */
    private static final SharedPreferences shared_preferences;
    static {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
    }

    public static final String PREFERENCE_FINGERPRINT_AUTH_ENABLED = "FINGERPRINT_AUTH_ENABLED_PREFERENCE_KEY";
    public static final String PREFERENCE_TIMEOUT_MILLIS = "TIMEOUT_MILLIS_PREFERENCE_KEY";

    public void enable_pin(Preference pref) {
        CheckBoxPreference checkboxPreference = (CheckBoxPreference)pref;
        checkboxPreference.setChecked(MainActivity.settings.app.enable_pin);
    }

    public void enable_fingerprint(Preference preference) {
        CheckBoxPreference checkboxPreference = (CheckBoxPreference) preference;
        // Fingerprint login counts as enabled when nothing has been stored yet.
        boolean enabled = shared_preferences.getBoolean(PREFERENCE_FINGERPRINT_AUTH_ENABLED, true);
        checkboxPreference.setChecked(enabled);
    }

    public void pin_timeout(Preference preference) {
        ListPreference pref = (ListPreference)preference;
        // Defaults to 30000 milliseconds; the long is written as its decimal string, which must
        // equal one of the list's values to be selected.
        Long timeout = shared_preferences.getLong(PREFERENCE_TIMEOUT_MILLIS, 30000);
        pref.setValue(Long.toString(timeout));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A change the base class rejects, or any key other than the two below, returns false.
        if (super.onPreferenceChange(preference, newValue)) {
            if (preference.getKey().equals("preference_key_enable_fingerprint")) {
                SharedPreferences.Editor editor = shared_preferences.edit();
                editor.putBoolean(PREFERENCE_FINGERPRINT_AUTH_ENABLED, (Boolean)newValue);
                editor.apply();
                SettingsEvent.log(
                        Settings.Application.PreferenceKey.EnableFingerprint.getName(), ((Boolean) newValue).booleanValue());
                return true;
            } else if (preference.getKey().equals("preference_key_pin_timeout")) {
                SharedPreferences.Editor editor = shared_preferences.edit();
                // The list holds timeouts as strings, so the value is parsed to a long before
                // storing; a non-numeric value throws NumberFormatException.
                editor.putLong(PREFERENCE_TIMEOUT_MILLIS, Long.parseLong((String)newValue));
                editor.apply();
                SettingsEvent.log(
                        Settings.Application.PreferenceKey.PinTimeout.getName(), (String)newValue);

                ListPreference listPreference = (ListPreference)preference;
                // The summary shows the entry label at the chosen value's index; the value must be
                // in the list, since an index of -1 would throw.
                int index = listPreference.findIndexOfValue((String)newValue);
                CharSequence name = listPreference.getEntries()[index];
                listPreference.setSummary(name);
                return true;
            }
        }
        return false;
    }
}
