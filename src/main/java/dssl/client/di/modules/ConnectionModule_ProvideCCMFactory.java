/*
 * Assembles a CloudConnectionManager through ConnectionModule.provideCCM from three injected
 * values: an Integer size, a ServerRepository and a Cloud. On each get the three providers are
 * asked in that order and their results go straight to the module method. A null manager is turned
 * into a NullPointerException.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.data.ServerRepository;
import dssl.client.restful.Cloud;
import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class ConnectionModule_ProvideCCMFactory implements Factory<CloudConnectionManager> {
  private final ConnectionModule module;

  /**
   * Boxed Integer supplier; its value is unboxed to int when passed on to proxyProvideCCM.
   */
  private final Provider<Integer> sizeProvider;

  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<Cloud> cloudProvider;

  public ConnectionModule_ProvideCCMFactory(ConnectionModule module,
      Provider<Integer> sizeProvider, Provider<ServerRepository> serverRepositoryProvider,
      Provider<Cloud> cloudProvider) {
    this.module = module;
    this.sizeProvider = sizeProvider;
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.cloudProvider = cloudProvider;
  }

  @Override
  public CloudConnectionManager get() {
    return provideInstance(module, sizeProvider, serverRepositoryProvider, cloudProvider);
  }

  public static CloudConnectionManager provideInstance(ConnectionModule module,
      Provider<Integer> sizeProvider, Provider<ServerRepository> serverRepositoryProvider,
      Provider<Cloud> cloudProvider) {
    // sizeProvider.get returns Integer while proxyProvideCCM takes int, so a null Integer would
    // throw a NullPointerException on unboxing before provideCCM runs.
    return proxyProvideCCM(module, sizeProvider.get(), serverRepositoryProvider.get(), cloudProvider.get());
  }

  public static ConnectionModule_ProvideCCMFactory create(ConnectionModule module,
      Provider<Integer> sizeProvider, Provider<ServerRepository> serverRepositoryProvider,
      Provider<Cloud> cloudProvider) {
    return new ConnectionModule_ProvideCCMFactory(module, sizeProvider, serverRepositoryProvider, cloudProvider);
  }

  /**
   * Takes the size as a primitive int, so a caller holding a plain number, such as 4, can call
   * this without any provider.
   */
  public static CloudConnectionManager proxyProvideCCM(ConnectionModule instance, int size,
      ServerRepository serverRepository, Cloud cloud) {
    return Preconditions.checkNotNull(instance.provideCCM(size, serverRepository, cloud), "Cannot return null from a non-@Nullable @Provides method");
  }
}
