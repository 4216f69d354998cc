/*
 * Starts with one saved server and a template "Gates" holding one of its channels, then opens that
 * server's details. It checks the health panel and the connection log dialog, and toggles switches
 * and edits fields while the server is disabled. After enabling it again, it checks the new name
 * and the channel count. Finally it removes the server with the checkbox that also clears its
 * template channels, and waits until the template has no rows left. The stubs are stopped in
 * finally.
 */
package dssl.client.servers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.db.MainDatabase;
import dssl.client.db.entity.TemplateChannelsModel;
import dssl.client.db.entity.TemplateModel;
import dssl.client.restful.Server;
import dssl.client.widgets.IndicationPreference;
import stubs.servers.Stubs;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A saved server's details: health panel, connection log, switches, edits while disabled, enable again, remove (its channels in a template: with the checkbox). */
@RunWith(RobolectricTestRunner.class)
public class ServerDetailsTest {
    @Test
    public void detailsEditDisableEnableRemove() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // Saves the server before launch, so the app starts with one connection already
            // configured.
            ServerSteps.saved(1, stubs.server("Office").sdkPort(), "Admin", "12345");
            // The counter value is written before launch, so it is already in place when the app
            // reads its preferences.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("preference_key_debug_secret_counter", 5).commit();
            // The template and its channel row are written on their own thread and joined, so both
            // exist before the app starts.
            Thread template = new Thread(() -> {
                MainDatabase.getInstance().getTemplateDao().insert(new TemplateModel(7, "Gates", "grid_1x2"));
                // Template 7 holds one channel of this server, which the removal with the checkbox
                // must later delete.
                MainDatabase.getInstance().getTemplateChannelsDao().insert(List.of(new TemplateChannelsModel(7, "c1Entr01@LSID-Kx7mQ2vR", "grid_1x2_1")));
            });
            template.start();
            template.join();
            Start.launch(null);
            ServerSteps.section(R.id.menu_action_settings);
            String key = MainActivity.settings.getServerConnectionKeys().iterator().next();
            Server server = MainActivity.settings.getServerConnection(key);
            // The details are opened only after the server is online, so the health group has data
            // to fill.
            assertTrue(Start.until(server::isOnline, 30_000));
            ServerSteps.tap(key);

            PreferenceGroup health = (PreferenceGroup) ServerSteps.shown().findPreference("preference_key_category_registrator_health");
            // The health group fills asynchronously; two entries mark that it is complete.
            assertTrue(Start.until(() -> health.getPreferenceCount() == 2, 30_000));
            // Renders the first health entry into a view so its text fields can be read.
            View panel = health.getPreference(0).getView(null, ServerSteps.shown().getListView());
            // Online and total camera counts appear as "online / total", here 2 of 3.
            assertEquals("2 / 3", ((TextView) panel.findViewById(R.id.camerasValue)).getText().toString());
            assertEquals("Trassir-4.2", ((TextView) panel.findViewById(R.id.VersionValue)).getText().toString());
            java.util.ArrayList<View> labels = new java.util.ArrayList<>();
            // Both labels must be present somewhere in the panel; the count of 2 means each was
            // found once.
            for (String label : List.of("Service pack", "Grabber pack")) panel.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(2, labels.size());
            // Clicks every IndicationPreference in the group, and the dialog shown last is taken
            // as the connection log.
            for (int i = 0; i < health.getPreferenceCount(); i++)
                if (health.getPreference(i) instanceof IndicationPreference)
                    health.getPreference(i).getOnPreferenceClickListener().onPreferenceClick(health.getPreference(i));
            Dialog log = ShadowDialog.getLatestDialog();
            assertTrue(log.isShowing());
            log.dismiss();

            ServerSteps.tap("preference_key_registrator_enable");
            // Disabling takes effect on the server object at once.
            assertFalse(server.enable);
            ServerSteps.tap("preference_key_use_cloud_connect");
            assertTrue(server.useCloudLogin);
            // With cloud login on, the username field is disabled because it is not used.
            assertFalse(ServerSteps.shown().findPreference("preference_key_registrator_username").isEnabled());
            // Cloud login is turned off again so the server still connects with the typed username
            // and password.
            ServerSteps.tap("preference_key_use_cloud_connect");
            ServerSteps.tap("preference_key_show_network_channels");
            assertTrue(server.showNetworkChannels);
            // These edits are made while the server is disabled and must be used once it is
            // enabled again.
            ServerSteps.type("preference_key_registrator_alternative_name", "Front office");
            ServerSteps.type("preference_key_registrator_username", "guard");
            ServerSteps.type("preference_key_registrator_password", "guard1");
            ServerSteps.tap("preference_key_registrator_enable");
            // Enabling again reconnects with the new credentials, and the new name replaces the
            // server's own.
            assertTrue(Start.until(server::isOnline, 30_000));
            assertEquals("Front office", server.getName());
            // The channel map may still be null until the first scan, so null is checked before
            // size; two channels are expected after reconnecting.
            assertTrue(Start.until(() -> MainActivity.settings.getServerChannels(server.id) != null
                    && MainActivity.settings.getServerChannels(server.id).size() == 2, 30_000));

            ServerSteps.shown().onOptionsItemSelected(new RoboMenuItem(R.id.action_registrator_remove));
            // Lets the confirmation dialog appear before it is read as the latest dialog.
            Start.idle(500);
            androidx.appcompat.app.AlertDialog remove = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((CheckBox) remove.findViewById(R.id.checkbox_dialog)).performClick(); // its channels also leave the template
            remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Start.idle(500);
            // This toast is the message for removal together with the server's channels.
            assertEquals(MainActivity.context.getString(R.string.toast_removed_server_channels), ShadowToast.getTextOfLatestToast());
            assertTrue(MainActivity.settings.getServerConnectionKeys().isEmpty());
            // The template's rows are deleted asynchronously, so the test polls until none are
            // left.
            assertTrue(Start.until(() -> templateRows().isEmpty(), 30_000));
        } finally {
            stubs.stop();
        }
    }

    /** The channel rows stored for the template "Gates". */
    private static List<TemplateChannelsModel> templateRows() {
        // Reads on the io scheduler and blocks for the rows of template 7.
        return MainDatabase.getInstance().getTemplateChannelsDao().getChannelsForTemplate(7).subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet();
    }
}
