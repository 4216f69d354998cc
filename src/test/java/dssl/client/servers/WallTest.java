/*
 * Runs the Wall screen end to end against stub servers. Two servers are saved into the database
 * before launch. The test then polls the grid adapter's filtered channel list until channels from
 * both servers appear, and waits for one channel's thumbnail file in the cache. Next it narrows
 * the list with the toolbar search and with the fast-filter spinner, and clicks the first grid
 * cell to reach the video pager. The helpers grid and shown look up the current screen's GridView
 * on every call, so they follow screen changes.
 */
package dssl.client.servers;

import android.widget.GridView;
import android.widget.Spinner;

import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.restful.ChannelId;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.widgets.WallGridAdapter;
import stubs.servers.Stubs;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The Wall shows the channels of two saved servers with thumbnails; search and the fast filter narrow it; a tap opens the video pager. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {
    @Test
    public void wallSearchFilterAndTap() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // Ids 1 and 2 point at the SDK ports of the "Office" and "Warehouse" stubs, and they
            // are saved before launch so the app finds them on its first start.
            ServerSteps.saved(1, stubs.server("Office").sdkPort(), "Admin", "12345");
            ServerSteps.saved(2, stubs.server("Warehouse").sdkPort(), "Admin", "store");
            Start.launch(null);
            // c1Entr01 and w1Dock01 come from different servers, so both connections must be up
            // before the test moves on.
            assertTrue(ServerSteps.until(() -> shown().contains("c1Entr01") && shown().contains("w1Dock01"), 60_000));
            // shown() is built from getFilteredChannelIds() in the same order, so an index in one
            // list is the same index in the other.
            ChannelId entrance = grid().getFilteredChannelIds().get(shown().indexOf("c1Entr01"));
            java.io.File cache = new java.io.File(MainActivity.context.getCacheDir(), "thumbnails");
            // The failure message lists what the thumbnails folder holds, to show which files were
            // written instead.
            assertTrue(entrance.getId() + " " + java.util.Arrays.toString(cache.list()), ServerSteps.until(() -> MainActivity.settings.existsThumbnail(entrance, cache), 60_000));

            android.view.MenuItem searchItem = ((MainActivity) MainActivity.context).mToolbar.getMenu().findItem(R.id.action_channels_search);
            searchItem.expandActionView();
            SearchView search = (SearchView) searchItem.getActionView();
            // setIconified(false) opens the field, and setQuery with submit false filters as
            // typing would, leaving only w1Dock01 for "Dock".
            search.setIconified(false);
            search.setQuery("Dock", false);
            assertTrue(shown().toString(), ServerSteps.until(() -> shown().equals(List.of("w1Dock01")), 30_000));
            // Clearing the query and collapsing must bring the list back; more than one channel
            // shows the filter is gone.
            search.setQuery("", false);
            searchItem.collapseActionView();
            assertTrue(ServerSteps.until(() -> shown().size() > 1, 30_000));

            Spinner filter = (Spinner) ((MainActivity) MainActivity.context).mToolbar.getMenu().findItem(R.id.fast_filter).getActionView();
            // The entry is matched by its localized cloud title rather than by position; neither
            // saved server is a cloud one, so the list must empty.
            for (int i = 0; i < filter.getCount(); i++)
                if (filter.getItemAtPosition(i).equals(MainActivity.context.getString(R.string.title_section_cloud))) filter.setSelection(i);
            assertTrue(shown().toString(), ServerSteps.until(() -> shown().isEmpty(), 30_000));
            // Position 0 is selected next, and w1Dock01 must come back.
            filter.setSelection(0);
            assertTrue(ServerSteps.until(() -> shown().contains("w1Dock01"), 30_000));

            GridView view = MainActivity.current_screen.getView().findViewById(R.id.WallGridView);
            // Cells are created only on layout, so the test waits for a child before clicking.
            assertTrue(ServerSteps.until(() -> view.getChildCount() > 0, 30_000));
            view.getChildAt(0).performClick();
            Start.idle(1000);
            assertTrue(MainActivity.current_screen instanceof ScreenVideoPager);
        } finally {
            stubs.stop();
        }
    }

    /**
     * Needs current_screen to hold a WallGridView whose adapter is a WallGridAdapter, or the cast
     * fails.
     */
    static WallGridAdapter grid() {
        return (WallGridAdapter) ((GridView) MainActivity.current_screen.getView().findViewById(R.id.WallGridView)).getAdapter();
    }

    static List<String> shown() {
        List<String> ids = new ArrayList<>();
        for (ChannelId id : grid().getFilteredChannelIds()) ids.add(id.channel);
        return ids;
    }
}
