/*
 * Exercises the Room DAOs for servers and channels on an in-memory database, checking what each
 * query returns after inserts, updates and deletes. Each test gets its own database, and queries
 * run on the test thread so that the Rx results can be read with blocking calls. The helpers build
 * entities that differ only by id, guid, type, enabled flag and origin, and the channel results
 * are compared as sorted "guid@server" strings.
 */
package dssl.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.Room;

import dssl.client.db.dao.ChannelsDao;
import dssl.client.db.dao.ServersDao;
import dssl.client.db.data.ServerStatistics;
import dssl.client.db.entity.ChannelModel;
import dssl.client.db.entity.ServerEntity;
import dssl.client.db.entity.TemplateChannelsModel;
import dssl.client.db.entity.TemplateModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoTest {
    /**
     * JUnit creates a new instance for each test, so every test starts from an empty database;
     * allowMainThreadQueries lets blockingGet run on the test thread.
     */
    private final MainDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MainDatabase.class)
            .allowMainThreadQueries().build();

    @After
    public void close() {
        db.close();
    }

    private static ServerEntity server(int id, String guid, String type, boolean enabled, Integer sdkPort) {
        return new ServerEntity(id, guid, type, "name" + id, "", "10.0.0." + id, sdkPort, null, "SDK", "pw",
                null, null, true, false, enabled, enabled, new ServerStatistics(id * 100L, 0.5));
    }

    private static ChannelModel channel(String guid, String serverGuid, int origin) {
        return new ChannelModel(guid, "ch " + guid, origin, true, false, "h264", "", "", serverGuid, "",
                "auto", 1.5f, false, false, false, 0);
    }

    /**
     * Sorting makes the comparisons independent of the order each query returns rows in.
     */
    private static List<String> guids(List<ChannelModel> channels) {
        List<String> result = new ArrayList<>();
        for (ChannelModel c : channels) result.add(c.getGuid() + "@" + c.getServerGuid());
        result.sort(null);
        return result;
    }

    @Test
    public void serversAreStoredReadAndUpdatedByTheirQueries() {
        ServersDao servers = db.getServersDao();
        servers.insert(server(1, "g1", "registrator", true, 8080), server(2, "g2", "cloud_trassir", false, null));
        ServerEntity first = servers.getServer(1).blockingGet();
        assertEquals("10.0.0.1", first.getAddress());
        assertEquals(Integer.valueOf(8080), first.getSdkPort());
        assertEquals(new ServerStatistics(100L, 0.5), first.getServerStatistics());
        // The local server is found by address and SDK port, which only server 1 has.
        assertEquals(1, servers.getLocalServer("10.0.0.1", 8080).blockingGet().getId());
        // Only server 1, the one built with enabled true, counts as added, and removeFromAdded
        // below clears it.
        assertEquals(1, servers.getAddedServers().blockingGet().size());
        servers.updateServerGuid(1, "g9");
        // After the guid change, the server is found by its new guid together with its type.
        assertEquals(1, servers.getServer("g9", "registrator").blockingGet().getId());
        servers.removeFromAdded(1);
        assertTrue(servers.getAddedServers().blockingGet().isEmpty());
        servers.updateFingerprint("AB CD", "g2");
        assertEquals("AB CD", servers.getFingerprintUpdates("g2").blockingFirst());
        // Server 2's statistics come from the helper as 200 and 0.5, and its fingerprint update is
        // read from the same server guid.
        assertEquals(new ServerStatistics(200L, 0.5), servers.getServerStatisticsUpdates("g2").blockingFirst());
        servers.deleteServer(2);
        // getServer returns a Maybe, so a deleted id gives an empty result rather than an error.
        assertTrue(servers.getServer(2).isEmpty().blockingGet());
    }

    @Test
    public void channelsFollowTheirServersTemplatesAndOrigins() {
        db.getServersDao().insert(server(1, "on", "registrator", true, 1), server(2, "off", "registrator", false, 2));
        ChannelsDao channels = db.getChannelsDao();
        // Channels 1 and 2 belong to the enabled server "on", 3 belongs to the disabled "off", and
        // c is a cloud camera channel with origin 2 whose server guid has no server row.
        channels.insert(channel("1", "on", 0), channel("2", "on", 0), channel("3", "off", 0), channel("c", "cam", 2));
        assertEquals(List.of("1@on", "2@on", "3@off", "c@cam"), guids(channels.getAll().blockingGet()));

        // Saving the cloud camera list replaces c with d, so c is missing from every later result.
        channels.saveCloudCameraChannels(List.of(channel("d", "cam", 2)));
        assertEquals(List.of("d@cam"), guids(channels.getCloudCameraChannels().blockingGet()));
        // Channel 3 is left out because its server is disabled; cloud camera channels are only
        // added by the combined query below.
        assertEquals(List.of("1@on", "2@on"), guids(channels.getEnabledServersChannels().blockingGet()));
        assertEquals(List.of("1@on", "2@on", "d@cam"), guids(channels.getEnabledServersAndCloudCameraChannels().blockingGet()));

        db.getTemplateDao().insert(new TemplateModel(1, "t", "2x2"));
        // The template references channel 1 of server "on" through an "1@LSID-on" id, which is
        // what makes the used count 1.
        db.getTemplateChannelsDao().insert(new TemplateChannelsModel(1, "1@LSID-on", "0"));
        assertEquals(1, channels.getUsedChannelCount("on"));
        // Only channels of "on" are pruned: 2 goes because no template uses it, while 3 and d
        // stay.
        channels.preserveTemplateChannels("on");
        List<ChannelModel> kept = channels.getAll().blockingGet();
        assertEquals(List.of("1@on", "3@off", "d@cam"), guids(kept));
        // deleteLostForServerId takes channel 1, and remove takes channel 3, leaving only the
        // cloud camera channel.
        channels.deleteLostForServerId("on");
        channels.remove("off", "3", "x");
        assertEquals(List.of("d@cam"), guids(channels.getAll().blockingGet()));
    }
}
