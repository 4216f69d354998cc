/*
 * Signs in against the Stubs servers with one extra cloud camera added and opens the services
 * entry of the navigation drawer. It then waits until the services screen shows three rows and a
 * total containing 1200.00. It taps the first row that holds a tariff view and expects the tariff
 * change screen to become current. The Stubs are stopped in the finally block, so a failing
 * assertion does not leave them running for the next test.
 */
package dssl.client.myservices;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.cloud.CloudDevicesTest;
import dssl.client.screens.cloudchannel.ScreenChannelTariffChange;
import stubs.servers.CloudChanges;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The drawer's services row lists the cloud channels' services with the total; a tap opens the tariff change. */
@RunWith(RobolectricTestRunner.class)
public class MyServicesTest {
    @Test
    public void servicesListAndTariffChange() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // Porch has the 300 tariff; a second camera with the 900 one
            CloudChanges.add(stubs, "cam-side-05", "IPCamera", "Warehouse", "w1Dock01", 3);
            // The extra camera is added before sign-in, so the device list the app loads on
            // sign-in already contains both cameras.
            Activity a = CloudDevicesTest.launchSignedIn(stubs);
            Start.idle(1000);
            ListView drawer = a.findViewById(R.id.navigation_bar_main_buttons_list_view);
            // Drawer rows are matched by a view id equal to the services title's string resource
            // id. performItemClick is given the row's position and item id, as a real tap would
            // supply them.
            for (int i = 0; i < drawer.getChildCount(); i++)
                if (drawer.getChildAt(i).getId() == R.string.title_section_services)
                    drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            // The total and the list fill in asynchronously, so both are polled together: 300 +
            // 900 from the two cameras gives 1200.00, and three laid-out children must exist
            // before rows can be tapped.
            Start.until(() -> a.findViewById(R.id.total_price) != null && ((TextView) a.findViewById(R.id.total_price)).getText().toString().contains("1200.00")
                    && ((RecyclerView) a.findViewById(R.id.services_content)).getChildCount() == 3, 30_000);
            assertTrue(MainActivity.current_screen instanceof MyServicesView);
            RecyclerView list = a.findViewById(R.id.services_content);
            // The adapter count is checked apart from the laid-out children, which only cover rows
            // that fit on screen.
            assertEquals(3, list.getAdapter().getItemCount());
            assertTrue(((TextView) a.findViewById(R.id.total_price)).getText().toString().contains("1200.00"));
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows without a tariff view do not lead to the tariff change, and break makes
                // sure only one navigation starts.
                if (row.findViewById(R.id.tariff) != null) { row.performClick(); break; }
            }
            // until returns whether the condition held within the time limit, so a timeout fails
            // this assertion instead of passing silently.
            assertTrue(Start.until(() -> MainActivity.current_screen instanceof ScreenChannelTariffChange, 30_000));
        } finally {
            stubs.stop();
        }
    }
}
