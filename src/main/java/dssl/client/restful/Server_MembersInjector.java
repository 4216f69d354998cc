/*
 * Fills a Server's connection field under Dagger's MembersInjector contract. create wraps a
 * Provider<Connection>, and injectMembers asks that provider for a Connection on each call. It
 * then passes the result to injectConnection, which assigns the field directly.
 */
package dssl.client.restful;

import dagger.MembersInjector;

import dssl.client.network.Connection;

import javax.inject.Provider;

public final class Server_MembersInjector implements MembersInjector<Server> {
  private final Provider<Connection> connectionProvider;

  public Server_MembersInjector(Provider<Connection> connectionProvider) {
    this.connectionProvider = connectionProvider;
  }

  public static MembersInjector<Server> create(Provider<Connection> connectionProvider) {
    return new Server_MembersInjector(connectionProvider);
  }

  @Override
  public void injectMembers(Server instance) {
    injectConnection(instance, connectionProvider.get());
  }

  public static void injectConnection(Server instance, Connection connection) {
    instance.connection = connection;
  }
}
