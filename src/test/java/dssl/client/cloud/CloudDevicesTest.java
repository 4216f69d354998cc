/*
 * Starts the app against local stub servers with a saved cloud login, then walks the Wall, the
 * Setup headers, the server discovery list, a cloud camera's details and back to the Wall,
 * checking what each screen shows. The stubs must be running before launchSignedIn, because the
 * cloud host written to preferences comes from them. wall() renders the Wall's filtered channels
 * as names marked "+thumb" when a thumbnail reads, and the test polls that rendering until it
 * matches. The Cloud singleton and the static MainActivity.settings carry state between steps.
 * find() locates screens by class through nested fragment managers, and chooseActiveCam is shared
 * navigation into the camera discovery screen.
 */
package dssl.client.cloud;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.preference.CloudCameraDetails;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.screens.preference.ScreenSetupHeaders;
import dssl.client.screens.setup.ScreenCameraDiscovery;
import dssl.client.screens.setup.ScreenChoosePath;
import dssl.client.widgets.WallGridAdapter;
import dssl.client.widgets.WallGridView;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * With a saved cloud login the cloud cameras show on the Wall with thumbnails and in
 * Setup, where one opens its details; the cloud server found in the discovery list is added and
 * its channels and thumbnails reach the Wall through the tube.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDevicesTest {
    @Test
    public void cloudDevicesShowOnWallAndSetup() throws Exception {
        // Stubs are started first and stopped in finally, so the servers go away even when an
        // assertion fails midway.
        Stubs stubs = Stubs.start();
        try {
            FragmentActivity main = launchSignedIn(stubs);
            Cloud cloud = Cloud.getInstance();
            // Names appear before their thumbnails, so this polls for up to 60 s for the exact
            // rendering; the result of until is ignored here and the assertEquals below reports
            // the actual list on timeout.
            Start.until(() -> wall(main).toString().equals("[Garage+thumb, Porch+thumb]"), 60_000);
            assertEquals("[Garage+thumb, Porch+thumb]", wall(main).toString());

            BottomNavigationView bar = main.findViewById(R.id.bottom_tapbar);
            bar.setSelectedItemId(R.id.menu_action_settings);
            // Idling lets the fragment transaction from the tab switch run before the headers
            // screen is looked up.
            Start.idle(1000);
            PreferenceFragment headers = find(main.getSupportFragmentManager(), ScreenSetupHeaders.class);
            headers.onPreferenceTreeClick(headers.getPreferenceScreen(), headers.findPreference("preference_key_discovery_registrators"));
            // The discovery list keys each server's preference by its connection key, so the first
            // cloud server model gives the row to find and tap.
            String key = cloud.getTrassirModels().get(0).getConnectionKey();
            // The discovery screen may not exist yet when polling starts, so it is looked up again
            // on every check, and the && stops before findPreference is called on null.
            Start.until(() -> find(main.getSupportFragmentManager(), ScreenSetupDiscovery.class) != null
                    && find(main.getSupportFragmentManager(), ScreenSetupDiscovery.class).findPreference(key) != null, 30_000);
            ScreenSetupDiscovery discovery = find(main.getSupportFragmentManager(), ScreenSetupDiscovery.class);
            assertEquals("Office [owner@example.test]", discovery.findPreference(key).getTitle());
            discovery.onPreferenceTreeClick(discovery.getPreferenceScreen(), discovery.findPreference(key));
            // Tapping the row adds the server; this waits until settings hold a connection for
            // that key and it reports online.
            Start.until(() -> MainActivity.settings.getServerConnection(key) != null && MainActivity.settings.getServerConnection(key).isOnline(), 60_000);
            // Two back presses, each followed by idling, lead back to the Setup headers that the
            // next steps read.
            main.onBackPressed();
            Start.idle(500);
            main.onBackPressed();
            Start.idle(1000);
            // Looked up again rather than reusing the earlier reference, so the checks read the
            // headers fragment that is attached now.
            headers = find(main.getSupportFragmentManager(), ScreenSetupHeaders.class);
            // After the add, the servers category holds exactly the one server taken from
            // discovery.
            assertEquals(1, ((PreferenceGroup) headers.findPreference("preference_key_category_registrators")).getPreferenceCount());
            assertEquals("Servers", headers.findPreference("preference_key_category_registrators").getTitle());
            assertNotNull(headers.findPreference("cam-garage-02"));
            Preference porch = headers.findPreference("cam-porch-01");
            // The listener is invoked directly, as a tap on the camera row would invoke it.
            porch.getOnPreferenceClickListener().onPreferenceClick(porch);
            Start.idle(1000);
            CloudCameraDetails details = find(main.getSupportFragmentManager(), CloudCameraDetails.class);
            assertEquals("PORCH", details.findPreference("preference_key_category_camera").getTitle());
            assertEquals("Channels", details.findPreference("preference_key_category_camera_channels").getTitle());
            assertEquals("Acme", details.findPreference("preference_key_camera_vendor").getSummary());
            main.onBackPressed();
            Start.idle(1000);
            bar.setSelectedItemId(R.id.menu_action_wall);
            Start.idle(1000);
            // Garage keeps its thumbnail, while the added server's channels only need to appear by
            // name at this point.
            List<String> names = List.of("Garage+thumb", "Entrance", "Parking", "Dock");
            // contains runs on the joined string, so a bare name also matches its "+thumb" form.
            Start.until(() -> names.stream().allMatch(wall(main).toString()::contains), 60_000);
            String shown = wall(main).toString();
            for (String name : names) assertTrue(shown, shown.contains(name));
            Spinner filter = (Spinner) ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.fast_filter).getActionView();
            filter.setSelection(2);  // video servers only: their first channels get thumbnails through the tube
            // containsAll compares whole list entries, so both channels must carry "+thumb" before
            // the 60 s poll gives up.
            assertTrue(Start.until(() -> wall(main).containsAll(List.of("Dock+thumb", "Entrance+thumb")), 60_000));
        } finally {
            stubs.stop();
        }
    }

    /**
     * Builds the list in the adapter's filtered order; ArrayList.toString then yields the "[a, b]"
     * form that the Wall checks compare against.
     */
    private static List<String> wall(FragmentActivity main) {
        List<String> out = new ArrayList<>();
        WallGridView grid = main.findViewById(R.id.WallGridView);
        for (ChannelId id : ((WallGridAdapter) grid.getAdapter()).getFilteredChannelIds())
            out.add(Channel.getChannelInfo(id)[0] + (thumbnail(id) ? "+thumb" : ""));
        return out;
    }

    /** Whether the channel's thumbnail reads; one still being written does not (Robolectric's decoder throws where Android's gives null). */
    private static boolean thumbnail(ChannelId id) {
        try {
            return MainActivity.settings.readThumbnail(id) != null;
        } catch (RuntimeException beingWritten) {
            return false;
        }
    }

    /** Starts the app with a saved cloud login (owner@example.test) and waits for its devices. */
    public static FragmentActivity launchSignedIn(Stubs stubs) throws Exception {
        return launchSignedIn(stubs, "owner@example.test", "cloudpass");
    }

    /** Starts the app with this cloud login saved (e-mail) and waits, at most 60 s, for the cloud's devices. */
    public static FragmentActivity launchSignedIn(Stubs stubs, String email, String password) throws Exception {
        // commit() writes synchronously, so every value is stored before launch reads it, and
        // turning off the welcome page lets the main screen open directly.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_key_show_welcome_page", false)
                .putString("preference_key_cloud_globaldb", stubs.cloudHost())
                .putBoolean("preference_key_cloud_enable", true)
                .putString("preference_key_cloud_account", email)
                .putString("preference_key_cloud_password", password)
                .putString("preference_key_cloud_auth_type", "EMAIL").commit();
        FragmentActivity main = (FragmentActivity) Start.launch(null);
        // Fails with the message "cloud devices" if the cloud has not updated its devices within
        // 60 s; the launched activity is returned only after that.
        assertTrue("cloud devices", Start.until(() -> Cloud.getInstance().areUpdatedDevices, 60_000));
        return main;
    }

    /** Setup, then "add a camera to the cloud", then the ActiveCam path: the camera discovery screen. */
    static ScreenCameraDiscovery chooseActiveCam(FragmentActivity main) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.bottom_tapbar)).setSelectedItemId(R.id.menu_action_settings);
        Start.idle(1000);
        PreferenceFragment headers = find(main.getSupportFragmentManager(), ScreenSetupHeaders.class);
        headers.onPreferenceTreeClick(headers.getPreferenceScreen(), headers.findPreference(ScreenChoosePath.PREFERENCE_KEY_CHOOSE_PATH));
        Start.idle(1000);
        ExpandableListView paths = main.findViewById(R.id.path_expandable);
        // Group 1 has to be expanded before its first child has a flat list position, and
        // performItemClick needs that flat position rather than the packed one.
        paths.expandGroup(1);
        paths.performItemClick(null, paths.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Start.idle(1000);
        // Returns null if the discovery screen is not attached after the idle.
        return find(main.getSupportFragmentManager(), ScreenCameraDiscovery.class);
    }

    /**
     * Searches depth first, checking each fragment before its child fragment manager, and returns
     * the first match in getFragments order, or null. The isInstance check is what backs the
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }
}
