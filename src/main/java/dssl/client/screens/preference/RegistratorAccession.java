/*
 * Form for adding a local server: each field is loaded from a LocalTrassirModel and written back
 * to it as the user edits, and the add button passes the filled model to createLocalTrassir. The
 * listener is installed in onResume and removed in onPause.
 */
package dssl.client.screens.preference;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.LocalTrassirModel;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.StringUtils;

public class RegistratorAccession extends RegistratorCreator {

    /**
     * Created in onResume only when still null, so a model set beforehand, or one filled in before
     * a pause, is kept.
     */
    public LocalTrassirModel model;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_add_registrator);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (model == null) {
            model = new LocalTrassirModel();
        }
        setOnChangeListener(new RegistratorChangeListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);
    }

    private class RegistratorChangeListener extends BasePreferenceScreen.InvokedChangeListener {

        /**
         * One-argument handlers copy the model's current value into the field; the two-argument
         * overloads copy the user's new value into the model.
         */
        public void registrator_host(Preference preference) {
            ((EditTextPreference)preference).setText(model.getAddress());
        }

        public void registrator_host(Preference preference, Object value) {
            model.setAddress((String)value);
        }

        public void registrator_sdk_port(Preference preference) {
            ((EditTextPreference)preference).setText(String.valueOf(model.getSdkPort()));
        }

        /**
         * parsePort gets the configured default SDK port as its fallback, and the port actually
         * stored is returned as a string.
         */
        public Object registrator_sdk_port(Preference preference, Object value) {
            model.setSdkPort(StringUtils.parsePort((String) value, MainActivity.settings.defaultSdkPort));
            return String.valueOf(model.getSdkPort());
        }

        public void registrator_username(Preference preference) {
            ((EditTextPreference)preference).setText(model.getUser());
        }

        public void registrator_username(Preference preference, Object value) {
            model.setUser((String)value);
        }

        public void registrator_password(Preference preference) {
            ((EditTextPreference)preference).setText(model.getPassword());
        }

        public void registrator_password(Preference preference, Object value) {
            model.setPassword((String)value);
        }

        /**
         * The button only gets a click listener here; the model is read when the click happens, so
         * later edits are included.
         */
        public void add_registrator(Preference preference) {
            // Returning true marks the click as handled.
            preference.setOnPreferenceClickListener(updated_view -> {
                createLocalTrassir(model);
                return true;
            });
        }
    }

}
