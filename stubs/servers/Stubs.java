package stubs.servers;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts and stops the stand-in servers of this machine (no real ones exist here): one
 * {@link VideoServer} per entry of stubs/servers/servers.json, the {@link CloudService} and the
 * {@link SsdpResponder}, all on free ports of 127.0.0.1; the file's "store" items fill the Play
 * store stand-in's {@link BillingClient#catalogue}. Tests call {@link #start()} and
 * {@link #stop()}; {@code main} starts them, prints the ports and runs until stopped.
 * The app is pointed at them by settings: the cloud address (preference
 * preference_key_cloud_globaldb) is {@link #cloudHost()}, a video server is added with
 * 127.0.0.1 and its {@link VideoServer#sdkPort()}, and discovery reads the system property
 * {@link SsdpResponder#ADDRESS_PROPERTY}, which start sets.
 */
public final class Stubs {
    public static final String DATA_PROPERTY = "stubs.servers.data";

    public final Map<String, VideoServer> servers = new LinkedHashMap<>();
    public final CloudService cloud;
    public final SsdpResponder ssdp;

    private Stubs(Map<String, Object> data) {
        for (Object o : Json.arr(data.get("servers"))) {
            VideoServer v = new VideoServer(Json.obj(o));
            servers.put(v.name, v);
        }
        cloud = new CloudService(Json.obj(data.get("cloud")), servers);
        ssdp = new SsdpResponder(new ArrayList<>(servers.values()), Json.obj(data.get("discovery")));
        for (Object item : Json.arr(data.get("store"))) BillingClient.catalogue.put(Json.str(Json.obj(item).get("productId"), ""), Json.write(item));
        for (VideoServer v : servers.values()) {
            for (Object name : Json.arr(v.conf.get("remote"))) if (servers.containsKey(name.toString())) v.remotes.add(servers.get(name.toString()));
            v.cloudLogin = cloud::validSession;
        }
    }

    /** Starts everything from the data file found by {@link #dataFile()}. */
    public static Stubs start() throws Exception {
        return start(dataFile());
    }

    public static Stubs start(File data) throws Exception {
        Stubs s = new Stubs(Json.obj(Json.parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))));
        try {
            for (VideoServer v : s.servers.values()) v.start();
            s.cloud.start();
            s.ssdp.start();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        System.setProperty(SsdpResponder.ADDRESS_PROPERTY, s.ssdp.address());
        return s;
    }

    public void stop() {
        ssdp.stop();
        cloud.stop();
        for (VideoServer v : servers.values()) v.stop();
        System.clearProperty(SsdpResponder.ADDRESS_PROPERTY);
    }

    /** The value for the app's preference_key_cloud_globaldb. */
    public String cloudHost() { return "127.0.0.1:" + cloud.port(); }

    public VideoServer server(String name) { return servers.get(name); }

    /** The data file: the system property {@link #DATA_PROPERTY}, else stubs/servers/servers.json here or in a parent folder. */
    public static File dataFile() {
        String given = System.getProperty(DATA_PROPERTY);
        if (given != null) return new File(given);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/servers/servers.json");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("stubs/servers/servers.json not found; set -D" + DATA_PROPERTY);
    }

    public List<String> describe() {
        List<String> out = new ArrayList<>();
        for (VideoServer v : servers.values())
            out.add("video server " + v.name + ": https 127.0.0.1:" + v.sdkPort() + ", video 127.0.0.1:" + v.videoPort() + ", tube http 127.0.0.1:" + v.tubePort());
        out.add("cloud: " + cloudHost() + " (preference_key_cloud_globaldb)");
        out.add("ssdp: " + ssdp.address() + " (-D" + SsdpResponder.ADDRESS_PROPERTY + ")");
        return out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty(DATA_PROPERTY, args[0]);
        Stubs s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        s.describe().forEach(System.out::println);
        Thread.currentThread().join();
    }
}
