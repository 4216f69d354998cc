/*
 * Dagger members injector for SplashScreenActivity that sets its connection and settings fields
 * from two providers.
 */
package dssl.client.screens;

import dagger.MembersInjector;

import dssl.client.network.Connection;
import dssl.client.restful.Settings;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class SplashScreenActivity_MembersInjector implements MembersInjector<SplashScreenActivity> {
  private final Provider<Connection> connectionProvider;

  private final Provider<Settings> settingsProvider;

  public SplashScreenActivity_MembersInjector(Provider<Connection> connectionProvider,
      Provider<Settings> settingsProvider) {
    this.connectionProvider = connectionProvider;
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector<SplashScreenActivity> create(
      Provider<Connection> connectionProvider, Provider<Settings> settingsProvider) {
    return new SplashScreenActivity_MembersInjector(connectionProvider, settingsProvider);
  }

  @Override
  public void injectMembers(SplashScreenActivity instance) {
    // Connection is set before Settings. A new value is taken from each provider on every
    // injectMembers call.
    injectConnection(instance, connectionProvider.get());
    injectSettings(instance, settingsProvider.get());
  }

  // The static setters let a caller that already holds the objects fill one field at a time
  // without a provider.
  public static void injectConnection(SplashScreenActivity instance, Connection connection) {
    instance.connection = connection;
  }

  public static void injectSettings(SplashScreenActivity instance, Settings settings) {
    instance.settings = settings;
  }
}
