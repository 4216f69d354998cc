/*
 * Dagger members injector that fills the cloud field of a PurchaseConfirmation from a Provider of
 * Cloud. injectMembers asks the provider once per call, and the static injectCloud sets the field
 * directly.
 */
package dssl.client.billing.services;

import dagger.MembersInjector;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class PurchaseConfirmation_MembersInjector implements MembersInjector<PurchaseConfirmation> {
  private final Provider<Cloud> cloudProvider;

  public PurchaseConfirmation_MembersInjector(Provider<Cloud> cloudProvider) {
    this.cloudProvider = cloudProvider;
  }

  public static MembersInjector<PurchaseConfirmation> create(Provider<Cloud> cloudProvider) {
    return new PurchaseConfirmation_MembersInjector(cloudProvider);
  }

  @Override
  public void injectMembers(PurchaseConfirmation instance) {
    // The provider is queried on every injection, so whether instances share one Cloud depends on
    // how the provider is scoped.
    injectCloud(instance, cloudProvider.get());
  }

  public static void injectCloud(PurchaseConfirmation instance, Cloud cloud) {
    // Writes the field directly, so PurchaseConfirmation.cloud cannot be private for this to
    // compile.
    instance.cloud = cloud;
  }
}
