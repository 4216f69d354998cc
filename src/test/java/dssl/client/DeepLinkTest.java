package dssl.client;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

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
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: a channel link started cold opens the video pager on that channel, one with a time the
 * archive, SERVER_VIEW the server in Setup; a link to an unknown channel opens without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void linksOpenPagerArchiveAndServer() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            Thread save = new Thread(() -> MainDatabase.getInstance().getServersDao().insert(new ServerEntity(1,
                    "Kx7mQ2vR", Registrator.TYPE_SERVER_LOCAL, "Office", "Office", "127.0.0.1",
                    stubs.server("Office").sdkPort(), null, "Admin", "12345", null, null, false, false, true,
                    true, new ServerStatistics())));
            save.start();
            save.join();
            MainActivity main = (MainActivity) Start.launch(link("/x/Kx7mQ2vR/c1Entr01"));
            Start.idle(2000);
            assertTrue(MainActivity.current_screen instanceof ScreenVideoPager);
            assertEquals("c1Entr01", ((ChannelId) MainActivity.current_screen.getArguments()
                    .getParcelableArray("channel_ids")[0]).channel);

            newIntent(main, link("/x/Kx7mQ2vR/c2Park02/" + (System.currentTimeMillis() / 1000 - 3600)));
            assertTrue(MainActivity.current_screen instanceof ScreenArchive);

            newIntent(main, new Intent(MainActivity.ACTION_SERVER_VIEW)
                    .putExtra(MainActivity.EXTRAS_ATTRIBUTE_COMMAND, "show_server")
                    .putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_ID, "Kx7mQ2vR"));
            assertTrue(MainActivity.current_screen instanceof ScreenSetup);

            newIntent(main, link("/x/NoSuch00/nochan00"));
            assertTrue(MainActivity.current_screen instanceof ScreenVideoPager);
        } finally {
            stubs.stop();
        }
    }

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://viewer.example" + path))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    private static void newIntent(MainActivity main, Intent intent) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        Start.idle(1500);
    }
}
