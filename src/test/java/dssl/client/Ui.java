package dssl.client;

import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dssl.client.screens.BasePreferenceScreen;

/** What a user's finger does in the tests: finds a shown screen and taps a preference row. */
public final class Ui {
    private Ui() { }

    /** The fragment of that class among those shown (searched through child fragments too). */
    public static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Taps the row of the preference with that key on the screen, then lets the app run. */
    public static Preference tap(BasePreferenceScreen screen, String key) throws Exception {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Start.idle(300);
                return (Preference) item;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
