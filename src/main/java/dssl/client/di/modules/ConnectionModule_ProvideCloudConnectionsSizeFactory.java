/*
 * Supplies the Integer size binding by calling ConnectionModule.provideCloudConnectionsSize with a
 * Context from the injected provider. Unlike the object factories it applies no null check,
 * because the module method returns a primitive int that cannot be null.
 */
package dssl.client.di.modules;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectionModule_ProvideCloudConnectionsSizeFactory implements Factory<Integer> {
  private final ConnectionModule module;

  private final Provider<Context> contextProvider;

  public ConnectionModule_ProvideCloudConnectionsSizeFactory(ConnectionModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Integer get() {
    return provideInstance(module, contextProvider);
  }

  public static Integer provideInstance(ConnectionModule module,
      Provider<Context> contextProvider) {
    return proxyProvideCloudConnectionsSize(module, contextProvider.get());
  }

  public static ConnectionModule_ProvideCloudConnectionsSizeFactory create(
      ConnectionModule module, Provider<Context> contextProvider) {
    return new ConnectionModule_ProvideCloudConnectionsSizeFactory(module, contextProvider);
  }

  /**
   * The int returned here is autoboxed to Integer in provideInstance, so get never returns null.
   */
  public static int proxyProvideCloudConnectionsSize(ConnectionModule instance, Context context) {
    return instance.provideCloudConnectionsSize(context);
  }
}
