/*
 * Declares GETs resolved against the base URL path by token. getJpegFrame returns one buffered
 * response as a Single, while getMjpegStream is marked @Streaming, so its body is read from the
 * connection as it arrives and must be closed by the consumer.
 */
package dssl.client.network

import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Streaming

interface VideoStreamService {

    @GET("{token}")
    @Headers(
            "User-Agent: Android TRASSIR Client",
            "Accept: image/jpeg")
    fun getJpegFrame(@Path("token") token: String) : Single<ResponseBody>

    @Streaming
    @GET("{token}")
    @Headers(
            "User-Agent: Android TRASSIR Client",
            "Accept: image/jpeg",
            "Connection: close")
    fun getMjpegStream(@Path("token") token: String) : Observable<ResponseBody>

}
