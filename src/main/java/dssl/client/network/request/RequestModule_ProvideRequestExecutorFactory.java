/*
 * Hands out the RequestExecutor from RequestModule through Dagger's Factory interface: get(),
 * provideInstance() and proxyProvideRequestExecutor() all end in module.provideRequestExecutor().
 * A null result makes Preconditions.checkNotNull throw with the given message.
 */
package dssl.client.network.request;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RequestModule_ProvideRequestExecutorFactory implements Factory<RequestExecutor> {
  private final RequestModule module;

  /**
   * The module is kept and asked again on every get(); nothing is cached here.
   */
  public RequestModule_ProvideRequestExecutorFactory(RequestModule module) {
    this.module = module;
  }

  @Override
  public RequestExecutor get() {
    return provideInstance(module);
  }

  public static RequestExecutor provideInstance(RequestModule module) {
    return proxyProvideRequestExecutor(module);
  }

  public static RequestModule_ProvideRequestExecutorFactory create(RequestModule module) {
    return new RequestModule_ProvideRequestExecutorFactory(module);
  }

  public static RequestExecutor proxyProvideRequestExecutor(RequestModule instance) {
    return Preconditions.checkNotNull(instance.provideRequestExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
