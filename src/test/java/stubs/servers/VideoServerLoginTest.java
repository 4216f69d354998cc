package stubs.servers;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The app's login and channel-list requests over HTTPS against the stand-in video server. */
public class VideoServerLoginTest {
    private static Stubs stubs;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        stubs = Stubs.start();
        base = "https://127.0.0.1:" + stubs.server("Office").sdkPort();
    }

    @AfterClass
    public static void stop() {
        stubs.stop();
    }

    private static Map<String, Object> post(String path, String form) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) throws java.security.cert.CertificateException { c[0].checkValidity(); }
        }}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(base + path).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return Json.obj(Json.parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
    }

    @Test
    public void loginThenChannelsOfThatUser() throws Exception {
        assertEquals("invalid username or password", post("/login", "password=nope&username=guard").get("error_code"));
        String sid = (String) post("/login", "password=guard1&username=guard").get("sid");
        List<Object> channels = Json.arr(post("/channels", "sid=" + sid).get("channels"));
        assertEquals(2, channels.size());
        assertEquals("Entrance", Json.obj(channels.get(0)).get("name"));
        assertEquals("3", Json.obj(channels.get(0)).get("rights"));
        assertEquals("access denied", post("/health", "sid=" + sid).get("error_code"));
        assertEquals("no session", post("/channels", "sid=stale" + sid).get("error_code"));
    }
}
