package stubs.servers;

import java.util.Map;

/** Test helper: a health event that a camera reports to the cloud stand-in. */
public final class CloudHistory {
    public static void record(Stubs s, String device, String type, String value, int red) {
        synchronized (s.cloud) {
            for (Map<String, Object> d : s.cloud.devices) if (d.get("device_guid").equals(device)) s.cloud.record(d, type, value, red, 0);
        }
    }
}
