package dssl.client.screens.cloudchannel;

import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import dssl.client.R;
import stubs.servers.CloudChanges;

import static dssl.client.screens.cloudchannel.CloudHub.*;
import static org.junit.Assert.assertEquals;

/** The health history table from the cloud (connection and SD-card states), refreshed by a pull. */
@RunWith(RobolectricTestRunner.class)
public class HealthHistoryTest {
    @After
    public void stop() { stubs.stop(); }

    @Test
    public void historyAndPullToRefresh() throws Exception {
        open("owner@example.test", "cloudpass", "Porch");
        tap(main.getString(R.string.health_history));
        ListView list = await(R.id.cloud_channel_history_list);
        waitFor(() -> list.getCount() == 5);                     // header and four entries, newest first
        assertEquals(main.getString(R.string.ok), row(list, 1));
        assertEquals(main.getString(R.string.error), row(list, 2));

        CloudChanges.record(stubs, "cam-porch-01", "SD card", "absent", 0);
        // The end of a pull: the layout hands it to its refresh listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        waitFor(() -> list.getCount() == 6);
    }

    private static String row(ListView list, int position) {
        return ((android.widget.TextView) list.getChildAt(position).findViewById(R.id.cloud_channel_health_condition)).getText().toString();
    }
}
