/*
 * Declares a GET for AAC audio in which the fixed stream and container values are followed by the
 * channel, sample-rate and bit-rate values, so token t with 1, 16000 and 32000 gives
 * /media/t?stream=audio&container=aac&channels=1&samplerate=16000&bitrate=32000.
 */
package dssl.client.network

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface AudioStreamService {
    @Streaming
    @GET("/media/{token}?stream=audio&container=aac")
    @Headers(
            "User-Agent: Android TRASSIR Client",
            "Accept: audio/aac",
            "Connection: close")
    fun getAacStream(
            @Path("token") token: String,
            @Query("channels") channelCount: Int,
            @Query("samplerate") sampleRate: Int,
            @Query("bitrate") bitRate: Int
    ) : Observable<ResponseBody>
}
