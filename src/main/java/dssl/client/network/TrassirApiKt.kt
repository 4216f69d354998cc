/*
 * Configures the OkHttpClient behind every TrassirApi service. build attaches a new client with
 * the given timeouts and the custom SSL setup from trustTrassir, and then builds the Retrofit
 * instance. @file:JvmName fixes the Java class name as TrassirApiKt for Java callers.
 */
@file:JvmName("TrassirApiKt")

package dssl.client.network

import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

private inline fun <reified T> Retrofit.Builder.buildApi(
        connectTimeoutMs: Long = 10 * 1000L,
        readTimeoutMs: Long = 10 * 1000L
): T {
    val retrofit = this.build(connectTimeoutMs, readTimeoutMs)
    return retrofit.create(T::class.java)
}

fun Retrofit.Builder.build(
        connectTimeoutMs: Long,
        readTimeoutMs: Long
): Retrofit {
    // Setting the client here replaces any client set earlier on this builder. Each call creates a
    // separate OkHttpClient with its own connection pool.
    this.client(
            OkHttpClient
                    .Builder()
                    .withConnectionTimeout(connectTimeoutMs)
                    .withReadTimeout(readTimeoutMs)
                    .trustTrassir()
                    .build())
    // This resolves to Retrofit.Builder's own no-argument build, not this extension, because a
    // member function takes precedence over an extension.
    return this.build()
}

/**
 * Настраивает подключение по SSL: принимается любой действующий сертификат сервера и любое имя хоста.
 */
fun OkHttpClient.Builder.trustTrassir(): OkHttpClient.Builder {
    val trustManagers: Array<TrustManager> = arrayOf<TrustManager>(
            object : X509TrustManager {
                override fun checkClientTrusted(certs: Array<out X509Certificate>, authType: String) {
                }

                override fun checkServerTrusted(certs: Array<out X509Certificate>, authType: String) {
                    try {
                        // checkValidity throws when the current time is outside the first
                        // certificate's validity period. That exception, or any other, including
                        // an index failure on an empty array, is rethrown as CertificateException,
                        // which aborts the handshake.
                        certs[0].checkValidity()
                    } catch (e: Exception) {
                        throw CertificateException("Certificate not valid or trusted.")
                    }
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }
            }
    )
    val sslContext = SSLContext.getInstance("SSL").apply {
        init(null, trustManagers, SecureRandom())
    }
    hostnameVerifier(HostnameVerifier { _, _ -> true })
    // OkHttp needs the trust manager alongside the socket factory. The cast object is the same one
    // given to the SSLContext, so both use the same checks.
    sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)
    return this
}

fun OkHttpClient.Builder.withLogs(): OkHttpClient.Builder {
    val httpLoggingInterceptor = HttpLoggingInterceptor()
    httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
    this.addInterceptor(httpLoggingInterceptor)
    return this
}

fun OkHttpClient.Builder.withConnectionTimeout(connectTimeoutMs: Long) : OkHttpClient.Builder {
    return connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
}

fun OkHttpClient.Builder.withReadTimeout(readTimeoutMs: Long) : OkHttpClient.Builder {
    // In OkHttp a value of 0 disables the read timeout; TrassirApi passes 0 for every service.
    return readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
}
