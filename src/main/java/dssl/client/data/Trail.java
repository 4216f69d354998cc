package dssl.client.data;

/**
 * One way to reach a cloud server directly, as the cloud lists it in the server's "trails" and
 * the app stores it: {"address": A, "priority": P, "ports": {"sdk": S, "video": V}}.
 */
public class Trail {
    private String address;
    private int priority;
    private Ports ports;

    private static class Ports {
        private Integer sdk;
        private Integer video;
    }

    public boolean hasAddress() {
        return address != null && !address.isEmpty();
    }

    public boolean hasSdkPort() {
        return ports != null && ports.sdk != null;
    }

    public boolean hasVideoPort() {
        return ports != null && ports.video != null;
    }

    public String getAddress() {
        return address;
    }

    public int getPriority() {
        return priority;
    }

    public int getSdkPort() {
        return ports.sdk;
    }

    public int getVideoPort() {
        return ports.video;
    }
}
