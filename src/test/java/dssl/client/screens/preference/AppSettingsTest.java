/*
 * Toggles every checkbox and switches every list in the app settings screen, checking after each
 * change that the matching Settings.Application field holds the new value. It then builds a fresh
 * Settings.Application from stored preferences, as a new start would, and compares each field
 * against the live one. Finally it switches to the Wall tab to check that the hidden bottom bar
 * stays hidden. The two tables tie each preference key to its field, which is read by reflection.
 */
package dssl.client.screens.preference;

import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.Ui;
import dssl.client.restful.Settings;
import dssl.client.screens.ScreenWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each box and list of the app settings changes what Settings hands the app at once and
 * what the next start loads (the rotation list restarts the process, which a test cannot follow).
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * Pairs of a preference key suffix (prefixed with "preference_key_") and the public boolean
     * field of Settings.Application it sets; field names need not match the keys, for example
     * keep_aspect_ratio sets aspect_ratio.
     */
    private static final String[][] BOXES = {{"show_lost_channels", "show_lost_channels"},
            {"show_disabled_channels", "show_disabled_channels"}, {"show_osd_info", "show_osd"},
            {"show_channel_name", "show_channel_name"}, {"use_fliprotate", "use_fliprotate"},
            {"keep_aspect_ratio", "aspect_ratio"}, {"keep_screen_on", "keep_screen_on"},
            {"request_audio", "requestAudio"}, {"allow_rtsp_archive_stream", "allow_rtsp_archive_streaming"},
            {"hardware_decoder", "hardwareAcceleratedVideo"}, {"bottom_tab_bar", "show_bottom_tab_bar"}};
    /**
     * Same pairing for list preferences; these fields are compared with the chosen entry value as
     * objects, not as booleans.
     */
    private static final String[][] LISTS = {{"profile", "profile_name"}, {"custom_fps", "fps_limit"},
            {"custom_quality", "quality_limit"}, {"hide_buttons_timeout", "hide_buttons_timeout"},
            {"health_notify_level", "health_notification_level"}};

    @Test
    public void everyPreferenceReachesSettingsAndTheNextStart() throws Exception {
        // Turning off the welcome page lets the launch land on the main screens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false).commit();
        MainActivity main = (MainActivity) Start.launch(null);
        Ui.tap(Ui.find(main.getSupportFragmentManager(), ScreenSetupHeaders.class), "preference_key_app_settings");
        ScreenSetupApp screen = Ui.find(main.getSupportFragmentManager(), ScreenSetupApp.class);
        for (String[] box : BOXES) {
            // getBoolean only works while each listed field is a boolean, so a type change to a
            // field breaks this line first.
            boolean before = Settings.Application.class.getField(box[1]).getBoolean(MainActivity.settings.app);
            Ui.tap(screen, "preference_key_" + box[0]);
            // The key is the failure message, which shows which box did not reach Settings.
            assertEquals(box[0], !before, Settings.Application.class.getField(box[1]).getBoolean(MainActivity.settings.app));
        }
        // The last box turns the bottom tab bar field off here, so the bar must already be hidden
        // by now.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_tapbar).getVisibility());
        for (String[] list : LISTS) {
            ListPreference pref = (ListPreference) Ui.tap(screen, "preference_key_" + list[0]);
            // Always picks an entry other than the current one: index 0 leads to 1, and any other
            // index, such as 3, leads to 0.
            int pick = pref.findIndexOfValue(pref.getValue()) == 0 ? 1 : 0;
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
            // Lets the dialog close and the change reach Settings before the field is read.
            Start.idle(200);
            assertEquals(list[0], pref.getEntryValues()[pick], Settings.Application.class.getField(list[1]).get(MainActivity.settings.app));
        }

        // Built from the stored preferences, as on a restart, so each value changed above must
        // also have been written to storage.
        Settings.Application restarted = new Settings.Application(main);
        for (String[][] rows : new String[][][] {BOXES, LISTS})
            for (String[] row : rows)
                assertEquals(row[0], Settings.Application.class.getField(row[1]).get(MainActivity.settings.app),
                        Settings.Application.class.getField(row[1]).get(restarted));

        // The bar stays hidden when another tab is chosen.
        ((BottomNavigationView) main.findViewById(R.id.bottom_tapbar)).setSelectedItemId(R.id.menu_action_wall);
        // Choosing the Wall tab replaces the screen; the wait allows up to 30 seconds for that.
        assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenWall, 30_000));
        Start.idle(300);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_tapbar).getVisibility());
    }
}
