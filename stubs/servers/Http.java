/*
 * Runs loopback-only HTTP or HTTPS servers on the JDK's built-in server, each passing every
 * request to one handler as a Req. A Req's parameters come from the query string plus a
 * form-encoded body, unless the body parses as JSON or is declared octet-stream. A handler that
 * throws gets a 500 carrying the throwable's text, and the exchange is closed in every case. HTTPS
 * servers share one TLS context, built the first time it is needed from a key pair that keytool
 * generates and then reused; fingerprint builds it first so that the certificate field is set.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Part of the stand-in servers (no real service behind it): HTTP(S) plumbing shared by the
 * stand-ins. Servers listen on 127.0.0.1 only; HTTPS uses one self-signed certificate that the
 * JDK's keytool makes once per run into a temporary PKCS12 file (the app accepts any certificate
 * that is within its validity period).
 */
public final class Http {
    private static SSLContext ssl;
    private static X509Certificate certificate;

    private Http() { }

    /**
     * Wall-clock time of the stand-ins. Read through java.time so that a test host that rewrites
     * the app's own System.currentTimeMillis calls (Robolectric) does not stop these servers' clock.
     */
    public static long now() { return Clock.systemUTC().millis(); }

    /** One request: method, path, query and form (or JSON) parameters, and the raw body. */
    public static final class Req {
        public final HttpExchange ex;
        public final String path;
        public final Map<String, String> p = new LinkedHashMap<>();
        public final byte[] body;
        public final Object json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getRawPath();
            form(ex.getRequestURI().getRawQuery(), p);
            body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Object parsed = null;
            if (text.startsWith("{") || text.startsWith("[")) {
                try { parsed = Json.parse(text); } catch (RuntimeException ignored) { }
            }
            json = parsed;
            if (parsed == null && (type == null || !type.contains("octet-stream"))) form(text, p);
        }

        public String get(String k) { return p.get(k); }

        public String get(String k, String def) { return p.getOrDefault(k, def); }

        public Map<String, Object> jsonObj() { return Json.obj(json); }
    }

    public interface Handler { void handle(Req r) throws Exception; }

    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    public static HttpServer server(boolean https, int port, Handler handler) throws Exception {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer s;
        if (https) {
            HttpsServer hs = HttpsServer.create(at, 50);
            hs.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s = hs;
        } else s = HttpServer.create(at, 50);
        ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        s.setExecutor(pool);
        s.createContext("/", ex -> {
            try {
                handler.handle(new Req(ex));
            } catch (Throwable t) {
                try { send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        s.start();
        return s;
    }

    public static void stop(HttpServer s) {
        if (s == null) return;
        s.stop(0);
        if (s.getExecutor() instanceof ExecutorService) ((ExecutorService) s.getExecutor()).shutdownNow();
    }

    public static void json(Req r, Object body) throws IOException {
        send(r.ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that no body follows, so an empty array sends headers
        // only.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Writes a response of unknown length piece by piece until the writer returns or the client leaves. */
    public static void stream(HttpExchange ex, String type, Consumer<OutputStream> writer) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) { writer.accept(os); }
    }

    public static synchronized SSLContext sslContext() throws Exception {
        if (ssl != null) return ssl;
        File ks = File.createTempFile("stub-servers", ".p12");
        ks.delete();
        ks.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1, O=Stand-in servers", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "stubpass", "-keypass", "stubpass")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "stubpass".toCharArray()); }
        certificate = (X509Certificate) store.getCertificate("stub");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "stubpass".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return ssl = c;
    }

    /** SHA-1 of the certificate as "AB CD ..." (the form the app compares a cloud fingerprint in). */
    public static String fingerprint() throws Exception {
        sslContext();
        byte[] d = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(b.length() == 0 ? "" : " ").append(String.format("%02X", x));
        return b.toString();
    }
}
