/*
 * Builds a BillingManager for Dagger. Each get resolves a Cloud from the injected provider, passes
 * it to BillingModule.provideBillingManager and rejects a null result. The Cloud provider is asked
 * again on every get, so whether the same Cloud is reused depends on that provider, not on this
 * class.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.billing.BillingManager;
import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class BillingModule_ProvideBillingManagerFactory implements Factory<BillingManager> {
  private final BillingModule module;

  private final Provider<Cloud> cloudProvider;

  public BillingModule_ProvideBillingManagerFactory(BillingModule module,
      Provider<Cloud> cloudProvider) {
    this.module = module;
    this.cloudProvider = cloudProvider;
  }

  @Override
  public BillingManager get() {
    return provideInstance(module, cloudProvider);
  }

  /**
   * The static form lets callers supply their own module and provider; cloudProvider.get runs
   * before the module method is reached.
   */
  public static BillingManager provideInstance(BillingModule module,
      Provider<Cloud> cloudProvider) {
    return proxyProvideBillingManager(module, cloudProvider.get());
  }

  public static BillingModule_ProvideBillingManagerFactory create(BillingModule module,
      Provider<Cloud> cloudProvider) {
    return new BillingModule_ProvideBillingManagerFactory(module, cloudProvider);
  }

  /**
   * checkNotNull throws a NullPointerException when provideBillingManager returns null.
   */
  public static BillingManager proxyProvideBillingManager(BillingModule instance, Cloud cloud) {
    return Preconditions.checkNotNull(instance.provideBillingManager(cloud), "Cannot return null from a non-@Nullable @Provides method");
  }
}
