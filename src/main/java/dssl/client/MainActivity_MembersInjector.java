/*
 * Dagger members injector that fills four fields of a MainActivity from providers held since
 * construction. injectMembers calls get on each provider in the order billing manager, connection,
 * cloud, cloud connection manager, and assigns each result straight into the activity's field, so
 * those fields must be non-private and reachable from this package. The static inject methods let
 * generated components set a single field without building an injector.
 */
package dssl.client;

import dagger.MembersInjector;

import dssl.client.billing.BillingManager;
import dssl.client.network.Connection;
import dssl.client.restful.Cloud;
import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<Connection> mConnectionProvider;

  private final Provider<Cloud> mCloudProvider;

  private final Provider<CloudConnectionManager> cloudConnectionManagerProvider;

  public MainActivity_MembersInjector(Provider<BillingManager> billingManagerProvider,
      Provider<Connection> mConnectionProvider, Provider<Cloud> mCloudProvider,
      Provider<CloudConnectionManager> cloudConnectionManagerProvider) {
    this.billingManagerProvider = billingManagerProvider;
    this.mConnectionProvider = mConnectionProvider;
    this.mCloudProvider = mCloudProvider;
    this.cloudConnectionManagerProvider = cloudConnectionManagerProvider;
  }

  /**
   * Factory used by generated components; it does the same as the constructor.
   */
  public static MembersInjector<MainActivity> create(
      Provider<BillingManager> billingManagerProvider,
      Provider<Connection> mConnectionProvider, Provider<Cloud> mCloudProvider,
      Provider<CloudConnectionManager> cloudConnectionManagerProvider) {
    return new MainActivity_MembersInjector(billingManagerProvider, mConnectionProvider, mCloudProvider, cloudConnectionManagerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Each provider is asked for its instance at injection time, so the binding's scope decides
    // whether the activity gets a shared or a fresh object.
    injectBillingManager(instance, billingManagerProvider.get());
    injectMConnection(instance, mConnectionProvider.get());
    injectMCloud(instance, mCloudProvider.get());
    injectCloudConnectionManager(instance, cloudConnectionManagerProvider.get());
  }

  public static void injectBillingManager(MainActivity instance, BillingManager billingManager) {
    instance.billingManager = billingManager;
  }

  public static void injectMConnection(MainActivity instance, Connection mConnection) {
    instance.mConnection = mConnection;
  }

  public static void injectMCloud(MainActivity instance, Cloud mCloud) {
    instance.mCloud = mCloud;
  }

  public static void injectCloudConnectionManager(MainActivity instance,
      CloudConnectionManager cloudConnectionManager) {
    instance.cloudConnectionManager = cloudConnectionManager;
  }
}
