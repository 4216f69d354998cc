/*
 * Builds the application's object graph from the supplied modules and hands out shared instances
 * of Context, Settings, Connection, Cloud, MainDatabase, ServerRepository, CloudConnectionManager
 * and BillingManager. The Builder collects the modules, creating defaults for every module except
 * AppModule. initialize then wraps each module factory in DoubleCheck, so each dependency is
 * created lazily on its first get and reused for the component's lifetime. The provide methods and
 * the inject methods both read from these same cached providers, so an activity and a screen
 * receive the identical Cloud or CloudConnectionManager object.
 */
package dssl.client.di.components;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import dssl.client.MainActivity;
import dssl.client.MainActivity_MembersInjector;
import dssl.client.billing.BillingInteractor;
import dssl.client.billing.BillingInteractor_MembersInjector;
import dssl.client.billing.BillingManager;
import dssl.client.billing.services.PurchaseConfirmation;
import dssl.client.billing.services.PurchaseConfirmation_MembersInjector;
import dssl.client.data.ServerRepository;
import dssl.client.db.MainDatabase;
import dssl.client.di.modules.AppModule;
import dssl.client.di.modules.AppModule_ProvideContextFactory;
import dssl.client.di.modules.AppModule_ProvideDatabaseFactory;
import dssl.client.di.modules.AppModule_ProvideSettingsFactory;
import dssl.client.di.modules.BillingModule;
import dssl.client.di.modules.BillingModule_ProvideBillingManagerFactory;
import dssl.client.di.modules.CloudModule;
import dssl.client.di.modules.CloudModule_ProvideCloudFactory;
import dssl.client.di.modules.ConnectionModule;
import dssl.client.di.modules.ConnectionModule_ProvideCCMFactory;
import dssl.client.di.modules.ConnectionModule_ProvideCloudConnectionsSizeFactory;
import dssl.client.di.modules.ConnectionModule_ProvideConnectionFactory;
import dssl.client.di.modules.RepositoryModule;
import dssl.client.di.modules.RepositoryModule_ProvideServerRepositoryFactory;
import dssl.client.network.Connection;
import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;
import dssl.client.screens.ScreenReview;
import dssl.client.screens.ScreenReview_MembersInjector;
import dssl.client.screens.ScreenVideo2;
import dssl.client.screens.ScreenVideo2_MembersInjector;
import dssl.client.screens.SplashScreenActivity;
import dssl.client.screens.SplashScreenActivity_MembersInjector;
import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each provider field is assigned once in initialize and is never replaced afterwards.
   */
  private Provider<Context> provideContextProvider;

  private Provider<Settings> provideSettingsProvider;

  private Provider<Connection> provideConnectionProvider;

  private Provider<Cloud> provideCloudProvider;

  private Provider<Integer> provideCloudConnectionsSizeProvider;

  private Provider<MainDatabase> provideDatabaseProvider;

  private Provider<ServerRepository> provideServerRepositoryProvider;

  private Provider<CloudConnectionManager> provideCCMProvider;

  private Provider<BillingManager> provideBillingManagerProvider;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order of assignment matters. A factory captures the provider fields passed to it at
   * creation time, so a provider must be assigned before any factory that depends on it. For
   * example, provideCCMProvider needs the size, repository and cloud providers to be assigned
   * first, or it would capture null.
   */
  private void initialize(final Builder builder) {
    this.provideContextProvider =
        DoubleCheck.provider(AppModule_ProvideContextFactory.create(builder.appModule));
    this.provideSettingsProvider =
        DoubleCheck.provider(AppModule_ProvideSettingsFactory.create(builder.appModule));
    this.provideConnectionProvider =
        DoubleCheck.provider(
            ConnectionModule_ProvideConnectionFactory.create(builder.connectionModule));
    // Cloud depends on both Context and Connection. Its first get therefore also creates those two
    // instances if they do not exist yet.
    this.provideCloudProvider =
        DoubleCheck.provider(
            CloudModule_ProvideCloudFactory.create(
                builder.cloudModule, provideContextProvider, provideConnectionProvider));
    // The Integer produced here is derived from the Context. DoubleCheck caches it, so it is
    // computed only once even if the underlying values change later.
    this.provideCloudConnectionsSizeProvider =
        DoubleCheck.provider(
            ConnectionModule_ProvideCloudConnectionsSizeFactory.create(
                builder.connectionModule, provideContextProvider));
    this.provideDatabaseProvider =
        DoubleCheck.provider(AppModule_ProvideDatabaseFactory.create(builder.appModule));
    // ServerRepository is built on the cached MainDatabase, so every repository user shares one
    // database instance.
    this.provideServerRepositoryProvider =
        DoubleCheck.provider(
            RepositoryModule_ProvideServerRepositoryFactory.create(
                builder.repositoryModule, provideDatabaseProvider));
    // CloudConnectionManager is the deepest chain in the graph. Its first get may create the
    // Context, Connection, Cloud, MainDatabase and ServerRepository, plus the connection-size
    // value.
    this.provideCCMProvider =
        DoubleCheck.provider(
            ConnectionModule_ProvideCCMFactory.create(
                builder.connectionModule,
                provideCloudConnectionsSizeProvider,
                provideServerRepositoryProvider,
                provideCloudProvider));
    // BillingManager shares the Cloud singleton, so it sees the same cloud state as the screens
    // that receive Cloud directly.
    this.provideBillingManagerProvider =
        DoubleCheck.provider(
            BillingModule_ProvideBillingManagerFactory.create(
                builder.billingModule, provideCloudProvider));
  }

  /**
   * Repeated calls return the same object because the provider caches after the first get.
   */
  @Override
  public Context provideContext() {
    return provideContextProvider.get();
  }

  @Override
  public Settings provideSettings() {
    return provideSettingsProvider.get();
  }

  @Override
  public Cloud provideCloud() {
    return provideCloudProvider.get();
  }

  @Override
  public CloudConnectionManager provideCCM() {
    return provideCCMProvider.get();
  }

  /**
   * Each inject overload fills the target's dependency fields and returns nothing. It must be
   * called on an instance that already exists, such as an activity in its creation step.
   */
  @Override
  public void inject(ScreenReview to) {
    injectScreenReview(to);
  }

  @Override
  public void inject(PurchaseConfirmation to) {
    injectPurchaseConfirmation(to);
  }

  @Override
  public void inject(MainActivity to) {
    injectMainActivity(to);
  }

  @Override
  public void inject(BillingInteractor to) {
    injectBillingInteractor(to);
  }

  @Override
  public void inject(ScreenVideo2 to) {
    injectScreenVideo2(to);
  }

  @Override
  public void inject(SplashScreenActivity to) {
    injectSplashScreenActivity(to);
  }

  /**
   * The get call here may be the first one for the CloudConnectionManager. In that case it
   * triggers construction of its whole dependency chain on the calling thread.
   */
  private ScreenReview injectScreenReview(ScreenReview instance) {
    ScreenReview_MembersInjector.injectCcm(instance, provideCCMProvider.get());
    return instance;
  }

  private PurchaseConfirmation injectPurchaseConfirmation(PurchaseConfirmation instance) {
    PurchaseConfirmation_MembersInjector.injectCloud(instance, provideCloudProvider.get());
    return instance;
  }

  /**
   * MainActivity receives four singletons. A later ScreenVideo2 or ScreenReview injection gets the
   * same CloudConnectionManager object that was set here.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    MainActivity_MembersInjector.injectBillingManager(instance, provideBillingManagerProvider.get());
    MainActivity_MembersInjector.injectMConnection(instance, provideConnectionProvider.get());
    MainActivity_MembersInjector.injectMCloud(instance, provideCloudProvider.get());
    MainActivity_MembersInjector.injectCloudConnectionManager(instance, provideCCMProvider.get());
    return instance;
  }

  /**
   * The billing API field is filled with the same BillingManager that MainActivity receives.
   */
  private BillingInteractor injectBillingInteractor(BillingInteractor instance) {
    BillingInteractor_MembersInjector.injectCloud(instance, provideCloudProvider.get());
    BillingInteractor_MembersInjector.injectBillingApi(
        instance, provideBillingManagerProvider.get());
    return instance;
  }

  private ScreenVideo2 injectScreenVideo2(ScreenVideo2 instance) {
    ScreenVideo2_MembersInjector.injectCcm(instance, provideCCMProvider.get());
    return instance;
  }

  /**
   * Only Connection and Settings are needed here, so injecting this activity does not create the
   * Cloud or the database.
   */
  private SplashScreenActivity injectSplashScreenActivity(SplashScreenActivity instance) {
    SplashScreenActivity_MembersInjector.injectConnection(instance, provideConnectionProvider.get());
    SplashScreenActivity_MembersInjector.injectSettings(instance, provideSettingsProvider.get());
    return instance;
  }

  /**
   * Collects modules before the graph is built. Calling a setter again replaces the module set
   * earlier.
   */
  public static final class Builder {
    private AppModule appModule;

    private ConnectionModule connectionModule;

    private CloudModule cloudModule;

    private RepositoryModule repositoryModule;

    private BillingModule billingModule;

    private Builder() {
    }

    /**
     * AppModule is required because it supplies the Context and the database. The other modules
     * have no-argument defaults that are created when left unset.
     */
    public AppComponent build() {
      if (appModule == null) {
        // The failure happens here in build, not later when a dependency is first requested.
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (connectionModule == null) {
        this.connectionModule = new ConnectionModule();
      }
      if (cloudModule == null) {
        this.cloudModule = new CloudModule();
      }
      if (repositoryModule == null) {
        this.repositoryModule = new RepositoryModule();
      }
      if (billingModule == null) {
        this.billingModule = new BillingModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      // checkNotNull throws on null, so a null can never be stored. Returning this allows chained
      // calls.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder cloudModule(CloudModule cloudModule) {
      this.cloudModule = Preconditions.checkNotNull(cloudModule);
      return this;
    }

    public Builder connectionModule(ConnectionModule connectionModule) {
      this.connectionModule = Preconditions.checkNotNull(connectionModule);
      return this;
    }

    public Builder repositoryModule(RepositoryModule repositoryModule) {
      this.repositoryModule = Preconditions.checkNotNull(repositoryModule);
      return this;
    }

    public Builder billingModule(BillingModule billingModule) {
      this.billingModule = Preconditions.checkNotNull(billingModule);
      return this;
    }
  }
}
