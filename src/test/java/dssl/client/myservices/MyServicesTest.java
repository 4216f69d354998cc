package dssl.client.myservices;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.Cloud;
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange;
import stubs.servers.CloudChanges;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 33: the drawer's services row lists the cloud channels' services with the total; a tap opens the tariff change. */
@RunWith(RobolectricTestRunner.class)
public class MyServicesTest {
    @Test
    public void servicesListAndTariffChange() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("preference_key_show_welcome_page", false)
                    .putString("preference_key_cloud_globaldb", stubs.cloudHost())
                    .putBoolean("preference_key_cloud_enable", true)
                    .putString("preference_key_cloud_account", "owner@example.test")
                    .putString("preference_key_cloud_password", "cloudpass")
                    .putString("preference_key_cloud_auth_type", "EMAIL").commit();
            // Porch has the 300 tariff; a second camera with the 900 one
            CloudChanges.add(stubs, "cam-side-05", "IPCamera", "Warehouse", "w1Dock01", 3);
            Activity a = Start.launch(null);
            Cloud cloud = Cloud.getInstance();
            for (int i = 0; i < 200 && !cloud.areUpdatedDevices; i++) Start.idle(100);
            Start.idle(1000);
            ListView drawer = a.findViewById(R.id.navigation_bar_main_buttons_list_view);
            for (int i = 0; i < drawer.getChildCount(); i++)
                if (drawer.getChildAt(i).getId() == R.string.title_section_services)
                    drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            Start.idle(3000);
            assertTrue(MainActivity.current_screen instanceof MyServicesView);
            RecyclerView list = a.findViewById(R.id.services_content);
            assertEquals(3, list.getAdapter().getItemCount());
            assertTrue(((TextView) a.findViewById(R.id.total_price)).getText().toString().contains("1200.00"));
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.findViewById(R.id.tariff) != null) { row.performClick(); break; }
            }
            Start.idle(2000);
            assertTrue(MainActivity.current_screen instanceof ScreenChannelTariffChange);
        } finally {
            stubs.stop();
        }
    }
}
