/*
 * Builds Retrofit clients for the archive, media, video and audio services. Every getter creates a
 * new Retrofit and OkHttpClient through the build extension, with a 10-second connect timeout. The
 * read timeout is 0, which OkHttp treats as no read timeout, so long-lived streams are not cut
 * off.
 */
package dssl.client.network

import kotlin.jvm.JvmStatic
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object TrassirApi {

    @JvmStatic
    fun getArchiveApi(address: String, port: Int): ArchiveEventsService {
        val builder = Retrofit.Builder()
                .baseUrl("http://$address:$port/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return builder.build(
                connectTimeoutMs = 10 * 1000L,
                readTimeoutMs = 0L).create(ArchiveEventsService::class.java)
    }

    @JvmStatic
    fun getVideoStreamApi(streamUrl: String): VideoStreamService {
        // streamUrl is used as given, and Retrofit rejects a base URL that does not end in "/". No
        // converter is added because these services return ResponseBody, which Retrofit handles
        // itself.
        val builder = Retrofit.Builder()
                .baseUrl(streamUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return builder.build(
                connectTimeoutMs = 10 * 1000L,
                readTimeoutMs = 0L).create(VideoStreamService::class.java)
    }

    @JvmStatic
    fun getAudioStreamApi(streamUrl: String): AudioStreamService {
        val builder = Retrofit.Builder()
                .baseUrl(streamUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return builder.build(
                connectTimeoutMs = 10 * 1000L,
                readTimeoutMs = 0L).create(AudioStreamService::class.java)
    }

    @JvmStatic
    fun getMediaApi(scheme: String, address: String, port: Int): MediaEventsService {
        val builder = Retrofit.Builder()
                .baseUrl("$scheme$address:$port/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        return builder.build(
                connectTimeoutMs = 10 * 1000L,
                readTimeoutMs = 0L).create(MediaEventsService::class.java)
    }

}
