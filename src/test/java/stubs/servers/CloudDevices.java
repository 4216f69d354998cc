package stubs.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helper: adds a device to the cloud stand-in's account, as if added from elsewhere. */
public final class CloudDevices {
    private CloudDevices() { }

    /** A device of owner@example.test on the given stand-in server; a tariff id above 0 gives it a service. */
    public static void add(Stubs stubs, String guid, String type, String server, String channel, long tariff) {
        Map<String, Object> d = Json.map("owner", "owner@example.test", "device_guid", guid, "device_id", 500 + stubs.cloud.devices.size(),
                "device_name", guid, "device_type", type, "server", server, "channel", channel);
        List<Object> services = new ArrayList<>();
        if (tariff > 0) services.add(CloudService.service(CloudService.resource(d), stubs.cloud.tariff(tariff)));
        d.put("services", services);
        synchronized (stubs.cloud) {
            stubs.cloud.devices.add(d);
        }
    }
}
