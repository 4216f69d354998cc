/*
 * Accepts loopback TCP connections, each on its own daemon thread; one whose first line ends in
 * RTSP/1.0 gets a Session, any other is relayed both ways to the server's HTTP video listener.
 * After PLAY a second thread writes interleaved RTP to the same output stream as the replies, so
 * reply and rtp are synchronized on the Session to keep their bytes apart.
 */
package stubs.servers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in video server (no real one here): its video port. A connection whose first
 * line is an RTSP request is served here (DESCRIBE, SETUP with RTP interleaved on the TCP
 * connection, PLAY, OPTIONS, GET_PARAMETER, TEARDOWN, Basic authentication with the server's
 * users) with an H.264 track of the token's pictures and, for a channel with sound, a PCMU tone
 * track; any other connection is passed through to the server's HTTP video port.
 */
final class Rtsp {
    static final int FPS = 5;
    final VideoServer server;
    final ServerSocket socket;

    Rtsp(VideoServer server, int port) throws IOException {
        this.server = server;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    daemon(() -> connection(c));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-video-port");
        t.setDaemon(true);
        t.start();
    }

    int port() { return socket.getLocalPort(); }

    void stop() {
        try { socket.close(); } catch (IOException ignored) { }
    }

    void connection(Socket c) {
        try (Socket client = c) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            in.mark(4096);
            String first = line(in, false);
            in.reset();
            if (first.endsWith("RTSP/1.0")) { new Session(in, client.getOutputStream()).run(); return; }
            try (Socket http = new Socket(InetAddress.getLoopbackAddress(), server.video.getAddress().getPort())) {
                daemon(() -> pipe(in, http));
                http.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException done) {
            // the client went away
        }
    }

    static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }

    /** One line without its end; at the end of the stream "" (or, when eofFails, an exception). */
    static String line(InputStream in, boolean eofFails) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch = in.read(); ch != '\n'; ch = in.read()) {
            if (ch < 0) { if (eofFails) throw new EOFException(); break; }
            if (ch != '\r') b.append((char) ch);
        }
        return b.toString();
    }

    final class Session {
        final InputStream in;
        final OutputStream out;
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        final Map<Integer, Integer> channels = new LinkedHashMap<>();   // track -> interleaved channel
        VideoServer.Token token;
        volatile boolean playing, closed;

        Session(InputStream in, OutputStream out) { this.in = in; this.out = out; }

        void run() throws IOException {
            try {
                while (true) {
                    String request = line(in, true);
                    if (request.isEmpty()) continue;
                    Map<String, String> h = new LinkedHashMap<>();
                    for (String l = line(in, true); !l.isEmpty(); l = line(in, true)) h.put(l.substring(0, Math.max(0, l.indexOf(':'))).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
                    in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
                    String[] parts = request.split(" ");
                    if (parts.length < 3) return;
                    answer(parts[0], parts[1], h);
                }
            } finally {
                closed = true;
            }
        }

        void answer(String method, String url, Map<String, String> h) throws IOException {
            String cseq = h.getOrDefault("cseq", "0");
            String path = url.replaceFirst("^rtsp://[^/]*", "");
            String[] seg = path.replaceFirst("^/", "").split("/");
            if (method.equals("OPTIONS") || method.equals("GET_PARAMETER")) {
                reply(cseq, 200, "OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n", null);
                return;
            }
            if (!authorized(h.get("authorization"))) {
                reply(cseq, 401, "Unauthorized", "WWW-Authenticate: Basic realm=\"" + server.name + "\"\r\n", null);
                return;
            }
            VideoServer.Token t = server.token(seg[0]);
            if (t == null) { reply(cseq, 404, "Not Found", "", null); return; }
            token = t;
            boolean sound = Json.bool(t.channel.get("voice"), false) || Json.bool(t.channel.get("audio"), false);
            int[] size = size(t);
            switch (method) {
                case "DESCRIBE": {
                    String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + server.name + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=42C028;sprop-parameter-sets="
                            + b64(Media.h264Sps(size[0], size[1])) + "," + b64(Media.h264Pps()) + "\r\na=control:trackID=0\r\n"
                            + (sound ? "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:trackID=1\r\n" : "");
                    reply(cseq, 200, "OK", "Content-Type: application/sdp\r\nContent-Base: rtsp://127.0.0.1:" + port() + "/" + t.id + "/\r\n", sdp);
                    return;
                }
                case "SETUP": {
                    String transport = h.getOrDefault("transport", "");
                    // Only a URL whose second segment is exactly trackID=1 selects audio; any
                    // other SETUP URL, including one naming a track that does not exist, maps to
                    // video.
                    int track = seg.length > 1 && seg[1].equals("trackID=1") ? 1 : 0;
                    if (!transport.contains("interleaved=")) { reply(cseq, 461, "Unsupported Transport", "", null); return; }
                    int ch = Integer.parseInt(transport.replaceFirst(".*interleaved=(\\d+).*", "$1"));
                    channels.put(track, ch);
                    reply(cseq, 200, "OK", "Transport: RTP/AVP/TCP;unicast;interleaved=" + ch + "-" + (ch + 1) + "\r\nSession: " + id + ";timeout=60\r\n", null);
                    return;
                }
                case "PLAY":
                    reply(cseq, 200, "OK", "Session: " + id + ";timeout=60\r\nRange: npt=0.000-\r\n", null);
                    if (!playing) { playing = true; daemon(this::stream); }
                    return;
                case "TEARDOWN":
                    // TEARDOWN only stops the stream thread; the connection and its SETUP channels
                    // stay, and a later PLAY starts streaming again.
                    playing = false;
                    reply(cseq, 200, "OK", "Session: " + id + "\r\n", null);
                    return;
                default:
                    reply(cseq, 405, "Method Not Allowed", "", null);
            }
        }

        boolean authorized(String header) {
            if (header == null || !header.startsWith("Basic ")) return false;
            String up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = up.indexOf(':');
            return colon > 0 && server.authenticate(up.substring(0, colon), up.substring(colon + 1)) != null;
        }

        /**
         * Picture size is fixed by stream name: 320x176 for "sub", 640x352 for any other, whatever
         * the channel.
         */
        int[] size(VideoServer.Token t) { return t.stream.equals("sub") ? new int[]{320, 176} : new int[]{640, 352}; }

        synchronized void reply(String cseq, int code, String text, String headers, String body) throws IOException {
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            out.write(("RTSP/1.0 " + code + " " + text + "\r\nCSeq: " + cseq + "\r\nServer: stand-in\r\n" + headers
                    + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
        }

        /** Sends a picture every 1/FPS s (SPS, PPS and an IDR in FU-A fragments) and 20 ms PCMU packets, until stopped. */
        void stream() {
            long start = Http.now(), frames = 0, audio = 0;
            int[] seq = new int[2];
            try {
                while (playing && !closed && server.tokens.containsKey(token.id)) {
                    long now = Http.now();
                    if (now - start >= frames * 1000 / FPS && channels.containsKey(0)) {
                        int ts = (int) (frames * 90000 / FPS);
                        int[] size = size(token);
                        long at = token.archive ? server.position(token) : now;
                        byte[] idr = Media.h264Idr(Media.picture(Json.str(token.channel.get("guid"), ""), server.name + " / " + token.channel.get("name"),
                                at, size[0], size[1], server.ptz.get(Json.str(token.channel.get("guid"), ""))), (int) frames);
                        // Every picture goes out as an IDR of uncompressed I_PCM macroblocks, with
                        // SPS and PPS repeated before it, so each frame decodes alone and none is
                        // inter-coded.
                        nal(seq, ts, Media.h264Sps(size[0], size[1]), false);
                        nal(seq, ts, Media.h264Pps(), false);
                        nal(seq, ts, idr, true);
                        token.used = now;
                        frames++;
                    }
                    if (now - start >= audio * 20 && channels.containsKey(1)) {
                        rtp(channels.get(1), 0, true, seq, 1, (int) (audio * 160), Media.pcmuTone(audio * 160, 160), 0, 160);
                        audio++;
                    }
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                closed = true;
            }
        }

        void nal(int[] seq, int ts, byte[] nal, boolean last) throws IOException {
            int ch = channels.get(0);
            if (nal.length <= 1400) { rtp(ch, 96, last, seq, 0, ts, nal, 0, nal.length); return; }
            for (int off = 1; off < nal.length; off += 1400) {
                int len = Math.min(1400, nal.length - off);
                boolean end = off + len >= nal.length;
                ByteArrayOutputStream fu = new ByteArrayOutputStream(len + 2);
                fu.write((nal[0] & 0xE0) | 28);
                fu.write((off == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
                fu.write(nal, off, len);
                byte[] p = fu.toByteArray();
                rtp(ch, 96, last && end, seq, 0, ts, p, 0, p.length);
            }
        }

        synchronized void rtp(int ch, int pt, boolean marker, int[] seq, int track, int ts, byte[] data, int off, int len) throws IOException {
            int n = 12 + len, s = seq[track]++;
            byte[] p = new byte[4 + n];
            p[0] = '$'; p[1] = (byte) ch; p[2] = (byte) (n >> 8); p[3] = (byte) n;
            p[4] = (byte) 0x80; p[5] = (byte) ((marker ? 0x80 : 0) | pt); p[6] = (byte) (s >> 8); p[7] = (byte) s;
            // Sequence numbers and timestamps start at 0 and the SSRC is a fixed 0x11 for video
            // and 0x22 for audio, where RFC 3550 asks for random initial values.
            for (int k = 0; k < 4; k++) { p[8 + k] = (byte) (ts >> (24 - 8 * k)); p[12 + k] = (byte) ((track + 1) * 0x11 >> (24 - 8 * k)); }
            System.arraycopy(data, off, p, 16, len);
            out.write(p);
            out.flush();
        }
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
}
