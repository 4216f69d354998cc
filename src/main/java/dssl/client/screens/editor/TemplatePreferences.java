package dssl.client.screens.editor;

import android.os.Bundle;

import dssl.client.R;
import dssl.client.screens.BasePreferenceScreen;

/**
 * The template editor's name and pattern preferences. They are not stored: the editor's
 * changeListener fills them from the template being edited and writes changes back to it.
 */
public class TemplatePreferences extends BasePreferenceScreen {

    InvokedChangeListener changeListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.template_preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (changeListener != null)
            setOnChangeListener(changeListener);
    }
}
