/*
 * Checks whether a host answers over HTTPS with a certificate that matches a known fingerprint.
 * verify builds a one-off OkHttp client whose trust manager accepts only a single-certificate
 * chain with the given SHA-1 fingerprint, puts it into a Retrofit service and requests the
 * version. Any successful response maps to true, and any error, a rejected certificate included,
 * maps to false.
 */
package dssl.client.network;

import androidx.annotation.NonNull;

import io.reactivex.Single;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class TrassirVerificationApi {
    /**
     * A failure to set up TLS is rethrown unchecked, so verify then throws instead of returning a
     * Single.
     */
    private static OkHttpClient getFingerprintTrustClient(@NonNull String sslFingerprint) {
        try {
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    // This client never accepts incoming TLS, so every client chain is refused.
                    throw new CertificateException("invalid connection");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    try {
                        // A server that also sends intermediate certificates fails here even if
                        // its leaf matches.
                        if (x509Certificates.length != 1) {
                            throw new RuntimeException("wrong number of certificates in chain");
                        }

                        byte[] encodedCertificate = x509Certificates[0].getEncoded();
                        byte[] digest = MessageDigest.getInstance("SHA-1").digest(encodedCertificate);
                        // Builds uppercase hex pairs joined by single spaces, e.g. bytes 0x0A and
                        // 0xFF give "0A FF"; SHA-1's 20 bytes give 20 × 3 − 1 = 59 characters, the
                        // capacity reserved here.
                        StringBuilder result = new StringBuilder(digest.length * 3 - 1);
                        result.append(String.format("%02X", digest[0]));
                        for (int i = 1; i < digest.length; i++) {
                            result.append(String.format(" %02X", digest[i]));
                        }

                        // The comparison is exact, so the expected fingerprint must use the same
                        // case and spacing.
                        if (!sslFingerprint.equals(result.toString())) {
                            throw new RuntimeException("fingerprints not equal");
                        }
                    } catch (Exception e) {
                        // Every failure, including the runtime ones thrown above, becomes a
                        // CertificateException, which aborts the handshake.
                        throw new CertificateException("invalid ssl fingerprint", e);
                    }
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .hostnameVerifier((hostname, sslSession) -> true)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The client and the Retrofit service are built as soon as verify is called, but the request
     * runs only when the Single is subscribed.
     */
    public static Single<Boolean> verify(@NonNull String ip, int port, @NonNull String sslFingerprint) {
        // An address Retrofit cannot parse makes baseUrl throw here. A non-2xx reply, a timeout or
        // a fingerprint mismatch all end as false, and the version text itself is ignored.
        return new Retrofit.Builder()
                .baseUrl("https://" + ip + ":" + port + "/")
                .client(TrassirVerificationApi.getFingerprintTrustClient(sslFingerprint))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(TrassirSdkService.class)
                .getVersion()
                .map(version -> true)
                .onErrorReturnItem(false);
    }
}
