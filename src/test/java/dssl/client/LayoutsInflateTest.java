/*
 * Two Robolectric tests check resources under the app theme. One inflates a list of layouts and
 * wraps any failure with the layout's entry name. The other checks that ids the code looks up by
 * name resolve. The tests run with a plain Application, and every inflation goes through a
 * ContextThemeWrapper, so theme attributes resolve from AppTheme.
 */
package dssl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout the code inflates comes up in the app's theme. A layout joins the list once the
 * classes of its custom views compile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final Resources res = context.getResources();

    /**
     * A RuntimeException such as InflateException becomes an AssertionError titled with the
     * layout's entry name, for example about_dialog, so the failing layout is named.
     */
    private void inflate(int layout, ViewGroup parent, boolean attach) {
        try {
            LayoutInflater.from(context).inflate(layout, parent, attach);
        } catch (RuntimeException e) {
            throw new AssertionError(res.getResourceEntryName(layout), e);
        }
    }

    @Test
    public void layoutsInflateInTheAppTheme() {
        int[] layouts = {R.layout.about_dialog, R.layout.activity_splash, R.layout.billing_item,
                R.layout.carousel_selector, R.layout.change_password_layout,
                R.layout.channels_child_end, R.layout.channels_group,
                R.layout.cloud_camera_share_edit_user, R.layout.cloud_camera_share_screen,
                R.layout.cloud_camera_share_user_entry, R.layout.cloud_channel_health_entry,
                R.layout.cloud_channel_health_header, R.layout.cloud_channel_history_screen,
                R.layout.cloud_channel_settings_button, R.layout.cloud_channel_specifics_screen,
                R.layout.cloud_channel_tariff_change_screen, R.layout.expandable_list_child,
                R.layout.expandable_list_group, R.layout.fast_filter_actionbar_item_view,
                R.layout.fast_filter_dropdown_item_view, R.layout.fragment_main,
                R.layout.item_depth_selector, R.layout.item_tariff_selector, R.layout.item_template,
                R.layout.layout_dialog_checkbox, R.layout.layout_gpio,
                R.layout.layout_messenger_item, R.layout.myservices_title, R.layout.myservices_view,
                R.layout.navigation_bar, R.layout.navigation_item, R.layout.password_dialog_layout,
                R.layout.preference_category_expectance, R.layout.preference_custom,
                R.layout.preference_widget_indicator, R.layout.rtsp_video_offline,
                R.layout.screen_cloud, R.layout.screen_qr_helper, R.layout.screen_setup_add_manually,
                R.layout.screen_setup_phone, R.layout.screen_setup_tablet, R.layout.screen_welcome,
                R.layout.server_health, R.layout.templates_fill, R.layout.templates_fill_portrait,
                R.layout.timezone_entry, R.layout.timezones_subview, R.layout.video_watermark};
        for (int layout : layouts) {
            // Passing a parent without attaching gives each root layout parameters from
            // FrameLayout without adding the root to it.
            inflate(layout, new FrameLayout(context), false);
        }
        // OsdView, a ConstraintLayout, inflates this merge layout into itself.
        inflate(R.layout.layout_video_osd, new ConstraintLayout(context), true);
    }

    @Test
    public void resourcesLookedUpByNameExist() {
        // Drawer rows use these string ids as numbers.
        assertEquals(2131755699, R.string.title_section_cloud);
        // Pinning the raw values means any resource change that renumbers these ids fails here.
        assertEquals(2131755703, R.string.title_section_services);
        // Each archive speed entry names a string resource. getIdentifier returns 0 for a missing
        // name, and the entry itself is the failure message.
        for (String speed : res.getStringArray(R.array.archive_speeds)) {
            assertNotEquals(speed, 0, res.getIdentifier(speed, "string", context.getPackageName()));
        }
        for (String timeout : res.getStringArray(R.array.hide_buttons_timeout_values)) {
            // Each timeout entry is either the word always or never, or the name of an integer
            // resource.
            assertTrue(timeout, timeout.equals("always") || timeout.equals("never")
                    || res.getIdentifier(timeout, "integer", context.getPackageName()) != 0);
        }
        // A pattern is a layout whose cells <pattern>_1..N are LinearLayouts, with an icon and N.
        String pkg = context.getPackageName();
        for (int array : new int[] {R.array.templates_tablet, R.array.templates_phones}) {
            for (String pattern : res.getStringArray(array)) {
                FrameLayout holder = new FrameLayout(context);
                // The root must be a ConstraintLayout, or the cast fails.
                ConstraintLayout grid = (ConstraintLayout) LayoutInflater.from(context)
                        .inflate(res.getIdentifier(pattern, "layout", pkg), holder, false);
                // getInteger throws Resources.NotFoundException when the _max_channels integer is
                // missing.
                int cells = res.getInteger(res.getIdentifier(pattern + "_max_channels", "integer", pkg));
                // There must be exactly N children, so a grid with an extra view fails. For N = 4,
                // the ids checked are <pattern>_1 to <pattern>_4.
                assertEquals(pattern, cells, grid.getChildCount());
                for (int i = 1; i <= cells; i++) {
                    // A missing id resolves to 0, findViewById then returns null, and the
                    // instanceof check is false.
                    assertTrue(grid.findViewById(res.getIdentifier(pattern + "_" + i, "id", pkg))
                            instanceof LinearLayout);
                }
                assertNotEquals(pattern, 0, res.getIdentifier(pattern, "drawable", pkg));
            }
        }
        // Each welcome page WebView has its asset page.
        ViewFlipper pages = (ViewFlipper) LayoutInflater.from(context)
                .inflate(R.layout.screen_welcome, new FrameLayout(context), false)
                .findViewById(R.id.welcome_page_flipper);
        // Children are checked in order. For i = 3, child 2 must have the id welcome_page_03, and
        // the asset welcome_page_03.html must open. The asset is closed at once, since only its
        // presence matters.
        for (int i = 1; i <= pages.getChildCount(); i++) {
            String page = String.format("welcome_page_%02d", i);
            assertEquals(page, res.getIdentifier(page, "id", pkg), pages.getChildAt(i - 1).getId());
            try {
                context.getAssets().open(page + ".html").close();
            } catch (java.io.IOException e) {
                throw new AssertionError(page, e);
            }
        }
        // The default pattern string must be one of the phone patterns, and it is also the failure
        // message.
        assertTrue(res.getString(R.string.default_template_pattern),
                java.util.Arrays.asList(res.getStringArray(R.array.templates_phones))
                        .contains(res.getString(R.string.default_template_pattern)));
    }
}
