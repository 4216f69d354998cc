package dssl.client.network;

import io.reactivex.Single;

import retrofit2.http.GET;

/**
 * The video server's SDK API as TrassirVerificationApi reaches it: the reply of GET version.
 */
public interface TrassirSdkService {
    @GET("version")
    Single<String> getVersion();
}
