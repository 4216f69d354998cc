/*
 * Drives MainActivity through the bottom bar, the cloud sign-in hint and the drawer list, checking
 * after each tap either which screen MainActivity.current_screen holds or which dialog fragment is
 * registered under its tag. It ends by checking that one back press leaves the activity running
 * and a second one finishes it. tab clicks a view by id, and drawer looks up a drawer row; both
 * then run the looper for 300 ms through Start.idle so the screen change happens before the next
 * assertion.
 */
package dssl.client;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.dialogs.AboutDialog;
import dssl.client.dialogs.SupportDialog;
import dssl.client.screens.ScreenCloud;
import dssl.client.screens.ScreenReview;
import dssl.client.screens.ScreenWall;
import dssl.client.screens.ScreenSetup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bottom bar, the drawer's rows and its sign-in row switch sections and open the
 * dialogs; back twice exits.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void tabsDrawerAndDoubleBack() throws Exception {
        // Committed before launch so the app reads it at start; without it a fresh install opens
        // on the welcome screen, as StartTest expects.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false).commit();
        MainActivity main = (MainActivity) Start.launch(null);
        tab(main, R.id.menu_action_wall);
        assertTrue(MainActivity.current_screen instanceof ScreenWall);
        // The sign-in hint row leads to the cloud section, not to a separate sign-in screen.
        main.findViewById(R.id.cloud_sign_navigation_compound_hint).performClick();
        Start.idle(300);
        assertTrue(MainActivity.current_screen instanceof ScreenCloud);
        tab(main, R.id.menu_action_review);
        assertTrue(MainActivity.current_screen instanceof ScreenReview);
        tab(main, R.id.menu_action_cloud);
        assertTrue(MainActivity.current_screen instanceof ScreenCloud);
        drawer(main, R.string.title_section_setup);
        assertTrue(MainActivity.current_screen instanceof ScreenSetup);
        drawer(main, R.string.title_section_about);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("about") instanceof AboutDialog);
        ((AboutDialog) main.getSupportFragmentManager().findFragmentByTag("about")).dismiss();
        // The about dialog is dismissed first so that the support dialog is the one found under
        // its own tag.
        drawer(main, R.string.title_section_chat);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("support") instanceof SupportDialog);
        ((SupportDialog) main.getSupportFragmentManager().findFragmentByTag("support")).dismiss();
        // Lets the support dialog's dismissal finish before the back presses.
        Start.idle(300);
        main.onBackPressed();
        // One back press alone must not close the app.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static void tab(MainActivity main, int item) throws Exception {
        main.findViewById(item).performClick();
        Start.idle(300);
    }

    private static void drawer(MainActivity main, int title) throws Exception {
        // Drawer rows are matched by view id: each row's id equals its title's string resource id.
        ListView list = main.findViewById(R.id.navigation_bar_main_buttons_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so its id is read from a new
            // view.
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == title) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Start.idle(300);
                return;
            }
        }
        // Reached only when no row carries that id; the message names the row's title text.
        throw new AssertionError("no drawer row " + main.getString(title));
    }
}
