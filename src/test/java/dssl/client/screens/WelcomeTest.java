/*
 * Points the cloud setting at the stub host and launches the app, which must open on the welcome
 * screen. Each of the four welcome WebViews must have loaded HTML with a body and no leftover
 * "@string/" text. Reaching the last page must have stored the show-welcome flag as false. The
 * demo button is then tapped, and the test waits until the cloud has updated its devices before
 * checking the cloud screen, the demo account and the online state.
 */
package dssl.client.screens;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Cloud;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome pages show their asset pages, next leads to the demo button, which logs in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    @Test
    public void pagesThenDemoLogin() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // The setting is committed before launch, so the app's cloud client uses the stub host
            // from the start.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost()).commit();
            MainActivity main = (MainActivity) Start.launch(null);
            assertTrue(MainActivity.current_screen instanceof ScreenWelcome);
            View next = main.findViewById(R.id.welcome_page_next_button);
            View demo = main.findViewById(R.id.welcome_page_add_demo_button);
            for (int page = 1; page <= 4; page++) {
                // Each page's id is looked up by name: page 1 becomes "welcome_page_01" through
                // %02d.
                WebView web = main.findViewById(main.getResources().getIdentifier(
                        String.format("welcome_page_%02d", page), "id", main.getPackageName()));
                String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
                // The HTML is passed as the assertion message, so a failure prints the page that
                // was loaded.
                assertTrue(html, html.contains("<body") && !html.contains("@string/"));
                // Four pages need three taps on next, so the last page gets none.
                if (page < 4) next.performClick();
                Start.idle(300);
            }
            assertEquals(View.VISIBLE, demo.getVisibility());
            // The default is true, so this passes only if the flag was actually stored as false.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(main)
                    .getBoolean(ScreenWelcome.PREFERENCE_KEY_SHOW_WELCOME_PAGE, true));
            demo.performClick();
            Cloud cloud = Cloud.getInstance();
            // Waits up to 60 s for the demo login to finish and the cloud's device list to arrive.
            Start.until(() -> cloud.areUpdatedDevices, 60_000);
            assertTrue(MainActivity.current_screen instanceof ScreenCloud);
            assertTrue(cloud.isDemoAccount());
            assertTrue(cloud.isOnline());
        } finally {
            stubs.stop();
        }
    }
}
