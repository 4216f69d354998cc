/*
 * Every request on the SDK and tube ports enters api, which answers login and version without a
 * session and otherwise needs a sid that session finds, after dropping sessions idle over thirty
 * minutes. get_video issues a Token bound to its session; each token lookup first drops tokens
 * idle over a minute or whose session is gone, so dropSessions voids every token at the next
 * lookup. The video port treats its path as a token and streams through pump while that token is
 * still held. Archive tokens hold a position that position advances from wallStart at speed, and
 * archiveCommand moves it under the token's lock.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Stand-in for a video server ("registrator"; no real one on this machine). It serves the SDK's
 * HTTPS JSON API on its SDK port (the same API over plain HTTP on a second port, which is what a
 * cloud tube connection reaches), and a video port with JPEG frames, MJPEG archive streams, an
 * AAC tone, and RTSP (see {@link Rtsp}). Users, channels, PTZ, GPIO and recorded archive
 * intervals come from one entry of stubs/servers/servers.json; sessions, tokens, PTZ positions,
 * presets, GPIO states, archive playback and microphones are kept in memory. Replies carry the
 * fields the app reads (restful/Server.java, restful/Channel.java, video/*,
 * archive/ArchiveControl.java): success 1, or success 0 with the error_code texts the app
 * recognises.
 */
public class VideoServer {
    static final int VIEW = 1, ARCHIVE = 2, MODIFY = 4, SETUP = 8, EXPORT = 256, PTZ = 512;
    static final long TOKEN_IDLE_MS = 60_000, SESSION_IDLE_MS = 30 * 60_000;
    static final int PLAY = 2, SEEK = 4, STOP = 8;

    final Map<String, Object> conf;
    public final String name, guid;
    final List<Map<String, Object>> channels = new java.util.concurrent.CopyOnWriteArrayList<>();
    final List<VideoServer> remotes = new ArrayList<>();
    /** Checks a cloud login (user, cloud session id); set by whoever also runs the cloud. */
    volatile BiPredicate<String, String> cloudLogin = (u, s) -> false;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Map<String, double[]> ptz = new ConcurrentHashMap<>();            // channel -> pan, tilt, zoom, focus, iris
    final Map<String, Map<Integer, double[]>> presets = new ConcurrentHashMap<>();
    final Map<String, String> gpio = new ConcurrentHashMap<>();             // gpio guid -> high/low
    final Map<String, Session> microphones = new ConcurrentHashMap<>();     // channel -> holder
    final long started = Http.now();
    HttpServer sdk, tube, video;
    Rtsp rtsp;

    static final class Session {
        final String sid = UUID.randomUUID().toString().replace("-", "");
        final Map<String, Object> user;
        volatile long used = Http.now();
        long micBytes;
        Session(Map<String, Object> user) { this.user = user; }
    }

    static final class Token {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Map<String, Object> channel;
        final String stream, container;
        final boolean archive;
        final Session session;
        final int quality;
        volatile long used = Http.now();
        // archive playback: position at wallStart, moving at speed while state is PLAY
        int state = STOP;
        double speed = 1;
        long pos, wallStart, seekUntil;
        String sentDay = "";

        Token(Map<String, Object> channel, String stream, String container, boolean archive, Session session, int quality) {
            this.channel = channel; this.stream = stream; this.container = container;
            this.archive = archive; this.session = session; this.quality = quality;
        }
    }

    public VideoServer(Map<String, Object> conf) {
        this.conf = conf;
        name = Json.str(conf.get("name"), "Server");
        guid = Json.str(conf.get("guid"), UUID.randomUUID().toString());
        for (Object c : Json.arr(conf.get("channels"))) {
            Map<String, Object> ch = Json.obj(c);
            channels.add(ch);
            for (Object g : Json.arr(ch.get("gpio"))) gpio.put(Json.str(Json.obj(g).get("guid"), ""), Json.str(Json.obj(g).get("state"), "low"));
        }
    }

    /** Starts serving; started again after {@link #stop()}, it comes back on the same ports with its state kept. */
    public void start() throws Exception {
        sdk = Http.server(true, sdk == null ? 0 : sdkPort(), this::api);
        tube = Http.server(false, tube == null ? 0 : tubePort(), this::api);
        video = Http.server(false, 0, this::videoPort);
        rtsp = new Rtsp(this, rtsp == null ? 0 : videoPort());
    }

    public void stop() { Http.stop(sdk); Http.stop(tube); Http.stop(video); if (rtsp != null) rtsp.stop(); }

    public int sdkPort() { return sdk.getAddress().getPort(); }

    public int tubePort() { return tube.getAddress().getPort(); }

    /** The video port: HTTP (JPEG, MJPEG, AAC) and RTSP on one port. */
    public int videoPort() { return rtsp.port(); }

    /** What happens on a real server while the app watches it: a camera goes off or on line, one is added, sessions drop. */
    public void setChannelOnline(String guid, boolean online) { channel(guid).put("offline", !online); }

    public void addChannel(String guid, String name) { channels.add(Json.map("guid", guid, "name", name, "sub", true)); }

    public void dropSessions() { sessions.clear(); }

    // ---------------------------------------------------------------- SDK API

    void api(Http.Req r) throws Exception {
        String path = r.path;
        if (path.equals("/login")) { login(r); return; }
        if (path.equals("/version")) {
            Http.json(r, Json.map("product_name", conf.getOrDefault("product", "Trassir"), "major_version", conf.getOrDefault("major", 4),
                    "minor_version", conf.getOrDefault("minor", 0), "sdk_version", conf.getOrDefault("sdk", 0),
                    "servicepack_level", Json.str(conf.get("servicepack"), ""), "grabberpack_level", Json.str(conf.get("grabberpack"), "")));
            return;
        }
        Session s = session(r);
        if (s == null) { error(r, "no session"); return; }
        if (path.equals("/settings/")) Http.json(r, Json.map("name", guid, "values", List.of("name"), "subdirs", List.of("channels", "webserver")));
        else if (path.equals("/settings/name")) Http.json(r, Json.map("name", "name", "value", name));
        else if (path.equals("/settings/webserver/videoserver_port")) Http.json(r, Json.map("name", "videoserver_port", "value", videoPort()));
        else if (path.startsWith("/settings/channels/")) channelSetting(r, s, path.substring("/settings/channels/".length()));
        else if (path.equals("/channels") || path.equals("/objects/")) Http.json(r, channelList(s));
        else if (path.equals("/health")) health(r, s);
        else if (path.equals("/thumbnail")) picture(r, s, null, 160, 90);
        else if (path.startsWith("/screenshot/")) picture(r, s, path.substring("/screenshot/".length()), 1280, 720);
        else if (path.equals("/get_video")) getVideo(r, s);
        else if (path.startsWith("/media/")) {
            Token t = token(path.substring("/media/".length()));
            if (t == null) error(r, "no such token"); else Http.json(r, Json.map("success", 1));
        } else if (path.equals("/ptz")) ptz(r, s);
        else if (path.equals("/gpio")) gpio(r, s);
        else if (path.equals("/archive_command")) archiveCommand(r);
        else if (path.equals("/archive_status")) archiveStatus(r, s);
        else if (path.equals("/archive_events")) archiveEvents(r);
        else if (path.equals("/microphone")) microphone(r, s);
        else Http.send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static void error(Http.Req r, String code) throws IOException { Http.json(r, Json.map("success", 0, "error_code", code)); }

    void login(Http.Req r) throws IOException {
        String user = r.get("username", "");
        Map<String, Object> found = authenticate(user, r.get("password", ""));
        if (found == null) { error(r, "invalid username or password"); return; }
        Session s = new Session(found);
        sessions.put(s.sid, s);
        Map<String, Object> reply = Json.map("success", 1, "sid", s.sid);
        if (found.containsKey("cloud")) reply.put("offline_password", offlinePassword(user));
        Http.json(r, reply);
    }

    /** The user entry for a name and password (or a cloud login: "CLOUDPLAINSID sid", or the offline password), else null. */
    Map<String, Object> authenticate(String user, String password) {
        Map<String, Object> found = null;
        if (password.startsWith("CLOUDPLAINSID ")) {
            String[] lines = password.split("\n");
            String sid = lines[0].substring("CLOUDPLAINSID ".length()).trim();
            String offline = lines.length > 1 && lines[1].startsWith("OFFLINE ") ? lines[1].substring(8) : null;
            if ((!sid.isEmpty() && cloudLogin.test(user, sid)) || offlinePassword(user).equals(offline))
                found = Json.map("name", user, "admin", true, "cloud", true);
        } else {
            for (Object u : Json.arr(conf.get("users"))) {
                Map<String, Object> m = Json.obj(u);
                if (user.equals(m.get("name")) && password.equals(m.get("password"))) found = m;
            }
        }
        return found;
    }

    /** A password a cloud user may log in with while the cloud is away, derived from server and user. */
    String offlinePassword(String user) { return Integer.toHexString((guid + "/" + user).hashCode()); }

    Session session(Http.Req r) {
        long now = Http.now();
        sessions.values().removeIf(x -> now - x.used > SESSION_IDLE_MS);
        Session s = sessions.get(r.get("sid", ""));
        if (s != null) s.used = now;
        return s;
    }

    int rights(Session s) {
        Map<String, Object> u = s.user;
        return (int) Json.num(u.get("rights"), Json.bool(u.get("admin"), false) ? VIEW | ARCHIVE | MODIFY | SETUP | EXPORT | PTZ : VIEW | ARCHIVE);
    }

    boolean sees(Session s, Map<String, Object> ch) {
        List<Object> allowed = Json.arr(s.user.get("channels"));
        return Json.bool(s.user.get("admin"), false) || allowed.contains(ch.get("guid"));
    }

    Map<String, Object> channel(String guid) {
        for (Map<String, Object> c : channels) if (c.get("guid").equals(guid)) return c;
        return null;
    }

    /** The channel a request names with channel= (and server= for a remote one) that the session may see. */
    Map<String, Object> requested(Http.Req r, Session s, String id) throws IOException {
        String server = r.get("server", guid);
        VideoServer owner = this;
        for (VideoServer v : remotes) if (v.guid.equals(server)) owner = v;
        Map<String, Object> ch = owner.channel(id != null ? id : r.get("channel", ""));
        if (ch == null) { error(r, "channel not found"); return null; }
        if (owner == this && !sees(s, ch)) { error(r, "access denied"); return null; }
        return ch;
    }

    Map<String, Object> channelJson(Session s, Map<String, Object> c, VideoServer remote) {
        boolean on = Json.bool(c.get("enabled"), true);
        Map<String, Object> m = Json.map("guid", c.get("guid"), "name", c.get("name"), "rights", String.valueOf(rights(s)),
                "have_mainstream", on ? "1" : "0", "have_substream", on && Json.bool(c.get("sub"), false) ? "1" : "0",
                "have_ptz", Json.bool(c.get("ptz"), false) ? "1" : "0", "have_voice_comm", Json.bool(c.get("voice"), false) ? "1" : "0",
                "codec", Json.str(c.get("codec"), "MJPEG"), "have_hardware_archive", c.containsKey("archive") ? "1" : "0",
                "have_rtsp_archive_support", "0");
        for (String k : new String[]{"aspect_ratio:aspect", "flip:flip", "rotate:rotate"}) {
            String[] kk = k.split(":");
            if (c.containsKey(kk[1])) m.put(kk[0], c.get(kk[1]));
        }
        if (remote != null) { m.put("server_name", remote.name); m.put("server_guid", remote.guid); }
        return m;
    }

    Map<String, Object> channelList(Session s) {
        List<Object> list = new ArrayList<>(), remote = new ArrayList<>(), zombies = new ArrayList<>();
        for (Map<String, Object> c : channels) if (sees(s, c)) list.add(channelJson(s, c, null));
        if (Json.bool(s.user.get("admin"), false)) {
            for (VideoServer v : remotes) for (Map<String, Object> c : v.channels) remote.add(channelJson(s, c, v));
            for (Object z : Json.arr(conf.get("lost"))) zombies.add(Json.map("guid", Json.obj(z).get("guid"), "name", Json.obj(z).get("name"), "rights", "3"));
        }
        return Json.map("channels", list, "remote_channels", remote, "zombies", zombies);
    }

    void channelSetting(Http.Req r, Session s, String rest) throws IOException {
        String[] parts = rest.split("/");
        Map<String, Object> ch = parts.length == 2 ? requested(r, s, parts[0]) : null;
        if (parts.length != 2) { error(r, "no such setting"); return; }
        if (ch == null) return;
        String key = parts[1].equals("aspect_ratio") ? "aspect" : parts[1];
        if (!key.equals("flip") && !key.equals("rotate") && !key.equals("aspect")) { error(r, "no such setting"); return; }
        Http.json(r, Json.map("name", parts[1], "value", Json.str(ch.get(key), "")));
    }

    void health(Http.Req r, Session s) throws IOException {
        if (!Json.bool(s.user.get("admin"), false)) { error(r, "access denied"); return; }
        int enabled = 0, online = 0;
        long mainDays = 0;
        for (Map<String, Object> c : channels) {
            if (!Json.bool(c.get("enabled"), true)) continue;
            enabled++;
            if (!Json.bool(c.get("offline"), false)) online++;
            mainDays = Math.max(mainDays, Json.num(Json.obj(c.get("archive")).get("days"), 0));
        }
        long cpu = Json.num(conf.get("cpu"), 5); // the server's own load, not this busy build machine's
        Http.json(r, Json.map("cpu", cpu, "uptime", (Http.now() - started) / 1000, "disks", 1, "database", 1,
                "network", 1, "scripts", 1, "cameras_enabled", enabled, "cameras_online", online,
                "disks_stat_main_days", mainDays, "disks_stat_priv_days", 0, "disks_stat_subs_days", mainDays));
    }

    void picture(Http.Req r, Session s, String id, int w, int h) throws IOException {
        Map<String, Object> ch = requested(r, s, id);
        if (ch == null) return;
        long at = Http.now();
        Token t = r.get("token") != null ? token(r.get("token")) : null;
        if (t != null && t.archive) at = position(t);
        else if (r.get("timestamp") != null) at = parseTime(r.get("timestamp"), at);
        if (!Json.bool(ch.get("enabled"), true) || Json.bool(ch.get("offline"), false)) { error(r, "channel is not available"); return; }
        Http.send(r.ex, 200, "image/jpeg", frame(ch, at, w, h, 85));
    }

    byte[] frame(Map<String, Object> ch, long at, int w, int h, int quality) {
        return Media.jpeg(Json.str(ch.get("guid"), ""), name + " / " + ch.get("name"), at, w, h, quality, ptz.get(Json.str(ch.get("guid"), "")));
    }

    void getVideo(Http.Req r, Session s) throws IOException {
        Map<String, Object> ch = requested(r, s, null);
        if (ch == null) return;
        String stream = r.get("stream", "main"), container = r.get("container", "jpeg");
        boolean archive = r.get("arch_time_start") != null || container.equals("mjpeg") || r.get("hw") != null;
        if (!Json.bool(ch.get("enabled"), true)) { error(r, "channel is disabled"); return; }
        if (stream.equals("sub") && !Json.bool(ch.get("sub"), false)) { error(r, "stream is not available"); return; }
        if (!container.equals("jpeg") && !container.equals("mjpeg") && !container.equals("rtsp")) { error(r, "unsupported container"); return; }
        if (archive && ((rights(s) & ARCHIVE) == 0 || !ch.containsKey("archive"))) { error(r, archive && !ch.containsKey("archive") ? "no archive" : "access denied"); return; }
        if (!archive && Json.bool(ch.get("offline"), false)) { error(r, "channel is offline"); return; }
        Token t = new Token(ch, stream, container, archive, s, (int) Json.num(r.get("quality"), 80));
        if (archive) {
            long last = prevRecorded(ch, Http.now() - 10 * 60_000); // without a start time, ten minutes before the end
            t.pos = r.get("arch_time_start") != null ? parseTime(r.get("arch_time_start"), last) : last;
            t.wallStart = Http.now();
        }
        tokens.put(t.id, t);
        Http.json(r, Json.map("success", 1, "token", t.id));
    }

    Token token(String id) {
        long now = Http.now();
        tokens.values().removeIf(x -> now - x.used > TOKEN_IDLE_MS || !sessions.containsValue(x.session));
        Token t = tokens.get(id);
        if (t != null) t.used = now;
        return t;
    }

    void ptz(Http.Req r, Session s) throws IOException {
        Map<String, Object> ch = requested(r, s, null);
        if (ch == null) return;
        if (!Json.bool(ch.get("ptz"), false)) { error(r, "channel has no ptz"); return; }
        if ((rights(s) & PTZ) == 0) { error(r, "access denied"); return; }
        String id = Json.str(ch.get("guid"), "");
        double[] p = ptz.computeIfAbsent(id, k -> new double[5]);
        String c = r.get("command", "");
        double step = Json.num(r.get("speed"), 0) / 100.0;
        synchronized (p) {
            switch (c) {
                case "open": case "close": case "stop": break;
                case "turn":
                    p[0] = clamp(p[0] + Json.num(r.get("speed_x"), 0) / 100.0 * 0.1);
                    p[1] = clamp(p[1] + Json.num(r.get("speed_y"), 0) / 100.0 * 0.1);
                    break;
                case "zoom": p[2] = Math.max(0, clamp(p[2] + step * 0.1)); break;
                case "focus": p[3] = clamp(p[3] + step * 0.1); break;
                case "iris": p[4] = clamp(p[4] + step * 0.1); break;
                case "preset_save":
                    presets.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put((int) Json.num(r.get("preset"), 0), p.clone());
                    break;
                case "preset_goto":
                    double[] q = presets.getOrDefault(id, Collections.emptyMap()).get((int) Json.num(r.get("preset"), 0));
                    if (q == null) { error(r, "no such preset"); return; }
                    System.arraycopy(q, 0, p, 0, p.length);
                    break;
                default: error(r, "unknown command"); return;
            }
        }
        Http.json(r, Json.map("success", 1));
    }

    static double clamp(double v) { return Math.max(-1, Math.min(1, v)); }

    void gpio(Http.Req r, Session s) throws IOException {
        Map<String, Object> ch = requested(r, s, null);
        if (ch == null) return;
        String c = r.get("command");
        if (c != null) {
            if ((rights(s) & MODIFY) == 0) { error(r, "access denied"); return; }
            String g = r.get("gpio", "");
            boolean output = false;
            for (Object o : Json.arr(ch.get("gpio"))) output |= g.equals(Json.obj(o).get("guid")) && !Json.bool(Json.obj(o).get("input"), false);
            if (!output || !(c.equals("set_output_high") || c.equals("set_output_low"))) { error(r, "no such gpio output"); return; }
            gpio.put(g, c.equals("set_output_high") ? "high" : "low");
            Http.json(r, Json.map("success", 1));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Object o : Json.arr(ch.get("gpio"))) {
            Map<String, Object> g = Json.obj(o);
            list.add(Json.map("guid", g.get("guid"), "name", g.get("name"), "class", Json.bool(g.get("input"), false) ? "GPIO Input" : "GPIO Output",
                    "enable", 1, "state", gpio.get(Json.str(g.get("guid"), ""))));
        }
        Http.json(r, list);
    }

    void microphone(Http.Req r, Session s) throws IOException {
        Map<String, Object> ch = requested(r, s, null);
        if (ch == null) return;
        String id = Json.str(ch.get("guid"), "");
        if (!Json.bool(ch.get("voice"), false) || (rights(s) & MODIFY) == 0) { error(r, "access to channel sound denied"); return; }
        if (r.get("open") != null) {
            Session holder = microphones.putIfAbsent(id, s);
            if (holder != null && holder != s && sessions.containsValue(holder)) { error(r, "channel is currently occupied by another client"); return; }
            microphones.put(id, s);
            s.micBytes = 0;
            int rate = (int) Json.num(r.get("samplerate"), 8000);
            Http.json(r, Json.map("success", 1, "samplerate", rate == 16000 ? 16000 : 8000, "channels", 1));
        } else if (microphones.get(id) != s) {
            error(r, "no_microphone");
        } else if (r.get("close") != null) {
            microphones.remove(id);
            Http.json(r, Json.map("success", 1, "received", s.micBytes));
        } else {
            s.micBytes += r.body.length;
            voiceBytes += r.body.length;
            Http.json(r, Json.map("success", 1));
        }
    }

    /** Voice bytes received from all clients, and whether a channel's microphone is held: what a person at the camera would notice. */
    public volatile long voiceBytes;

    public boolean microphoneOpen(String channel) { return microphones.containsKey(channel); }

    /** A channel's camera position (pan, tilt, zoom, focus, iris), null before any PTZ command; a GPIO's state (high, low). */
    public double[] ptzPosition(String channel) { return ptz.get(channel); }

    public String gpioState(String guid) { return gpio.get(guid); }

    // ---------------------------------------------------------------- archive

    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), DAY = new SimpleDateFormat("yyyy-MM-dd");

    static synchronized String time(long ms) { return TIME.format(ms); }

    static synchronized String day(long ms) { return DAY.format(ms); }

    /** Reads the time forms a client may send: date and time text, or a number of seconds, ms or µs. */
    static long parseTime(String v, long def) {
        if (v == null || v.isEmpty() || v.equals("0")) return def;
        if (v.matches("\\d+")) {
            long n = Long.parseLong(v);
            return n > 100_000_000_000_000L ? n / 1000 : n > 100_000_000_000L ? n : n * 1000;
        }
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd'T'HHmmss", "yyyy-MM-dd"}) {
            try { return new SimpleDateFormat(f).parse(v.replace('+', ' ')).getTime(); } catch (Exception ignored) { }
        }
        return def;
    }

    /** Recorded [begin, end) seconds of the channel's archive on the given day. */
    static List<long[]> intervals(Map<String, Object> ch, LocalDate d) {
        List<long[]> out = new ArrayList<>();
        Map<String, Object> a = Json.obj(ch.get("archive"));
        LocalDate today = LocalDate.now();
        long days = Json.num(a.get("days"), 0);
        if (d.isAfter(today) || !d.isAfter(today.minusDays(days))) return out;
        long nowSec = today.equals(d) ? (Http.now() - midnight(d)) / 1000 : 86400;
        for (Object h : Json.arr(a.getOrDefault("hours", List.of(List.of(0, 24))))) {
            List<Object> hh = Json.arr(h);
            long b = Json.num(hh.get(0), 0) * 3600, e = Math.min(Json.num(hh.get(1), 24) * 3600, nowSec);
            if (b < e) out.add(new long[]{b, e});
        }
        return out;
    }

    static long midnight(LocalDate d) { return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    static LocalDate date(long ms) { return java.time.Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate(); }

    /** The first recorded moment at or after t, or -1. */
    static long nextRecorded(Map<String, Object> ch, long t) {
        for (LocalDate d = date(t); !d.isAfter(LocalDate.now()); d = d.plusDays(1))
            for (long[] i : intervals(ch, d)) {
                long b = midnight(d) + i[0] * 1000, e = midnight(d) + i[1] * 1000;
                if (t < e) return Math.max(t, b);
            }
        return -1;
    }

    /** The last recorded moment before t (the start of the archive when there is none). */
    static long prevRecorded(Map<String, Object> ch, long t) {
        long days = Json.num(Json.obj(ch.get("archive")).get("days"), 0), first = -1;
        for (LocalDate d = date(t); !d.isBefore(LocalDate.now().minusDays(days)); d = d.minusDays(1)) {
            List<long[]> l = intervals(ch, d);
            for (int k = l.size() - 1; k >= 0; k--) {
                long b = midnight(d) + l.get(k)[0] * 1000, e = midnight(d) + l.get(k)[1] * 1000;
                if (b < t) return Math.min(t, e) - 1000;
                first = b;
            }
        }
        return first >= 0 ? first : t;
    }

    static List<Object> calendar(Map<String, Object> ch) {
        List<Object> days = new ArrayList<>();
        long n = Json.num(Json.obj(ch.get("archive")).get("days"), 0);
        for (long k = n - 1; k >= 0; k--) {
            LocalDate d = LocalDate.now().minusDays(k);
            if (!intervals(ch, d).isEmpty()) days.add(d.toString());
        }
        return days;
    }

    /** The playback position now: playing moves on at speed and skips unrecorded time; the end of the archive stops. */
    long position(Token t) {
        synchronized (t) {
            if (t.state != PLAY) return t.pos;
            long now = Http.now();
            long p = t.pos + (long) ((now - t.wallStart) * t.speed);
            long n = t.speed >= 0 ? nextRecorded(t.channel, p) : p;
            if (n < 0 || n >= now) { t.pos = Math.min(p, now - 1000); t.state = STOP; return t.pos; }
            if (n != p) { t.pos = n; t.wallStart = now; return n; }
            return p;
        }
    }

    void archiveCommand(Http.Req r) throws IOException {
        Token t = token(r.get("token", ""));
        if (t == null || !t.archive) { error(r, "no such token"); return; }
        String c = r.get("command", "");
        synchronized (t) {
            long p = position(t), now = Http.now();
            switch (c) {
                case "play":
                    t.pos = parseTime(r.get("start"), p);
                    t.speed = Double.parseDouble(r.get("speed", "1"));
                    t.state = PLAY;
                    break;
                case "stop": t.pos = p; t.state = STOP; break;
                case "seek": t.pos = parseTime(r.get("timestamp"), p); t.seekUntil = now + 700; break;
                case "next": {
                    long n = nextRecorded(t.channel, intervalEnd(t.channel, p));
                    t.pos = n < 0 ? p : n;
                    break;
                }
                case "prev": t.pos = prevRecorded(t.channel, intervalStart(t.channel, p) - 1); break;
                case "frame_next": t.pos = p + 200; t.state = STOP; break;
                case "frame_prev": t.pos = p - 200; t.state = STOP; break;
                default: error(r, "unknown command"); return;
            }
            t.wallStart = now;
        }
        Http.json(r, Json.map("success", 1));
    }

    static long intervalEnd(Map<String, Object> ch, long t) {
        for (long[] i : intervals(ch, date(t))) if (t < midnight(date(t)) + i[1] * 1000) return midnight(date(t)) + i[1] * 1000;
        return t;
    }

    static long intervalStart(Map<String, Object> ch, long t) {
        for (long[] i : intervals(ch, date(t))) if (t >= midnight(date(t)) + i[0] * 1000 && t < midnight(date(t)) + i[1] * 1000) return midnight(date(t)) + i[0] * 1000;
        return t;
    }

    Map<String, Object> status(Token t, String type) {
        long p = position(t);
        int state = Http.now() < t.seekUntil ? SEEK : t.state;
        Map<String, Object> m = Json.map("token", t.id, "state", String.valueOf(state), "time", time(p));
        if (type.equals("calendar")) m.put("calendar", Json.write(calendar(t.channel)));
        if (type.equals("timeline")) {
            List<Object> l = new ArrayList<>();
            for (long[] i : intervals(t.channel, date(p))) l.add(Json.map("begin", String.valueOf(i[0]), "end", String.valueOf(i[1])));
            m.put("day_start", day(p));
            m.put("timeline", l);
        }
        return m;
    }

    void archiveStatus(Http.Req r, Session s) throws IOException {
        List<Object> out = new ArrayList<>();
        String only = r.get("token");
        token("");
        for (Token t : tokens.values())
            if (t.archive && t.session == s && (only == null || only.equals(t.id))) out.add(status(t, r.get("type", "state")));
        Http.json(r, out);
    }

    /** Long poll: waits briefly, then reports state and time, and the day's calendar and recorded-seconds bitmap when the day changed. */
    void archiveEvents(Http.Req r) throws Exception {
        Token t = token(r.get("token", ""));
        if (t == null || !t.archive) { error(r, "no such token"); return; }
        Thread.sleep(500);
        Map<String, Object> m = status(t, "state");
        long p = position(t);
        if (!day(p).equals(t.sentDay)) {
            t.sentDay = day(p);
            m.put("calendar", Json.write(calendar(t.channel)));
            StringBuilder hex = new StringBuilder();
            byte[] bits = new byte[86400 / 8];
            for (long[] i : intervals(t.channel, date(p))) for (long k = i[0]; k < i[1]; k++) bits[(int) (k / 8)] |= (byte) (0x80 >> (k % 8));
            for (byte b : bits) hex.append(String.format("%02x", b));
            m.put("timeline", hex.toString());
        }
        Http.json(r, List.of(m));
    }

    // ---------------------------------------------------------------- video port

    void videoPort(Http.Req r) throws Exception {
        HttpExchange ex = r.ex;
        String path = r.path.substring(1);
        boolean audio = path.startsWith("media/");
        Token t = token(audio ? path.substring(6) : path);
        if (t == null) { Http.send(ex, 404, "text/plain", "no such token".getBytes(StandardCharsets.UTF_8)); return; }
        boolean main = !t.stream.equals("sub");
        int w = main ? 640 : 320, h = main ? 360 : 180;
        if (audio) {
            if (!Json.bool(t.channel.get("voice"), false) && !Json.bool(t.channel.get("audio"), false)) {
                Http.send(ex, 404, "text/plain", "channel has no sound".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long begin = Http.now();
            Http.stream(ex, "audio/aac", os -> pump(t, os, n -> Media.aacToneFrame(n), n -> begin + n * 1000L * Media.AAC_SAMPLES / Media.AAC_RATE));
        } else if (t.container.equals("mjpeg")) {
            Http.stream(ex, "multipart/x-mixed-replace; boundary=frame", os -> pump(t, os, n -> {
                byte[] jpeg = frame(t.channel, position(t), w, h, t.quality);
                byte[] head = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                byte[] part = new byte[head.length + jpeg.length + 2];
                System.arraycopy(head, 0, part, 0, head.length);
                System.arraycopy(jpeg, 0, part, head.length, jpeg.length);
                part[part.length - 2] = '\r';
                part[part.length - 1] = '\n';
                return part;
            }, n -> Http.now() + (t.state == PLAY ? 100 : 500)));
        } else {
            Http.send(ex, 200, "image/jpeg", frame(t.channel, t.archive ? position(t) : Http.now(), w, h, t.quality));
        }
    }

    interface LongFn<T> { T apply(long n); }

    /** Writes piece n, waits until the time given for the next one, until the client leaves or the token goes. */
    void pump(Token t, OutputStream os, LongFn<byte[]> piece, LongFn<Long> nextAt) {
        try {
            for (long n = 0; tokens.containsKey(t.id); n++) {
                os.write(piece.apply(n));
                os.flush();
                t.used = Http.now();
                long wait = nextAt.apply(n + 1) - Http.now();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException done) {
            // the client closed the stream
        }
    }
}
