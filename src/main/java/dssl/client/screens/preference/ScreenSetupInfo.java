/*
 * Shows the support and about preferences from a resource and handles clicks on some of them:
 * reopening the welcome screen, opening the support website, dialing the support phone, and a tap
 * counter on the application row that shows toasts about connection logs. A change listener is
 * installed in onResume and removed again in onPause.
 */
package dssl.client.screens.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.screens.ScreenWelcome;

public class ScreenSetupInfo extends BasePreferenceScreen
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_support);
    }

    @Override
    public void onResume() {
        super.onResume();
        setOnChangeListener(new BuildVersionInfo());
    }

    @Override
    public void onPause() {
        super.onPause();
        setOnChangeListener(null);
    }

    /**
     * Every method body is empty, so this listener takes no action for any of these names.
     */
    private class BuildVersionInfo extends InvokedChangeListener
    {
        public void version                    (Preference preference) {}
        public void what_news                  (Preference preference) {}
        public void category_contacts          (Preference preference) {}
        public void category_about             (Preference preference) {}
        public void application               (Preference preference) {}
        public void show_welcome_page       (Preference preference) {}
        public void category_info             (Preference preference) {}
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // Rows without a key do nothing here and go straight to the superclass.
        if (key == null) {
        } else if (key.contentEquals("preference_key_show_welcome_page")) {
            if (MainActivity.isPhoneDevice()) {
                ((MainActivity)MainActivity.context)
                        .getSupportFragmentManager()
                        .popBackStackImmediate(); // back to startup or to previous child
            }
            ScreenWelcome.createInstance().placeInclusive();
        } else if (key.contentEquals("preference_key_support_website")) {
            // The website address and the phone number are both taken from the row's summary text.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(preference.getSummary()))));
        } else if (key.contentEquals("preference_key_support_phone")) {
            getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+preference.getSummary())));
        } else if (key.contentEquals("preference_key_application")) {
            // The counter is read before the increase so the toasts fire on specific transitions:
            // the first when it goes from 4 to above 4, as on the fifth tap from zero; the second,
            // together with a reset to 0, on the tap where it was already 10.
            int oldSecretCounter = MainActivity.touchSecretCounter;
            MainActivity.increaseDebugSecretCounter();
            if ((oldSecretCounter == 4) && ( MainActivity.touchSecretCounter > 4)) {
                Toast.makeText( MainActivity.context, "Теперь доступны для просмотра логи соединений.", Toast.LENGTH_LONG).show();
            }
            if (oldSecretCounter == 10) {
                MainActivity.touchSecretCounter = 0;
                Toast.makeText( MainActivity.context, "Просмотр логов соединений отключен.", Toast.LENGTH_LONG).show();
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
