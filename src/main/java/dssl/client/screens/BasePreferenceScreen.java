/*
 * Serves as a base for preference fragments hosted by a NavigationRoot activity. It switches the
 * navigation button between home and up by back-stack depth, sets the soft-input mode while
 * resumed, and hides the keyboard when the view is destroyed. InvokedChangeListener dispatches
 * preference events by reflection to public methods on its own subclass, named after the
 * preference key with the prefix removed. Each event kind has its own parameter signature.
 * setOnChangeListener binds a listener to the screen and registers it. Registering walks all
 * preferences, attaching the listener to non-persistent ones and refreshing summaries.
 */
package dssl.client.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.navigationbar.NavigationRoot;
import dssl.client.widgets.ConsecutiveEditTextPreference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import timber.log.Timber;

public class BasePreferenceScreen extends PreferenceFragment
{
    public static class InvokedChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener,
            Preference.OnPreferenceChangeListener
    {
        /**
         * Each of these three arrays is an exact parameter signature used by getMethod:
         * (SharedPreferences, String) for stored-value changes, (Preference) for attach, and
         * (Preference, Object) for edits.
         */
        private Class[] invokeSharedPreferenceParameterTypes = null;
        private Class[] invokeAttachPreferenceParameterTypes = null;
        private Class[] invokeUpdatePreferenceParameterTypes = null;
        /**
         * Set by any change event, even for keys that are filtered out, and cleared on register;
         * setOnChangeListener calls commitChanges only while it is true.
         */
        private boolean was_changed;
        private SharedPreferences shared_preferences = null;
        private BasePreferenceScreen screen = null;

        public InvokedChangeListener()
        {
            super();

            invokeSharedPreferenceParameterTypes = new Class[2];
            invokeSharedPreferenceParameterTypes[0] = SharedPreferences.class;
            invokeSharedPreferenceParameterTypes[1] = String.class;

            invokeUpdatePreferenceParameterTypes = new Class[2];
            invokeUpdatePreferenceParameterTypes[0] = Preference.class;
            invokeUpdatePreferenceParameterTypes[1] = Object.class;

            invokeAttachPreferenceParameterTypes = new Class[1];
            invokeAttachPreferenceParameterTypes[0] = Preference.class;

            // Reads the static MainActivity.context at construction, so that context must already
            // be set when a listener is created.
            shared_preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        }

        /**
         * Needs screen to be bound first, which is why setOnChangeListener sets screen before
         * calling this.
         */
        public void register()
        {
            was_changed = false;
            shared_preferences.registerOnSharedPreferenceChangeListener(this);
            screen.updateAllPreferences();
        }

        public void unregister()
        {
            shared_preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        protected void updatePreferenceOnScreen(Preference preference)
        {
            if(preference != null && screen != null) {
                screen.updatePreference(preference);
            }
        }

        /**
         * Looks the key up on the bound screen and refreshes it if found.
         */
        protected void updatePreferenceOnScreen(String key)
        {
            updatePreferenceOnScreen(screen.findPreference(key));
        }

        // SharedPreferences.OnSharedPreferenceChangeListener
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
        {
            // only keys with the preference_key_ prefix, except cloud keys,
            // are dispatched to handler methods
            was_changed = true;
            if(key == null || !key.contains(PREFERENCE_KEY_PREFIX) || key.contains("preference_key_cloud"))
                return;

            // For example, "preference_key_port" calls a public method port(SharedPreferences,
            // String). Because replace strips every occurrence of the prefix,
            // "my_preference_key_port" also passes the filter and maps to my_port.
            invokeSharedPreference(key);
            updatePreferenceOnScreen(key);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            was_changed = true;
            // A handler may return a replacement value; null, no handler, or a failed call keeps
            // newValue.
            Object corrective_value = invokeUpdatePreference(preference, newValue);
            setCorrectiveValue(preference, corrective_value);
            updatePreferenceOnScreen(preference);
            // Returning true tells the preference framework to accept the change.
            return true;
        }

        private void setCorrectiveValue(Preference preference, Object value)
        {
            // Only ConsecutiveEditTextPreference applies the corrective value, and it must then be
            // a String; other preference types ignore it.
            if(preference instanceof ConsecutiveEditTextPreference)
                ((ConsecutiveEditTextPreference) preference).setText((String) value);
        }

        private void invokeSharedPreference(String key)
        {
            if(key == null)
                return;

            Method method;
            try
            {
                // getMethod finds only public methods, inherited ones included, on the runtime
                // listener subclass, and needs the name and parameter types to match exactly.
                method = getClass().getMethod(key.replace(PREFERENCE_KEY_PREFIX, ""), invokeSharedPreferenceParameterTypes);
            }
            catch (NoSuchMethodException e)
            {
                Timber.d("Not found shared preference method for key " + key);
                return;
            }
            if (method != null)
            {
                Object[] args = new Object[2];
                args[0] = shared_preferences;
                args[1] = key;

                try
                {
                    method.setAccessible(true); // handlers may sit in private listener classes of other packages
                    // An exception thrown inside a handler arrives wrapped in
                    // InvocationTargetException and is only printed, so event processing
                    // continues.
                    method.invoke(this, args);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs when the listener is first attached to a non-persistent preference, and for
         * non-persistent groups, so a subclass can set up special preference types.
         */
        private void invokeAttachPreference(Preference pref)
        {
            String key = pref.getKey();
            if(key == null)
                return;

            Method method = null;
            try
            {
                method = getClass().getMethod(key.replace(PREFERENCE_KEY_PREFIX, ""), invokeAttachPreferenceParameterTypes);
            }
            catch (NoSuchMethodException e)
            {
                Timber.d("Not found attach preference method for key " + key);
                return;
            }
            if (method != null)
            {
                Object[] args = new Object[1];
                args[0] = pref;

                try
                {
                    method.setAccessible(true); // handlers may sit in private listener classes of other packages
                    method.invoke(this, args);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
        }

        private Object invokeUpdatePreference(Preference pref, Object newValue)
        {
            Object result = newValue;

            String key = pref.getKey();
            if(key == null)
                return result;

            Method method = null;
            try
            {
                method = getClass().getMethod(key.replace(PREFERENCE_KEY_PREFIX, ""), invokeUpdatePreferenceParameterTypes);
            }
            catch (NoSuchMethodException e)
            {
                Timber.d("Not found update preference method for key " + key);
                return result;
            }
            if (method != null)
            {
                Object[] args = new Object[2];
                args[0] = pref;
                args[1] = newValue;

                try
                {
                    method.setAccessible(true); // handlers may sit in private listener classes of other packages
                    Object tmp = method.invoke(this, args);
                    if(tmp != null)
                        result = tmp;
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Hook with an empty default, called by setOnChangeListener when a listener with pending
         * changes is replaced.
         */
        public void commitChanges()
        {

        }
    }
    /**
     * Prefix stripped from keys to form handler method names.
     */
    private static String PREFERENCE_KEY_PREFIX = "preference_key_";
    private InvokedChangeListener preferences_change_listener = null;
    /**
     * Set in onAttach(Context) and used in onResume to set the navigation button.
     */
    private NavigationRoot navRoot;

    public BasePreferenceScreen() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();

        int dividerHeightId = R.dimen.preference_content_divider_height;
        // The dimension resource is read as whole pixels, so the divider height is an integer.
        int dividerHeight = getResources().getDimensionPixelSize(dividerHeightId);
        listView.setDividerHeight(dividerHeight);

        // Hook with an empty default, run once the list view exists.
        ensureVisibleLastPositionFor(listView);
    }

    public void ensureVisibleLastPositionFor(ListView listView) { };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        // Fails before super.onAttach, so a host activity without NavigationRoot is rejected
        // before anything is attached.
        if (!(context instanceof NavigationRoot)) {
            throw new IllegalArgumentException(
                    "Screen context should implement NavigationRoot interface"
            );
        }

        super.onAttach(context);

        navRoot = (NavigationRoot) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("%s onStart", getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity compatActivity = (AppCompatActivity)getActivity();
        if(compatActivity != null)
        {
            // ADJUST_PAN applies only while resumed on API 22 and above; onPause switches to
            // hidden plus resize at the same API level.
            if(MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                compatActivity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                );
            }

            int stackCount = compatActivity.getSupportFragmentManager().getBackStackEntryCount();
            // For example, a count of 1 shows home; a count of 2, or of 0, shows up.
            boolean isRoot = stackCount == 1;
            if (isRoot) {
                navRoot.setNavigationButtonAsHome();
            } else {
                navRoot.setNavigationButtonAsUp();
            }
        }
    }

    @Override
    public void onPause() {
        if(MainActivity.currentAPI >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }

        super.onPause();
        Timber.d("%s onPause", getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("%s onStop", getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("%s onViewCreated", getClass().getSimpleName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Timber.d("%s onAttach", getClass().getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.d("%s onDetach", getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if(context == null) {
            return;
        }

        InputMethodManager imm
                = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using this view's window token, while the view still exists,
        // before super tears it down.
        imm.hideSoftInputFromWindow(getView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        super.onDestroyView();
    }

    public void setOnChangeListener(InvokedChangeListener listener)
    {
        // The old listener commits pending changes, stops listening and is unbound before the new
        // one is bound, so only one listener receives events at a time. Passing null just
        // detaches.
        if(preferences_change_listener != null)
        {
            if(preferences_change_listener.was_changed)
                preferences_change_listener.commitChanges();
            preferences_change_listener.unregister();
            preferences_change_listener.screen = null;
        }
        preferences_change_listener = listener;
        if(preferences_change_listener != null)
        {
            preferences_change_listener.screen = this;
            preferences_change_listener.register();
        }
    }

    protected void placeFragmentToContent(Fragment fragment)
    {
        Timber.d("place PreferenceContent: " + fragment.getClass().getSimpleName());

        Activity activity = getActivity();
        if(activity == null) return;

        // This is the same tablet-or-phone container choice AdaptiveSetupScreen uses.
        final int containerId
                = MainActivity.isTablet() ? R.id.PreferenceContent : R.id.screen_container_phone;
        MainActivity mainActivity = (MainActivity)activity;
        mainActivity.placeFragmentToContent(fragment, containerId);
    }

    /**
     * Callbacks with empty defaults, so a subclass overrides only the ones it needs.
     */
    public static class PreferencesEnumerator
    {
        public void preferenceGroup(PreferenceGroup group)
        {

        }

        public void preferenceItem(Preference item)
        {

        }
    }

    /**
     * Descends one level only: groups themselves keep their state, and keyless preferences or
     * those matching exeptKey are skipped. exeptKey must not be null, or compareTo throws at the
     * first keyed preference.
     */
    public void switchEnableForAllPreferences(boolean enable, String exeptKey)
    {
        for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
        {
            Preference pref = getPreferenceScreen().getPreference(i);
            if(pref instanceof PreferenceGroup)
            {
                PreferenceGroup group = (PreferenceGroup)pref;
                for(int j = 0; j < group.getPreferenceCount(); j++)
                {
                    Preference preference = group.getPreference(j);
                    if(preference.getKey() != null && preference.getKey().compareTo(exeptKey) != 0)
                    {
                        preference.setEnabled(enable);
                    }
                }
            }
            else
            {
                if(pref.getKey() != null && pref.getKey().compareTo(exeptKey) != 0)
                {
                    pref.setEnabled(enable);
                }
            }
        }
    }

    /**
     * Visits top-level items and the direct children of top-level groups; a group nested deeper is
     * passed to preferenceItem, not descended into.
     */
    public void enumerateAllPreferences(PreferencesEnumerator enumerator)
    {
        PreferenceScreen screen = getPreferenceScreen();
        if(screen == null) return;
        for(int i = 0; i < screen.getPreferenceCount(); i++)
        {
            Preference pref = getPreferenceScreen().getPreference(i);
            if(pref instanceof PreferenceGroup)
            {
                PreferenceGroup group = (PreferenceGroup)pref;
                enumerator.preferenceGroup(group);
                for(int j = 0; j < group.getPreferenceCount(); j++)
                {
                    pref = group.getPreference(j);
                    enumerator.preferenceItem(pref);
                }
            }
            else
            {
                enumerator.preferenceItem(pref);
            }
        }
    }

    protected void updateAllPreferences()
    {
        enumerateAllPreferences(new PreferencesEnumerator()
        {
            @Override
            public void preferenceGroup(PreferenceGroup group)
            {
                // Groups only get the attach hook, and only when non-persistent; their summaries
                // are not touched.
                if(!group.isPersistent() && preferences_change_listener != null)
                {
                    preferences_change_listener.invokeAttachPreference(group);
                }
            }

            @Override
            public void preferenceItem(Preference item)
            {
                updatePreference(item);
            }
        });
    }

    public void updatePreference(Preference pref)
    {
        // Attaching only when no change listener is set yet means the attach hook runs once per
        // preference, however often it is refreshed. Persistent preferences are served instead
        // through the shared-preference change path.
        if(!pref.isPersistent() && pref.getOnPreferenceChangeListener() == null && preferences_change_listener != null)
        {
            pref.setOnPreferenceChangeListener(preferences_change_listener);
            // for editable ListPreference, special types and else
            preferences_change_listener.invokeAttachPreference(pref);
        }

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            // The summary shows the entry label for the current value.
            pref.setSummary(listPref.getEntry());
        }
        if (pref instanceof ConsecutiveEditTextPreference)
        {
            ConsecutiveEditTextPreference passPref = (ConsecutiveEditTextPreference) pref;

            EditText editText = passPref.getEditText();
            String password = passPref.getText();

            // When bit 0x80 of the input type is set, the summary shows a hidden or empty hint
            // instead of the text itself.
            boolean isPasswordField = (editText.getInputType() & 0x80) != 0;
            if (isPasswordField) {
                if (password.length() > 0) {
                    pref.setSummary(getString(R.string.preference_hint_password_hidden));
                } else {
                    pref.setSummary(getString(R.string.preference_hint_password_empty));
                }
            } else {
                pref.setSummary(password);
            }
        }
    }
}
