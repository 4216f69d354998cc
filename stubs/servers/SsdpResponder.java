package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the devices that answer SSDP discovery on a LAN (no such LAN here). It listens on
 * a UDP port of 127.0.0.1 (never the multicast group) and answers each M-SEARCH with one reply
 * per stand-in video server, in the lines services/DiscoveryServers.java parses, and one per
 * camera of the "discovery" part of stubs/servers/servers.json, whose LOCATION is a UPnP device
 * description served over HTTP (services/DiscoveryCameras.java).
 */
public class SsdpResponder {
    /** System property naming where the app's discovery should send M-SEARCH instead of 239.255.255.250:1900. */
    public static final String ADDRESS_PROPERTY = "dssl.ssdp.address";

    final List<VideoServer> servers;
    final List<Object> cameras;
    DatagramSocket socket;
    HttpServer descriptions;
    Thread loop;

    public SsdpResponder(List<VideoServer> servers, Map<String, Object> discovery) {
        this.servers = servers;
        this.cameras = Json.arr(discovery.get("cameras"));
    }

    public void start() throws Exception {
        descriptions = Http.server(false, 0, r -> {
            for (Object o : cameras) {
                Map<String, Object> c = Json.obj(o);
                if (r.path.equals("/upnp/" + c.get("uuid") + ".xml")) {
                    Http.send(r.ex, 200, "text/xml; charset=utf-8", description(c).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            Http.send(r.ex, 404, "text/plain", new byte[0]);
        });
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        loop = new Thread(this::serve, "stub-ssdp");
        loop.setDaemon(true);
        loop.start();
    }

    public void stop() {
        if (socket != null) socket.close();
        Http.stop(descriptions);
    }

    public int port() { return socket.getLocalPort(); }

    /** The value for {@link #ADDRESS_PROPERTY}. */
    public String address() { return "127.0.0.1:" + port(); }

    void serve() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH")) continue;
                for (String reply : replies()) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, in.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                // a bad request is dropped; the responder keeps listening
            }
        }
    }

    List<String> replies() {
        List<String> out = new ArrayList<>();
        for (VideoServer v : servers) {
            if (v.sdk == null) continue;
            out.add("HTTP/1.1 200 OK\r\nST:DSSL:TRASSIR:WEB\r\nUSN:" + v.name.replace(':', ' ') + ":WEB:" + v.guid + "\r\n"
                    + "LOCATION: https://127.0.0.1:" + v.sdkPort() + "/?port_webserver=" + v.sdkPort() + "&port_video=" + v.videoPort() + "\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\nEXT:\r\n\r\n");
        }
        for (Object o : cameras) {
            Map<String, Object> c = Json.obj(o);
            out.add("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: upnp:rootdevice\r\nUSN: uuid:" + c.get("uuid") + "::upnp:rootdevice\r\n"
                    + "LOCATION: http://127.0.0.1:" + descriptions.getAddress().getPort() + "/upnp/" + c.get("uuid") + ".xml\r\n"
                    + "SERVER: Stand-in/1.0 UPnP/1.0\r\nEXT:\r\n\r\n");
        }
        return out;
    }

    static String description(Map<String, Object> c) {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>\n"
                + "<friendlyName>" + c.get("name") + "</friendlyName>\n<manufacturer>" + c.get("vendor") + "</manufacturer>\n"
                + "<modelName>" + c.get("model") + "</modelName>\n<serialNumber>" + c.get("mac") + "</serialNumber>\n"
                + "<macAddress>" + c.get("mac") + "</macAddress>\n<UDN>uuid:" + c.get("uuid") + "</UDN>\n"
                + "</device>\n</root>\n";
    }
}
