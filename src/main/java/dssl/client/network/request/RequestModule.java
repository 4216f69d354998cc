/*
 * Dagger module that supplies RequestExecutor.defaultExecutor() wherever a RequestExecutor is
 * injected.
 */
package dssl.client.network.request;

import dagger.Module;
import dagger.Provides;

@Module
public class RequestModule {

    @Provides
    public RequestExecutor provideRequestExecutor() {
        return RequestExecutor.defaultExecutor();
    }
}
