package dssl.client.servers;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.db.MainDatabase;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.Registrator;

import java.util.function.BooleanSupplier;

/** What a user does on the app's screens (phone layout): tap a row or a tab, type into a row's dialog. */
final class ServerSteps {
    private ServerSteps() {}

    /** The preference screen shown in the setup pane. */
    static PreferenceFragment shown() {
        return (PreferenceFragment) ((MainActivity) MainActivity.context).getSupportFragmentManager().findFragmentById(R.id.screen_container_phone);
    }

    /** Taps the row with this key on the shown screen, then lets the app work. */
    static void tap(String key) throws InterruptedException {
        PreferenceScreen screen = shown().getPreferenceScreen();
        Preference p = screen.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == p) screen.onItemClick(null, null, i, 0);
        Start.idle(500);
    }

    /** Types a value into the row's edit dialog and confirms it. */
    static void type(String key, String value) {
        EditTextPreference p = (EditTextPreference) shown().findPreference(key);
        if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) p.setText(value);
    }

    /** Taps a tab of the bottom bar. */
    static void section(int menuId) throws InterruptedException {
        ((MainActivity) MainActivity.context).findViewById(menuId).performClick();
        Start.idle(1000);
    }

    /** From the Setup screen: add a server by hand. */
    static void add(String host, int port, String user, String password) throws InterruptedException {
        tap("preference_key_discovery_registrators");
        tap("preference_key_add_registrator");
        type("preference_key_registrator_host", host);
        type("preference_key_registrator_sdk_port", String.valueOf(port));
        type("preference_key_registrator_username", user);
        type("preference_key_registrator_password", password);
        tap("preference_key_add_registrator");
    }

    /** Before the start: a server the user added earlier (welcome pages seen). */
    static void saved(int id, int port, String user, String password) throws InterruptedException {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false).commit();
        Thread save = new Thread(() -> MainDatabase.getInstance().getServersDao().insert(new ServerEntity(id, "guid-" + id,
                Registrator.TYPE_SERVER_LOCAL, "", "", "127.0.0.1", port, 1, user, password, null, null, false, false, true, true,
                new ServerStatistics())));
        save.start();
        save.join();
    }

    /** Lets the app work until the condition holds (at most the given real time). */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        return Start.until(condition, millis);
    }
}
