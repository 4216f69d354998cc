/*
 * Drives one MainActivity through four intents against stub servers, which are stopped in finally
 * even when a check fails. A server entity pointing at the stubs' ports is saved first. Each
 * intent is then delivered, and Start.until waits for the expected screen and texts. shown
 * flattens the action bar title and the visible TextViews into one string separated by '|' for
 * those checks.
 */
package dssl.client;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.db.MainDatabase;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenSetup;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.screens.preference.RegistratorDetails;
import stubs.servers.Stubs;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A channel link started cold opens the video pager on that channel, one with a time the
 * archive, SERVER_VIEW sent while the archive shows the server's details in Setup; a link to an
 * unknown channel opens without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void linksOpenPagerArchiveAndServer() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // commit writes synchronously, so the setting is in place before the activity starts.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            // The insert runs on its own thread, and join waits for it, so the server exists
            // before any link is opened.
            Thread save = new Thread(() -> MainDatabase.getInstance().getServersDao().insert(new ServerEntity(1,
                    "Kx7mQ2vR", Registrator.TYPE_SERVER_LOCAL, "Office", "Office", "127.0.0.1",
                    stubs.server("Office").sdkPort(), stubs.server("Office").videoPort(), "Admin", "12345", null, null,
                    false, false, true, true, new ServerStatistics())));
            save.start();
            save.join();
            MainActivity main = (MainActivity) Start.launch(link("/x/Kx7mQ2vR/c1Entr01"));
            assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenVideoPager && shown(main).contains("Entrance"), 30_000));
            assertEquals("c1Entr01", ((ChannelId) MainActivity.current_screen.getArguments()
                    .getParcelableArray("channel_ids")[0]).channel);

            // A third path segment is a Unix time in seconds, here one hour before now.
            newIntent(main, link("/x/Kx7mQ2vR/c2Park02/" + (System.currentTimeMillis() / 1000 - 3600)));
            assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenArchive && shown(main).contains("Parking"), 30_000));

            newIntent(main, new Intent(MainActivity.ACTION_SERVER_VIEW)
                    .putExtra(MainActivity.EXTRAS_ATTRIBUTE_COMMAND, "show_server")
                    .putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_ID, "Kx7mQ2vR"));
            // Checked without waiting, so the screen switch has to happen within newIntent.
            assertTrue(MainActivity.current_screen instanceof ScreenSetup);
            // The failure message carries the shown texts. Because the title comes first in that
            // string, starting with this text means the action bar title reads it.
            assertTrue(shown(main), Start.until(() -> Ui.find(main.getSupportFragmentManager(), RegistratorDetails.class) != null
                    && shown(main).startsWith("Connection: Office|"), 30_000));

            // Neither the server id nor the channel id exists; the pager must still open.
            newIntent(main, link("/x/NoSuch00/nochan00"));
            assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenVideoPager, 30_000));
        } finally {
            stubs.stop();
        }
    }

    private static Intent link(String path) {
        // The explicit class sends the VIEW intent to MainActivity rather than resolving it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://viewer.example" + path))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** The texts shown in the window and the action bar's title. */
    private static String shown(MainActivity main) {
        StringBuilder texts = new StringBuilder(String.valueOf(main.getSupportActionBar().getTitle()));
        // Walks the whole view tree breadth-first. Only TextViews whose isShown is true add their
        // text, and a null title appears as "null".
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(List.of(main.getWindow().getDecorView()));
        for (View v; (v = views.poll()) != null; ) {
            if (v instanceof TextView && v.isShown()) texts.append('|').append(((TextView) v).getText());
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return texts.toString();
    }

    private static void newIntent(MainActivity main, Intent intent) throws Exception {
        // Delivers the intent to the running instance as a new intent, then lets the app idle.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        Start.idle(500);
    }
}
