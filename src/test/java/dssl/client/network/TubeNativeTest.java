package dssl.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import javax.tools.ToolProvider;
import org.junit.Test;

/**
 * The tube stand-in (stubs/native/tube.c) relays an acceptor to the address it is handed. While
 * Tube.java does not compile yet, a copy of libtube is bound here to a small class of Tube's name
 * (its natives and the callbacks used), compiled at run time into a class loader of its own.
 */
public class TubeNativeTest {
    private static final String TUBE = """
        package dssl.client.network;
        import java.util.concurrent.*;
        public class Tube implements java.util.function.Function<String, String> {
            static { System.load(System.getProperty("tube.copy")); }
            private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
            private void onTubeAvailable() { events.add("available"); }
            private void onConnectedFromRelay(int id, int sdk, int video) { events.add("relay " + sdk); }
            private void onDisconnect(int id, String message) { events.add("error " + message); }
            private void onStopped(int id) { events.add("stopped " + id); }
            public String apply(String hub) {
                if (hub == null) {
                    disconnect(1);
                } else {
                    start(null, "{}");
                    Thread t = new Thread(this::loop);
                    t.setDaemon(true);
                    t.start();
                    connect(makeConnectionIndex(), "", "", "service", hub, "", null);
                }
                try {
                    for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; )
                        if (!e.equals("available") && (hub != null || !e.startsWith("relay"))) return e;
                } catch (InterruptedException e) {
                }
                return "none";
            }
            private native void start(Object connectivityMgr, String tubeconfig);
            private native void loop();
            private native int makeConnectionIndex();
            private native void disconnect(int acceptorId);
            private native void connect(int acceptorId, String node, String sid, String service, String hub, String account, String trailsConfig);
        }
        """;

    @SuppressWarnings("unchecked")
    @Test
    public void relayForwardsBytesToTheHubAddress() throws Exception {
        Path dir = Files.createTempDirectory("tube");
        Path source = Files.createDirectories(dir.resolve("dssl/client/network")).resolve("Tube.java");
        Files.writeString(source, TUBE);
        // A library binds to one class loader per JVM: this one gets a copy, the app's Tube the original.
        Path copy = Files.copy(Path.of(System.getProperty("java.library.path"), "libtube.so"), dir.resolve("libtube.so"));
        System.setProperty("tube.copy", copy.toString());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null)) {
            Function<String, String> tube = (Function<String, String>) loader.loadClass("dssl.client.network.Tube").getConstructor().newInstance();
            String relay = tube.apply("127.0.0.1:" + device.getLocalPort());
            assertTrue(relay, relay.startsWith("relay "));
            device.accept().close(); // the relay's check that the device answers
            try (Socket app = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(relay.substring(6)));
                 Socket server = device.accept()) {
                OutputStream out = app.getOutputStream();
                out.write("GET /version".getBytes());
                byte[] got = new byte[12];
                InputStream in = server.getInputStream();
                for (int n = 0; n < got.length; ) n += in.read(got, n, got.length - n);
                assertEquals("GET /version", new String(got));
                server.getOutputStream().write('1');
                assertEquals('1', app.getInputStream().read());
            }
            assertEquals("stopped 1", tube.apply(null));
        }
    }
}
