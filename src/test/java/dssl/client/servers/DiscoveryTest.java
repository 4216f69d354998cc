/*
 * Opens discovery, waits until at least two loopback servers are listed and maps each listed title
 * to its preference key. It then opens the Warehouse entry, whose SDK port is already filled in,
 * and adds it with credentials. The new connection must come online with the name and video port
 * that server reports. The stubs are stopped in finally.
 */
package dssl.client.servers;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.Start;
import dssl.client.restful.Server;
import stubs.servers.Stubs;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Discovery lists the stand-in servers found on the (loopback) LAN, and one of them is added from the list. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Test
    public void discoveredServerIsAdded() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false).commit();
            Start.launch(null);
            ServerSteps.tap("preference_key_discovery_registrators");
            // The found servers appear as children of this category as discovery runs.
            PreferenceGroup found = (PreferenceGroup) ServerSteps.shown().findPreference("preference_key_category_discovering");
            // At least two because both Office and Warehouse must be found; more entries are
            // allowed.
            assertTrue(ServerSteps.until(() -> found.getPreferenceCount() >= 2, 30_000));
            // Titles map to keys; if two servers had the same title, the later one would replace
            // the earlier.
            Map<String, String> keys = new HashMap<>();
            for (int i = 0; i < found.getPreferenceCount(); i++) {
                Preference p = found.getPreference(i);
                keys.put(p.getTitle().toString(), p.getKey());
            }
            // The whole map is the failure message, so a failure shows every title that was found.
            assertTrue(keys.toString(), keys.containsKey("Office [127.0.0.1]") && keys.containsKey("Warehouse [127.0.0.1]"));

            ServerSteps.tap(keys.get("Warehouse [127.0.0.1]"));
            // The SDK port is filled in from discovery, so only the credentials need typing.
            assertEquals(String.valueOf(stubs.server("Warehouse").sdkPort()),
                    ((android.preference.EditTextPreference) ServerSteps.shown().findPreference("preference_key_registrator_sdk_port")).getText());
            ServerSteps.type("preference_key_registrator_username", "Admin");
            ServerSteps.type("preference_key_registrator_password", "store");
            ServerSteps.tap("preference_key_add_registrator");
            assertTrue(ServerSteps.until(() -> !MainActivity.settings.getServerConnectionKeys().isEmpty()
                    && MainActivity.settings.getServerConnection(MainActivity.settings.getServerConnectionKeys().iterator().next()).isOnline(), 30_000));
            Server added = MainActivity.settings.getServerConnection(MainActivity.settings.getServerConnectionKeys().iterator().next());
            assertEquals("Warehouse", added.getName());
            // The video port is not typed, so it must come from the server's answer.
            assertEquals(stubs.server("Warehouse").videoPort(), added.getVideoPort());
        } finally {
            stubs.stop();
        }
    }
}
