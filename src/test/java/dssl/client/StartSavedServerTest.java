/*
 * With the welcome page turned off and one local server row saved, the app is expected to start in
 * the Wall section and show ScreenWall. The server row is written on a separate thread that is
 * joined before launch, so the row is stored before the app reads its servers.
 */
package dssl.client;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.db.MainDatabase;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With a server saved (and the welcome pages turned off) the app starts on the Wall. */
@RunWith(RobolectricTestRunner.class)
public class StartSavedServerTest {
    @Test
    public void savedServerShowsWall() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false).commit();
        Thread save = new Thread(() -> MainDatabase.getInstance().getServersDao().insert(new ServerEntity(1,
                "guid-office", Registrator.TYPE_SERVER_LOCAL, "Office", "Office", "127.0.0.1", 1, 2, "Admin",
                "12345", null, null, false, false, true, true, new ServerStatistics())));
        // join blocks until the insert returns, so launch cannot start before the server is saved.
        save.start();
        save.join();
        // launch follows the started activities until MainActivity shows a screen, then returns
        // the last one.
        assertTrue(Start.launch(null) instanceof MainActivity);
        // Both the section id and the screen object are checked.
        assertEquals(MainActivity.ScreenSectionWall, MainActivity.currentScreenSection);
        assertTrue(MainActivity.current_screen instanceof ScreenWall);
    }
}
