package stubs.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helper: changes made to the cloud stand-in's account from elsewhere (a camera's report, the web). */
public final class CloudChanges {
    private CloudChanges() { }

    /** A health event that the device reports. */
    public static void record(Stubs s, String device, String type, String value, int red) {
        synchronized (s.cloud) {
            for (Map<String, Object> d : s.cloud.devices) if (d.get("device_guid").equals(device)) s.cloud.record(d, type, value, red, 0);
        }
    }

    /** A server's channel recorded in the cloud (merged) with a tariff and a main-stream bitrate. */
    public static void merge(Stubs s, String server, String channel, long tariff, int mainKbit) {
        Map<String, Object> service = CloudService.service(channel, s.cloud.tariff(tariff));
        service.put("main_bitrate_kb", mainKbit);
        synchronized (s.cloud) {
            for (Map<String, Object> d : s.cloud.devices) if (d.get("device_guid").equals(server)) Json.arr(d.get("services")).add(service);
        }
    }

    /** A device of owner@example.test on the given stand-in server; a tariff id above 0 gives it a service. */
    public static void add(Stubs s, String guid, String type, String server, String channel, long tariff) {
        Map<String, Object> d = Json.map("owner", "owner@example.test", "device_guid", guid, "device_id", 500 + s.cloud.devices.size(),
                "device_name", guid, "device_type", type, "server", server, "channel", channel);
        List<Object> services = new ArrayList<>();
        if (tariff > 0) services.add(CloudService.service(CloudService.resource(d), s.cloud.tariff(tariff)));
        d.put("services", services);
        synchronized (s.cloud) {
            s.cloud.devices.add(d);
        }
    }

    /** A new app version out in the store, which the cloud tells older clients of at their login. */
    public static void release(Stubs s, long latest, long minimum, String text) {
        s.cloud.conf.put("client_versions", Json.map("latest", latest, "minimum", minimum, "text", text));
    }
}
