package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud service (no real one on this machine). A global node answers
 * /home-find with a redirect to the user's region node; each region node holds homes, web
 * sessions, the account's devices (cloud cameras and cloud video servers, backed by the stand-in
 * video servers), services and tariffs, balance, shares, publishing and health history. State is
 * seeded from the "cloud" part of stubs/servers/servers.json and kept in memory. Fields are those
 * restful/Cloud.java, CloudResponseParser.java, CloudCamera.java, models/*,
 * screens/cloudchannel/*, screens/setup/ScreenAddManually.java and billing/* send and read.
 * Purchases are never taken as paid unless a test puts the purchase token in paidTokens.
 */
public class CloudService {
    final Map<String, Object> conf;
    final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();     // lower-case e-mail -> user
    final List<Map<String, Object>> devices = new ArrayList<>();
    final List<Map<String, Object>> shares = new ArrayList<>();                   // owner, guest, device, rights, role_id, role_hash
    final Map<String, CloudSession> sessions = new ConcurrentHashMap<>();
    final Map<String, String> oauthKeys = new ConcurrentHashMap<>(), guestKeys = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> publishing = new ConcurrentHashMap<>();
    final Map<String, List<Map<String, Object>>> history = new ConcurrentHashMap<>();
    final Set<String> usedCodes = new HashSet<>();
    /** Purchase tokens a test declares paid; empty otherwise, so purchases are refused. */
    public final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
    final Map<String, VideoServer> servers;
    final Map<String, HttpServer> nodes = new LinkedHashMap<>();                  // "" is the global node
    String fingerprint = "";
    int roles = 1;

    static final class CloudSession {
        final String sid = UUID.randomUUID().toString().replace("-", "");
        final String user, account;
        CloudSession(String user, String account) { this.user = user; this.account = account; }
    }

    public CloudService(Map<String, Object> conf, Map<String, VideoServer> servers) {
        this.conf = conf;
        this.servers = servers;
        for (Object u : Json.arr(conf.get("users"))) users.put(Json.str(Json.obj(u).get("email"), "").toLowerCase(), new LinkedHashMap<>(Json.obj(u)));
        for (Object d : Json.arr(conf.get("devices"))) {
            Map<String, Object> dev = new LinkedHashMap<>(Json.obj(d));
            dev.put("services", new ArrayList<>());
            Map<String, Object> t = tariff(Json.num(dev.get("tariff"), -1));
            if (t != null) Json.arr(dev.get("services")).add(service(resource(dev), t));
            devices.add(dev);
            for (Object e : Json.arr(dev.get("history"))) {     // [type, value, red, minutes ago]
                List<Object> x = Json.arr(e);
                record(dev, Json.str(x.get(0), ""), Json.str(x.get(1), ""), (int) Json.num(x.get(2), 0), Json.num(x.get(3), 0) * 60_000);
            }
        }
        for (Object s : Json.arr(conf.get("shares"))) {
            Map<String, Object> sh = new LinkedHashMap<>(Json.obj(s));
            sh.put("role_id", roles++);
            sh.put("role_hash", UUID.randomUUID().toString());
            shares.add(sh);
        }
    }

    public void start() throws Exception {
        fingerprint = Http.fingerprint();
        nodes.put("", Http.server(true, 0, r -> handle("", r)));
        for (Object region : Json.arr(conf.get("regions"))) {
            String name = region.toString();
            nodes.put(name, Http.server(true, 0, r -> handle(name, r)));
        }
    }

    public void stop() { nodes.values().forEach(Http::stop); }

    /** The global node's port: the app's cloud address is 127.0.0.1:port. */
    public int port() { return nodes.get("").getAddress().getPort(); }

    String host(String region) {
        HttpServer s = nodes.getOrDefault(region, nodes.get(""));
        return "127.0.0.1:" + s.getAddress().getPort();
    }

    /** True when sid is a live web session of the user (the check a video server makes for a cloud login). */
    public boolean validSession(String user, String sid) {
        CloudSession s = sessions.get(sid);
        return s != null && s.user.equalsIgnoreCase(user);
    }

    // ---------------------------------------------------------------- routing

    synchronized void handle(String region, Http.Req r) throws Exception {
        String path = r.path;
        Map<String, Object> in = r.jsonObj();
        switch (path) {
            case "/home-find": homeFind(region, r, Json.str(in.get("user"), "")); return;
            case "/weblogin": weblogin(region, r); return;
            case "/oauth": oauth(r, in); return;
            case "/get-timezones": Http.json(r, conf.getOrDefault("timezones", List.of())); return;
            case "/currencies": Http.json(r, conf.getOrDefault("currencies", Map.of())); return;
            case "/user-tariffs": Http.json(r, Json.map("tariffs", conf.getOrDefault("tariffs", List.of()), "disclaimers", conf.getOrDefault("disclaimers", List.of()))); return;
            case "/mobile-purchase-ids": Http.json(r, conf.getOrDefault("products", List.of())); return;
            default:
        }
        CloudSession s = sessions.get(r.get("sid", ""));
        if (s == null) { Http.send(r.ex, 401, "application/json", "{\"success\":0,\"error_code\":\"no session\"}".getBytes(StandardCharsets.UTF_8)); return; }
        Map<String, Object> user = users.get(s.user.toLowerCase());
        switch (path) {
            case "/health": Http.json(r, Json.map("success", 1, "devices", deviceList(s))); break;
            case "/available-resources": {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Object d : deviceList(s)) m.put(Json.str(Json.obj(d).get("device_guid"), ""), d);
                Http.json(r, m);
                break;
            }
            case "/client-exchange": clientExchange(r, s); break;
            case "/balance": Http.json(r, balance(user)); break;
            case "/set-currency": user.put("currency", Json.str(in.get("currency"), Json.str(user.get("currency"), "RUB"))); ok(r); break;
            case "/device-search": deviceSearch(r); break;
            case "/device-add": deviceAdd(r, s, in); break;
            case "/device-edit": deviceEdit(r, s, in); break;
            case "/device-erase": {
                Map<String, Object> d = owned(s, r.get("device_guid", ""));
                if (d == null) { fail(r, "device not found"); break; }
                devices.remove(d);
                shares.removeIf(x -> d.get("device_guid").equals(x.get("device")));
                ok(r);
                break;
            }
            case "/device-parameters": {
                Map<String, Object> d = visible(s, r.get("device_guid", ""));
                if (d == null) { fail(r, "device not found"); break; }
                Http.json(r, Json.map("success", 1, "dev_ip_address", Json.str(d.get("dev_ip_address"), ""), "dev_login", Json.str(d.get("dev_login"), "")));
                break;
            }
            case "/thumbnail_get": thumbnails(r, s, in); break;
            case "/indicator-history": {
                Map<String, Object> d = visible(s, r.get("device_guid", ""));
                if (d == null) { fail(r, "device not found"); break; }
                deviceJson(d, s);
                List<Map<String, Object>> h = history.getOrDefault(Json.str(d.get("device_guid"), ""), List.of());
                int off = (int) Json.num(r.get("offset"), 0), lim = (int) Json.num(r.get("limit"), 100);
                List<Object> page = new ArrayList<>();
                for (int k = h.size() - 1 - off; k >= 0 && page.size() < lim; k--) page.add(h.get(k));
                Http.json(r, Json.map("success", 1, "ih", page));
                break;
            }
            case "/granted-shares-for-device": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> sh : shares)
                    if (sh.get("owner").equals(s.account) && sh.get("device").equals(in.get("device_guid")) && sh.containsKey("rights"))
                        out.add(Json.map("role_id", sh.get("role_id"), "role_hash", sh.get("role_hash"), "email", sh.get("guest"), "rights", sh.get("rights")));
                Http.json(r, out);
                break;
            }
            case "/share-create": shareCreate(r, s, in); break;
            case "/role-edit": roleEdit(r, s, in); break;
            case "/blacklist-add": {
                String pattern = Json.str(in.get("blocked_user_email"), "^$");
                // The user stops receiving the cameras that the blocked user shares with them.
                shares.removeIf(x -> s.user.equals(x.get("guest")) && Json.str(x.get("owner"), "").matches(pattern));
                Json.arr(user.computeIfAbsent("blacklist", k -> new ArrayList<>())).add(pattern);
                ok(r);
                break;
            }
            case "/tv-get": {
                Map<String, Object> p = publishing.get(Json.str(in.get("resource_guid"), ""));
                Map<String, Object> out = Json.map("success", 1, "resource_guid", in.get("resource_guid"), "is_active", false, "link_guid", "");
                if (p != null) out.putAll(p);
                Http.json(r, out);
                break;
            }
            case "/tv-update": {
                String res = Json.str(in.get("resource_guid"), "");
                Map<String, Object> p = publishing.computeIfAbsent(res, k -> new LinkedHashMap<>());
                String link = Json.str(p.get("link_guid"), "");
                if (Json.bool(in.get("recreate"), false) || link.isEmpty()) link = UUID.randomUUID().toString().replace("-", "");
                p.putAll(in);
                p.remove("recreate");
                p.put("link_guid", Json.bool(in.get("is_active"), false) ? link : "");
                Http.json(r, Json.map("success", 1, "link_guid", p.get("link_guid"), "description", Json.str(p.get("description"), "")));
                break;
            }
            case "/service-add": case "/service-edit": case "/service-remove": services(r, s, user, path.substring(9)); break;
            case "/confirm-google-play-purchase": {
                String token = Json.str(in.get("purchaseToken"), Json.str(in.get("purchase_token"), ""));
                String product = Json.str(in.get("productId"), Json.str(in.get("product_id"), ""));
                long amount = Json.num(Json.obj(conf.get("product_amounts")).get(product), 0);
                if (!paidTokens.remove(token) || amount == 0) { fail(r, "purchase not verified"); break; }
                user.put("balance", Json.num(user.get("balance"), 0) + amount);
                ok(r);
                break;
            }
            case "/activate-special-code": {
                String code = Json.str(in.get("special_code"), "");
                Object amount = Json.obj(conf.get("special_codes")).get(code);
                if (amount == null || !usedCodes.add(s.user + "/" + code)) { fail(r, "invalid special code"); break; }
                user.put("balance", Json.num(user.get("balance"), 0) + Json.num(amount, 0));
                ok(r);
                break;
            }
            default: Http.send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void ok(Http.Req r) throws IOException { Http.json(r, Json.map("success", 1)); }

    static void fail(Http.Req r, String code) throws IOException { Http.json(r, Json.map("success", 0, "error_code", code)); }

    // ---------------------------------------------------------------- sign-in

    void homeFind(String region, Http.Req r, String email) throws IOException {
        Map<String, Object> u = users.get(email.toLowerCase());
        if (u == null) { Http.json(r, Json.map("error", "bad username or password")); return; }
        String home = Json.str(u.get("region"), "");
        if (region.isEmpty()) {
            Http.json(r, Json.map("user", u.get("email"), "homes", List.of(Json.map("node", "", "account", u.get("email"), "region", host(home)))));
            return;
        }
        Http.json(r, Json.map("user", u.get("email"), "homes", List.of(Json.map("node", host(home), "account", u.get("email"), "region", home, "is_primary", true))));
    }

    void weblogin(String region, Http.Req r) throws IOException {
        String username = r.get("username", ""), login = r.get("login", username), password = r.get("password", "");
        String oauth = r.get("oauth_key", ""), guest = r.get("guest_key", "");
        Map<String, Object> account = users.get(login.toLowerCase());
        CloudSession s = null;
        if (account != null && !password.isEmpty() && login.equalsIgnoreCase(username) && password.equals(account.get("password")))
            s = new CloudSession(Json.str(account.get("email"), login), Json.str(account.get("email"), login));
        else if (account != null && !oauth.isEmpty() && login.equalsIgnoreCase(oauthKeys.get(oauth)))
            s = new CloudSession(Json.str(account.get("email"), login), Json.str(account.get("email"), login));
        else if (account != null && password.isEmpty() && guestKeys.containsKey(guest)) {
            String g = guestKeys.get(guest);
            for (Map<String, Object> sh : shares)
                if (sh.get("owner").equals(account.get("email")) && sh.get("guest").equals(g)) s = new CloudSession(g, Json.str(account.get("email"), login));
        }
        if (s == null) { Http.json(r, Json.map("success", 0, "error_code", "bad username or password")); return; }
        sessions.put(s.sid, s);
        Map<String, Object> me = users.get(s.user.toLowerCase());
        Map<String, Object> reply = Json.map("success", 1, "sid", s.sid, "is_mine", s.user.equals(s.account), "is_partner", false, "is_legal_entity", false);
        reply.putAll(balance(me));
        if (s.user.equals(s.account)) {
            String key = null;
            for (Map.Entry<String, String> e : guestKeys.entrySet()) if (e.getValue().equals(s.user)) key = e.getKey();
            if (key == null) guestKeys.put(key = Json.write(Json.map("key", UUID.randomUUID().toString())), s.user);
            Set<String> owners = new HashSet<>();
            for (Map<String, Object> sh : shares) if (sh.get("guest").equals(s.user) && sh.containsKey("rights")) owners.add(Json.str(sh.get("owner"), ""));
            List<Object> list = new ArrayList<>();
            for (String o : owners) list.add(Json.map("owner", o));
            reply.put("shares_shortcut", Json.map("guest_key", Json.parse(key), "shares", list));
        }
        // Once a release is out (client_versions), a client that names an older version hears of
        // it (critical below the minimum).
        Map<String, Object> cv = Json.obj(conf.get("client_versions"));
        long version = Json.num(r.get("version", "0"), 0);
        if (version > 0 && version < Json.num(cv.get("latest"), 0))
            reply.put("message", Json.map("text", cv.get("text"), "critical", version < Json.num(cv.get("minimum"), 0)));
        Http.json(r, reply);
    }

    /** A known Google token signs its user in; a Google ID token (a JWT) of an unknown e-mail makes a new user. */
    void oauth(Http.Req r, Map<String, Object> in) throws IOException {
        String token = Json.str(in.get("token"), "");
        Map<String, Object> found = null;
        for (Map<String, Object> u : users.values()) if (!token.isEmpty() && token.equals(u.get("google"))) found = u;
        String[] jwt = token.split("\\.");
        String email = jwt.length != 3 ? "" : Json.str(Json.obj(Json.parse(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8))).get("email"), "");
        boolean created = found == null && email.contains("@") && !users.containsKey(email.toLowerCase());
        if (created) users.put(email.toLowerCase(), found = new LinkedHashMap<>(Json.map("email", email, "region", Json.arr(conf.get("regions")).get(0),
                "currency", "RUB", "balance", 0, "negative_balance", 0, "google", token)));
        if (found == null) { fail(r, "invalid token"); return; }
        String key = UUID.randomUUID().toString();
        oauthKeys.put(key, Json.str(found.get("email"), ""));
        Http.json(r, Json.map("success", 1, "login", found.get("email"), "oauth_key", key, "new_user", created));
    }

    Map<String, Object> balance(Map<String, Object> u) {
        return Json.map("balance", Json.num(u.get("balance"), 0), "money", Json.num(u.get("balance"), 0),
                "currency", Json.str(u.get("currency"), ""), "negative_balance", Json.num(u.get("negative_balance"), 0));
    }

    // ---------------------------------------------------------------- devices

    List<Object> deviceList(CloudSession s) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : devices) if (visible(s, d)) out.add(deviceJson(d, s));
        return out;
    }

    boolean visible(CloudSession s, Map<String, Object> d) {
        if (!d.get("owner").equals(s.account)) return false;
        if (s.user.equals(s.account)) return true;
        for (Map<String, Object> sh : shares)
            if (sh.get("owner").equals(s.account) && sh.get("guest").equals(s.user) && sh.get("device").equals(d.get("device_guid")) && sh.containsKey("rights")) return true;
        return false;
    }

    Map<String, Object> visible(CloudSession s, String guid) {
        String g = guid.endsWith("-m") ? guid.substring(0, guid.length() - 2) : guid;
        for (Map<String, Object> d : devices) if (d.get("device_guid").equals(g) && visible(s, d)) return d;
        return null;
    }

    Map<String, Object> owned(CloudSession s, String guid) {
        Map<String, Object> d = visible(s, guid);
        return d != null && s.user.equals(s.account) ? d : null;
    }

    Map<String, Object> tariff(long id) {
        for (Object t : Json.arr(conf.get("tariffs"))) if (Json.num(Json.obj(t).get("id"), -2) == id) return Json.obj(t);
        return null;
    }

    static Map<String, Object> service(String resource, Map<String, Object> t) {
        return Json.map("resource_guid", resource, "service_type", t.get("type"), "tariff_id", t.get("id"), "tariff", t.get("title"),
                "archive_depth", t.get("archive_depth_days"));
    }

    static String resource(Map<String, Object> d) { return Json.str(d.get("channel"), d.get("device_guid") + ":0"); }

    /** Adds a health-history entry ageMs before now; the cloud's timestamps are in microseconds. */
    void record(Map<String, Object> d, String type, String value, int red, long ageMs) {
        history.computeIfAbsent(Json.str(d.get("device_guid"), ""), k -> new ArrayList<>())
                .add(Json.map("ih_type", type, "ih_value", value, "ih_red", red, "ih_timestamp", String.valueOf((Http.now() - ageMs) * 1000)));
    }

    /**
     * The device as the app's parser reads it, with health, channels, services and the hub
     * "127.0.0.1:sdkport:videoport" that the tube stand-in relays to: a cloud server's HTTPS SDK
     * port, or for a camera the plain-HTTP port the backing video server keeps for tube connections.
     */
    Map<String, Object> deviceJson(Map<String, Object> d, CloudSession s) {
        VideoServer v = servers.get(Json.str(d.get("server"), ""));
        Map<String, Object> ch = v == null ? null : v.channel(Json.str(d.get("channel"), ""));
        boolean trassir = "Trassir".equalsIgnoreCase(Json.str(d.get("device_type"), ""));
        boolean connected = v != null && v.sdk != null && (trassir || (ch != null && !Json.bool(ch.get("offline"), false)));
        List<Map<String, Object>> h = history.computeIfAbsent(Json.str(d.get("device_guid"), ""), k -> new ArrayList<>());
        String state = connected ? "connected" : "disconnected";
        String last = null;
        for (Map<String, Object> e : h) if ("Connection".equals(e.get("ih_type"))) last = Json.str(e.get("ih_value"), "");
        if (!state.equals(last)) record(d, "Connection", state, connected ? 0 : 1, 0);
        Map<String, Object> m = Json.map("device_guid", d.get("device_guid"), "device_id", d.get("device_id"), "device_name", d.get("device_name"),
                "device_type", d.get("device_type"), "device_model", Json.str(d.get("device_model"), ""), "device_vendor", Json.str(d.get("device_vendor"), ""),
                "device_coordinates", Json.str(d.get("device_coordinates"), ""), "device_timezone", Json.str(d.get("device_timezone"), ""),
                "hub", v == null ? "" : "127.0.0.1:" + (trassir ? v.sdkPort() : v.tubePort()) + ":" + v.videoPort(),
                "health", Json.map("connection", connected ? 1 : 0), "has_hw_archive", ch != null && ch.containsKey("archive"));
        List<Object> channels = new ArrayList<>();
        if (trassir && v != null) {
            for (Map<String, Object> c : v.channels)
                channels.add(Json.map("resource_guid", c.get("guid"), "resource_type", 3, "resource_name", c.get("name"), "resource_number", channels.size()));
            for (Object z : Json.arr(v.conf.get("lost")))
                channels.add(Json.map("resource_guid", Json.obj(z).get("guid"), "resource_type", 31, "resource_name", Json.obj(z).get("name"),
                        "resource_number", channels.size(), "enabled_archive", false));
            // Channels merged into the cloud (recorded there): each becomes a cloud camera of its own in the app.
            Map<String, Object> res = new LinkedHashMap<>();
            List<Object> merged = new ArrayList<>();
            for (Object o : Json.arr(d.get("services"))) {
                Map<String, Object> sv = Json.obj(o), c = v.channel(Json.str(sv.get("resource_guid"), ""));
                if (c == null) continue;
                res.put(Json.str(c.get("guid"), ""), Json.map("resource_type", 3, "resource_name", c.get("name")));
                Map<String, Object> e = Json.map("channel_guid", c.get("guid"), "tariff", sv.get("tariff"), "tariff_id", sv.get("tariff_id"));
                for (String k : new String[]{"main_bitrate_kb", "sub_bitrate_kb"}) if (sv.get(k) != null) e.put(k, sv.get(k));
                merged.add(e);
            }
            if (!merged.isEmpty()) {
                m.put("device_hv_resources", res);
                m.put("device_hv_settings", Json.map("merge_channel", merged));
                m.put("services", d.get("services"));
            }
        } else if (!trassir) {
            String res = resource(d);
            Map<String, Object> r = Json.map("resource_type", 3, "resource_name", Json.str(d.get("device_name"), ""), "resource_number", 0);
            channels.add(Json.map("resource_guid", res, "resource_type", 3, "resource_name", r.get("resource_name"), "resource_number", 0));
            Map<String, Object> owner = users.get(Json.str(d.get("owner"), "").toLowerCase());
            boolean paid = owner != null && Json.num(owner.get("balance"), 0) > Json.num(owner.get("negative_balance"), 0);
            List<Object> record = new ArrayList<>(), services = new ArrayList<>();
            for (Object o : Json.arr(d.get("services"))) {
                Map<String, Object> sv = new LinkedHashMap<>(Json.obj(o));
                sv.put("is_active", paid ? 1 : 0);
                sv.put("service_status", paid ? "Active" : "Insufficient funds");
                services.add(sv);
                record.add(Json.map("channel_guid", sv.get("resource_guid"), "tariff", sv.get("tariff"), "tariff_id", sv.get("tariff_id")));
            }
            // A channel with no service is still listed, with an empty tariff (the hub shows the service off).
            if (record.isEmpty()) record.add(Json.map("channel_guid", res, "tariff", ""));
            m.put("device_hv_resources", Json.map(res, r));
            m.put("device_hv_settings", Json.map("record_channel", record, "permanent_record", List.of()));
            m.put("services", services);
        }
        m.put("resources", Json.map("channels", channels));
        return m;
    }

    void clientExchange(Http.Req r, CloudSession s) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : devices) {
            VideoServer v = servers.get(Json.str(d.get("server"), ""));
            if (!visible(s, d) || v == null || !"Trassir".equalsIgnoreCase(Json.str(d.get("device_type"), ""))) continue;
            out.add(Json.map("server_guid", d.get("device_guid"), "server_name", d.get("device_name"), "fingerprint", fingerprint,
                    "trails", List.of(Json.map("address", "127.0.0.1", "priority", 1, "ports", Json.map("sdk", v.sdkPort(), "video", v.videoPort())))));
        }
        Http.json(r, Json.map("servers", out));
    }

    void deviceSearch(Http.Req r) throws IOException {
        String id = r.get("device_id", "").replaceAll("[^0-9A-Fa-f]", "").toUpperCase();   // the MAC, as the app's camera ids keep it
        for (Object o : Json.arr(conf.get("searchable"))) {
            Map<String, Object> c = Json.obj(o);
            if (id.isEmpty() || !id.equals(c.get("camera_id"))) continue;
            boolean bound = false;
            for (Map<String, Object> d : devices) bound |= d.get("device_guid").equals(c.get("camera_id"));
            Map<String, Object> cam = new LinkedHashMap<>(c);
            cam.remove("dev_login"); cam.remove("dev_password"); cam.remove("server"); cam.remove("channel");
            Http.json(r, Json.map("found", 1, "bound", bound ? 1 : 0, "camera", cam));
            return;
        }
        Http.json(r, Json.map("found", 0));
    }

    static Map<String, String> settings(Map<String, Object> in) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Object pair : Json.arr(in.get("device_settings"))) {
            List<Object> kv = Json.arr(pair);
            if (kv.size() == 2) m.put(Json.str(kv.get(0), ""), Json.str(kv.get(1), ""));
        }
        return m;
    }

    void deviceAdd(Http.Req r, CloudSession s, Map<String, Object> in) throws IOException {
        String guid = Json.str(in.get("device_guid"), "");
        Map<String, String> set = settings(in);
        for (Object o : Json.arr(conf.get("searchable"))) {
            Map<String, Object> c = Json.obj(o);
            if (!guid.equals(c.get("camera_id"))) continue;
            for (Map<String, Object> d : devices) if (guid.equals(d.get("device_guid"))) { Http.json(r, Json.map("success", 0, "description", "device is already added")); return; }
            if (!Json.str(c.get("dev_login"), "").equals(set.get("dev_login")) || !Json.str(c.get("dev_password"), "").equals(set.get("dev_password"))) {
                Http.json(r, Json.map("success", 0, "description", "bad username or password of the camera"));
                return;
            }
            Map<String, Object> d = Json.map("owner", s.account, "device_guid", guid, "device_id", 1000 + devices.size(),
                    "device_name", Json.str(in.get("device_name"), guid), "device_type", r.get("device_type", "IPCamera"),
                    "device_model", c.get("camera_model"), "device_vendor", c.get("camera_vendor"), "device_coordinates", Json.str(in.get("device_coordinates"), ""),
                    "device_timezone", "", "dev_login", set.get("dev_login"), "dev_password", set.get("dev_password"), "dev_ip_address", c.get("camera_ip"),
                    "server", c.get("server"), "channel", c.get("channel"), "services", new ArrayList<>());
            devices.add(d);
            ok(r);
            return;
        }
        Http.json(r, Json.map("success", 0, "description", "device not found"));
    }

    void deviceEdit(Http.Req r, CloudSession s, Map<String, Object> in) throws IOException {
        Map<String, Object> d = owned(s, r.get("device_guid", ""));
        if (d == null) { fail(r, "device not found"); return; }
        for (String k : new String[]{"device_name", "device_coordinates", "device_timezone", "device_group_name"})
            if (in.containsKey(k)) d.put(k, in.get(k));
        d.putAll(settings(in));
        ok(r);
    }

    void thumbnails(Http.Req r, CloudSession s, Map<String, Object> in) throws IOException {
        List<Object> out = new ArrayList<>();
        long nowUs = Http.now() * 1000;
        for (Object o : Json.arr(in.get("thumbnails"))) {
            Map<String, Object> q = Json.obj(o);
            Map<String, Object> d = visible(s, Json.str(q.get("device_guid"), ""));
            for (Object res : Json.arr(q.get("resource_guids"))) {
                Map<String, Object> t = Json.map("device_guid", q.get("device_guid"), "resource_guid", res);
                VideoServer v = d == null ? null : servers.get(Json.str(d.get("server"), ""));
                Map<String, Object> ch = v == null ? null : v.channel(Json.str(d.get("channel"), ""));
                if (ch == null) t.put("error", "no thumbnail for " + res);
                else if (nowUs - Json.num(q.get("utc_timestamp"), 0) < 60_000_000L) t.put("utc_timestamp", q.get("utc_timestamp"));
                else {
                    t.put("content", Base64.getEncoder().encodeToString(v.frame(ch, Http.now(), 160, 90, 80)));
                    t.put("utc_timestamp", nowUs);
                }
                out.add(t);
            }
        }
        Http.json(r, Json.map("thumbnails", out));
    }

    // ---------------------------------------------------------------- shares and services

    void shareCreate(Http.Req r, CloudSession s, Map<String, Object> in) throws IOException {
        String email = Json.str(in.get("email"), "");
        if (!email.contains("@") || email.equalsIgnoreCase(s.account)) { fail(r, "invalid e-mail"); return; }
        for (Map<String, Object> sh : shares)
            if (sh.get("owner").equals(s.account) && Json.str(sh.get("guest"), "").equalsIgnoreCase(email)) {
                Http.json(r, Json.map("success", 0, "error_code", "User already exists", "receiver_email", email,
                        "roles", List.of(Json.map("role_id", sh.get("role_id"), "role_hash", sh.get("role_hash")))));
                return;
            }
        Map<String, Object> sh = Json.map("owner", s.account, "guest", email, "device", "", "role_id", roles++, "role_hash", UUID.randomUUID().toString());
        shares.add(sh);
        Http.json(r, Json.map("success", 1, "receiver_email", email, "roles", List.of(Json.map("role_id", sh.get("role_id"), "role_hash", sh.get("role_hash")))));
    }

    void roleEdit(Http.Req r, CloudSession s, Map<String, Object> in) throws IOException {
        Map<String, Object> sh = null;
        for (Map<String, Object> x : shares)
            if (x.get("owner").equals(s.account) && Json.num(x.get("role_id"), -1) == Json.num(in.get("role_id"), -2) && x.get("role_hash").equals(in.get("role_hash"))) sh = x;
        if (sh == null) { fail(r, "no such role"); return; }
        for (Map.Entry<String, Object> e : Json.obj(Json.obj(in.get("rights_diff")).get("device")).entrySet())
            for (Map<String, Object> d : devices)
                if (d.get("owner").equals(s.account) && String.valueOf(d.get("device_id")).equals(e.getKey())) {
                    Map<String, Object> target = sh;
                    if (!Json.str(sh.get("device"), "").isEmpty() && !sh.get("device").equals(d.get("device_guid"))) {
                        target = new LinkedHashMap<>(sh);
                        shares.add(target);
                    }
                    target.put("device", d.get("device_guid"));
                    target.put("rights", e.getValue());
                }
        ok(r);
    }

    void services(Http.Req r, CloudSession s, Map<String, Object> user, String mode) throws IOException {
        long cost = 0;
        List<Runnable> changes = new ArrayList<>();
        for (Object o : Json.arr(r.json)) {
            Map<String, Object> posted = Json.obj(o);
            Map<String, Object> d = owned(s, Json.str(posted.get("device_guid"), ""));
            if (d == null) { fail(r, "device not found"); return; }
            List<Object> stored = Json.arr(d.get("services"));
            for (Object p : Json.arr(posted.get("services"))) {
                Map<String, Object> sv = Json.obj(p);
                Map<String, Object> t = tariff(Json.num(sv.get("tariff_id"), -1));
                Object res = sv.get("resource_guid");
                Map<String, Object> old = null;
                for (Object x : stored) if (Json.obj(x).get("resource_guid").equals(res)) old = Json.obj(x);
                Map<String, Object> before = old;
                if (mode.equals("remove")) { if (old != null) changes.add(() -> stored.remove(before)); continue; }
                if (t == null || (mode.equals("add") == (old != null))) continue;
                long kbit = Json.num(sv.get("main_bitrate_kb"), 0) + Json.num(sv.get("sub_bitrate_kb"), 0);
                if (old != null && Json.num(old.get("tariff_id"), -1) == Json.num(t.get("id"), -2)
                        && kbit == Json.num(old.get("main_bitrate_kb"), 0) + Json.num(old.get("sub_bitrate_kb"), 0)) continue;
                // A merged channel's price is per kbit/s of its streams.
                cost += Math.round(((Number) t.getOrDefault("price", 0)).doubleValue() * ("merge_channel".equals(t.get("type")) ? kbit : 1) * 100);
                Map<String, Object> added = service(Json.str(res, ""), t);
                for (String k : new String[]{"main_bitrate_kb", "sub_bitrate_kb"}) if (sv.containsKey(k)) added.put(k, sv.get(k));
                changes.add(() -> { stored.remove(before); stored.add(added); });
            }
        }
        long balance = Json.num(user.get("balance"), 0);
        if (cost > 0 && balance - cost < Json.num(user.get("negative_balance"), 0)) { fail(r, "Insufficient funds"); return; }
        if (changes.isEmpty()) { fail(r, "nothing to change"); return; }
        user.put("balance", balance - cost);
        changes.forEach(Runnable::run);
        ok(r);
    }
}
