/*
 * Provides a ServerRepository built by RepositoryModule.provideServerRepository from a
 * MainDatabase. Each get first resolves the database from the injected provider, then calls the
 * module, then rejects a null result. Nothing is stored between calls, so a second get asks the
 * database provider again and may yield a different repository unless the provider or module
 * reuses instances.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.data.ServerRepository;
import dssl.client.db.MainDatabase;

import javax.inject.Provider;

public final class RepositoryModule_ProvideServerRepositoryFactory implements Factory<ServerRepository> {
  private final RepositoryModule module;

  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideServerRepositoryFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public ServerRepository get() {
    return provideInstance(module, dbProvider);
  }

  public static ServerRepository provideInstance(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return proxyProvideServerRepository(module, dbProvider.get());
  }

  public static RepositoryModule_ProvideServerRepositoryFactory create(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideServerRepositoryFactory(module, dbProvider);
  }

  /**
   * checkNotNull throws a NullPointerException with the message when the module returns null.
   */
  public static ServerRepository proxyProvideServerRepository(RepositoryModule instance,
      MainDatabase db) {
    return Preconditions.checkNotNull(instance.provideServerRepository(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
