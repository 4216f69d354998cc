/*
 * Supplies a Connection to Dagger by calling ConnectionModule.provideConnection on every get, with
 * no inputs and nothing cached in this class. A null return is rejected with a
 * NullPointerException.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.network.Connection;

public final class ConnectionModule_ProvideConnectionFactory implements Factory<Connection> {
  private final ConnectionModule module;

  public ConnectionModule_ProvideConnectionFactory(ConnectionModule module) {
    this.module = module;
  }

  @Override
  public Connection get() {
    return provideInstance(module);
  }

  public static Connection provideInstance(ConnectionModule module) {
    return proxyProvideConnection(module);
  }

  /**
   * create and the public constructor do the same thing; both only keep the module for later get
   * calls.
   */
  public static ConnectionModule_ProvideConnectionFactory create(ConnectionModule module) {
    return new ConnectionModule_ProvideConnectionFactory(module);
  }

  public static Connection proxyProvideConnection(ConnectionModule instance) {
    return Preconditions.checkNotNull(instance.provideConnection(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
