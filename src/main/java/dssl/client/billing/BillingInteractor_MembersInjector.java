/*
 * Dagger members injector that fills BillingInteractor's package-private cloud and billingApi
 * fields from providers. injectMembers takes one value from each provider per call and assigns
 * cloud before billingApi. The static inject methods let callers set a single field directly.
 */
package dssl.client.billing;

import dagger.MembersInjector;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class BillingInteractor_MembersInjector implements MembersInjector<BillingInteractor> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<BillingManager> billingApiProvider;

  public BillingInteractor_MembersInjector(
      Provider<Cloud> cloudProvider, Provider<BillingManager> billingApiProvider) {
    this.cloudProvider = cloudProvider;
    this.billingApiProvider = billingApiProvider;
  }

  public static MembersInjector<BillingInteractor> create(
      Provider<Cloud> cloudProvider, Provider<BillingManager> billingApiProvider) {
    return new BillingInteractor_MembersInjector(cloudProvider, billingApiProvider);
  }

  @Override
  public void injectMembers(BillingInteractor instance) {
    injectCloud(instance, cloudProvider.get());
    injectBillingApi(instance, billingApiProvider.get());
  }

  public static void injectCloud(BillingInteractor instance, Cloud cloud) {
    instance.cloud = cloud;
  }

  public static void injectBillingApi(BillingInteractor instance, BillingManager billingApi) {
    instance.billingApi = billingApi;
  }
}
