/*
 * Seeds the database with one local server and a template "Gates" (id 7) holding two channels,
 * then launches the app without the welcome page. It drives the Review screen and the template
 * editor through creating, editing, clearing and removing a template. After each step it checks
 * both the screen and, through query, the stored rows. Because the screen changes before the
 * database writes finish, stored rows are polled with Start.until before they are asserted. It
 * then creates templates named "Gates", "Gate 1" and "Gate 01": reusing a taken name must replace
 * the stored "Gates", while the two names that differ only in a leading zero must be kept apart.
 */
package dssl.client.review;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import androidx.appcompat.app.AlertDialog;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import dssl.client.screens.editor.ScreenTemplateEditor;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;
import java.util.List;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.db.MainDatabase;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ServerEntity;
import dssl.client.db.entity.TemplateChannelsModel;
import dssl.client.db.entity.TemplateModel;
import dssl.client.restful.Registrator;
import dssl.client.screens.ScreenReview;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Review shows a saved template; the editor creates, edits, clears and removes one. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTemplatesTest {
    @Test
    public void templates() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // Turning the welcome page off before launch sends the app straight to its main
            // screens, where the bottom bar can be used.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            MainDatabase db = MainDatabase.getInstance();
            // The inserts run on their own thread, which is joined before launch, so the rows
            // exist when the Review screen first loads its templates.
            Thread save = new Thread(() -> {
                // The ports come from the Office stub server. The second argument is the same text
                // that follows "@LSID-" in each channel id below.
                db.getServersDao().insert(new ServerEntity(1, "Kx7mQ2vR", Registrator.TYPE_SERVER_LOCAL, "Office",
                        "Office", "127.0.0.1", stubs.server("Office").sdkPort(), stubs.server("Office").videoPort(), "Admin", "12345", null, null,
                        false, false, true, true, new ServerStatistics()));
                // Id 7 is used later to tell the seeded template apart from new ones and to read
                // its channel rows.
                db.getTemplateDao().insert(new TemplateModel(7, "Gates", "grid_1x2"));
                // The positions name the two cells of the grid_1x2 pattern that the template is
                // given.
                db.getTemplateChannelsDao().insert(Arrays.asList(
                        new TemplateChannelsModel(7, "c1Entr01@LSID-Kx7mQ2vR", "grid_1x2_1"),
                        new TemplateChannelsModel(7, "c2Park02@LSID-Kx7mQ2vR", "grid_1x2_2")));
            });
            save.start();
            save.join();
            Activity a = Start.launch(null);
            ((BottomNavigationView) a.findViewById(R.id.bottom_tapbar)).setSelectedItemId(R.id.menu_action_review);
            // Both the screen switch and the adapter loading the one seeded template are awaited,
            // since either can lag behind the tap.
            Start.until(() -> MainActivity.current_screen instanceof ScreenReview && a.findViewById(R.id.Templates) != null
                    && ((ListView) a.findViewById(R.id.Templates)).getAdapter().getCount() == 1, 30_000);
            assertTrue(MainActivity.current_screen instanceof ScreenReview);
            ListView list = a.findViewById(R.id.Templates);
            assertEquals(1, list.getAdapter().getCount());
            // Opening a template makes its name the screen title.
            list.performItemClick(null, 0, 0);
            Start.idle(1000);
            assertEquals("Gates", MainActivity.current_screen.getScreenTitle());
            // A new template: saving it without a name is refused
            a.findViewById(R.id.AddTemplateButton).performClick();
            Start.idle(2000);
            assertTrue(MainActivity.current_screen instanceof ScreenTemplateEditor);
            shadowOf(a).clickMenuItem(R.id.action_item_save_template);
            // Saving with no name shows a dialog. After its positive button is pressed, the editor
            // is still current, which is how the refusal shows.
            Start.idle(300);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(MainActivity.current_screen instanceof ScreenTemplateEditor);
            // name, pattern and two channels, then save
            PreferenceFragment prefs = (PreferenceFragment) ((MainActivity) a).getSupportFragmentManager().findFragmentById(R.id.template_preferences_fragment);
            ListView pl = prefs.getListView();
            pl.performItemClick(pl.getChildAt(0), 0, 0);
            // The name preference opens a framework android.app.AlertDialog, unlike the appcompat
            // dialog shown on save, so the cast differs below.
            Start.idle(300);
            ((EditTextPreference) prefs.findPreference("preference_key_template_name")).getEditText().setText("Yard");
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ArrayList<View> tabs = new ArrayList<>();
            // Pattern choices are found by content description. grid_1x2 is the two-cell pattern,
            // matching the two channels tapped next.
            pl.getChildAt(1).findViewsWithText(tabs, "grid_1x2", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            tabs.get(0).performClick();
            Start.idle(1000);
            // Two channel entries are tapped in the second row of the preview list. The stored
            // check below expects them to become the template's two channels.
            View row = ((ListView) a.findViewById(R.id.ChannelPreviewList)).getChildAt(1);
            row.findViewById(R.id.channel_1).performClick();
            row.findViewById(R.id.channel_2).performClick();
            shadowOf(a).clickMenuItem(R.id.action_item_save_template);
            Start.idle(1000);
            // A valid save returns to Review with the new template selected, which makes two
            // entries in the list.
            assertTrue(MainActivity.current_screen instanceof ScreenReview);
            assertEquals("Yard", MainActivity.current_screen.getScreenTitle());
            assertEquals(2, ((ListView) a.findViewById(R.id.Templates)).getAdapter().getCount());
            Start.until(() -> query(() -> db.getTemplateDao().getAll().blockingGet()).size() == 2, 30_000);
            List<TemplateModel> stored = query(() -> db.getTemplateDao().getAll().blockingGet());
            // The new template is whichever of the two stored rows does not have id 7.
            TemplateModel yard = stored.get(stored.get(0).getId() == 7 ? 1 : 0);
            // Name and pattern are joined so one assertion checks both.
            assertEquals("Yard grid_1x2", yard.getName() + " " + yard.getPattern());
            Start.until(() -> channels(db, yard.getId()) == 2, 30_000);
            assertEquals(2, channels(db, yard.getId()));
            // edit: clear its pattern
            a.findViewById(R.id.EditTemplateButton).performClick();
            Start.idle(1000);
            // Clearing the pattern and saving drops the channel-naming rows to 0. channels counts
            // only those rows, so the count can reach 0 even if cell rows stay.
            shadowOf(a).clickMenuItem(R.id.action_item_clear_template_pattern);
            shadowOf(a).clickMenuItem(R.id.action_item_save_template);
            Start.idle(1000);
            Start.until(() -> channels(db, yard.getId()) == 0, 30_000);
            assertEquals(0, channels(db, yard.getId()));
            // remove it
            a.findViewById(R.id.EditTemplateButton).performClick();
            Start.idle(1000);
            // Removing asks for confirmation first, and only the positive button deletes, bringing
            // both the list and the table back to one template.
            shadowOf(a).clickMenuItem(R.id.action_item_remove_template);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Start.idle(1000);
            assertEquals(1, ((ListView) a.findViewById(R.id.Templates)).getAdapter().getCount());
            Start.until(() -> query(() -> db.getTemplateDao().getAll().blockingGet()).size() == 1, 30_000);
            assertEquals(1, query(() -> db.getTemplateDao().getAll().blockingGet()).size());
            // New templates named "Gates" (one channel, confirming the name is taken), "Gate 1" and "Gate 01"
            androidx.fragment.app.FragmentManager fm = ((MainActivity) a).getSupportFragmentManager();
            for (String name : new String[] {"Gates", "Gate 1", "Gate 01"}) {
                a.findViewById(R.id.AddTemplateButton).performClick();
                // The editor fragment is created again for each add, so the loop waits for it to
                // exist before touching it.
                Start.until(() -> MainActivity.current_screen instanceof ScreenTemplateEditor && fm.findFragmentById(R.id.template_preferences_fragment) instanceof PreferenceFragment, 30_000);
                PreferenceFragment editor = (PreferenceFragment) fm.findFragmentById(R.id.template_preferences_fragment);
                // Rows 0 and 1 are both used below, so the list must have more than one child.
                Start.until(() -> editor.getView() != null && editor.getListView().getChildCount() > 1, 30_000);
                editor.getListView().performItemClick(editor.getListView().getChildAt(0), 0, 0);
                // The name dialog appears after the click, so typing waits until it is showing.
                Start.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30_000);
                ((EditTextPreference) editor.findPreference("preference_key_template_name")).getEditText().setText(name);
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Waiting for the dialog to close keeps the next taps from landing on it.
                Start.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 30_000);
                // Only the "Gates" round picks the template_one pattern and a channel, channel_2
                // of the second preview row.
                if (name.equals("Gates")) {
                    ArrayList<View> one = new ArrayList<>();
                    editor.getListView().getChildAt(1).findViewsWithText(one, "template_one", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                    one.get(0).performClick();
                    Start.until(() -> ((ListView) a.findViewById(R.id.ChannelPreviewList)).getChildCount() > 1, 30_000);
                    ((ListView) a.findViewById(R.id.ChannelPreviewList)).getChildAt(1).findViewById(R.id.channel_2).performClick();
                }
                shadowOf(a).clickMenuItem(R.id.action_item_save_template);
                // Only the taken name brings up a dialog on save, and its positive button confirms
                // the replacement.
                if (name.equals("Gates")) {
                    Start.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30_000);
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
                // Every round must end back on Review with its add button present before the next
                // round presses it.
                Start.until(() -> MainActivity.current_screen instanceof ScreenReview && a.findViewById(R.id.AddTemplateButton) != null, 30_000);
            }
            // the stored "Gates" now holds the new pattern and channel; no second "Gates" row
            Callable<List<String>> gates = () -> {
                List<String> r = new ArrayList<>();
                for (TemplateModel t : db.getTemplateDao().getAll().blockingGet())
                    if (t.getName().equals("Gates")) r.add(t.getId() + " " + t.getPattern());
                for (TemplateChannelsModel c : db.getTemplateChannelsDao().getChannelsForTemplate(7).blockingGet())
                    r.add(c.getPosition() + " " + c.getChannelId());
                return r;
            };
            // The expected list means exactly one "Gates" row is left, still with id 7, now with
            // the template_one pattern and only the channel picked in the "Gates" round.
            List<String> replaced = Arrays.asList("7 template_one", "template_one_1 c3Hall03@LSID-Kx7mQ2vR");
            Start.until(() -> query(gates).equals(replaced), 30_000);
            assertEquals(replaced, query(gates));
            // the list shows "Gate 1" and "Gate 01" both
            ListView shown = a.findViewById(R.id.Templates);
            // The three entries are the replaced "Gates", "Gate 1" and "Gate 01", since "Yard" was
            // removed.
            Start.until(() -> shown.getAdapter().getCount() == 3, 30_000);
            List<String> names = new ArrayList<>();
            // getView with a null convertView builds a fresh row, so the text is read even for
            // rows not laid out on screen.
            for (int i = 0; i < shown.getAdapter().getCount(); i++)
                names.add(((android.widget.TextView) shown.getAdapter().getView(i, null, shown).findViewById(R.id.template_item_text)).getText().toString());
            // The natural order puts "Gate 01" before "Gate 1" because '0' < '1', and "Gate 1"
            // before "Gates" because '1' < 's'.
            names.sort(null);
            assertEquals(Arrays.asList("Gate 01", "Gate 1", "Gates"), names);
        } finally {
            stubs.stop();
        }
    }

    /** The template's stored channel rows that name a channel. */
    private static int channels(MainDatabase db, int template) {
        // Rows are counted on the executor thread that query provides.
        int n = 0;
        for (TemplateChannelsModel c : query(() -> db.getTemplateChannelsDao().getChannelsForTemplate(template).blockingGet()))
            if (!c.getChannelId().startsWith("@")) n++; // an empty cell is stored as "@LSID-"
        return n;
    }

    /**
     * Each call submits to a new single-thread executor and blocks until it finishes. Any failure,
     * including a DAO error, is rethrown as an AssertionError, so the lambdas need not declare
     * checked exceptions and a failure fails the test.
     */
    private static <T> T query(Callable<T> q) {
        try {
            return Executors.newSingleThreadExecutor().submit(q).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
