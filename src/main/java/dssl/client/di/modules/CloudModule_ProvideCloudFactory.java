/*
 * Produces a Cloud for Dagger from CloudModule.provideCloud, feeding it an Android Context and a
 * Connection taken from two injected providers. Each get asks both providers, context first and
 * then connection, and throws if the module returns null. No result is kept here, so reuse across
 * calls rests on the providers and the module.
 */
package dssl.client.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.network.Connection;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class CloudModule_ProvideCloudFactory implements Factory<Cloud> {
  private final CloudModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Connection> connectionProvider;

  public CloudModule_ProvideCloudFactory(CloudModule module, Provider<Context> contextProvider,
      Provider<Connection> connectionProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.connectionProvider = connectionProvider;
  }

  @Override
  public Cloud get() {
    return provideInstance(module, contextProvider, connectionProvider);
  }

  public static Cloud provideInstance(CloudModule module, Provider<Context> contextProvider,
      Provider<Connection> connectionProvider) {
    // Java evaluates arguments left to right, so contextProvider.get runs first; if it throws,
    // connectionProvider is never asked.
    return proxyProvideCloud(module, contextProvider.get(), connectionProvider.get());
  }

  public static CloudModule_ProvideCloudFactory create(CloudModule module,
      Provider<Context> contextProvider, Provider<Connection> connectionProvider) {
    return new CloudModule_ProvideCloudFactory(module, contextProvider, connectionProvider);
  }

  public static Cloud proxyProvideCloud(CloudModule instance, Context context,
      Connection connection) {
    // A null from provideCloud becomes a NullPointerException carrying the shown message.
    return Preconditions.checkNotNull(instance.provideCloud(context, connection), "Cannot return null from a non-@Nullable @Provides method");
  }
}
