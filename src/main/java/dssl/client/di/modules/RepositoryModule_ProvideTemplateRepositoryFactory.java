/*
 * Provides a TemplateRepository from RepositoryModule.provideTemplateRepository, feeding it the
 * MainDatabase got from the injected provider. Each get resolves the database, calls the module
 * and fails on a null result. The class holds only the module and provider, so every get repeats
 * the whole chain.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.data.TemplateRepository;
import dssl.client.db.MainDatabase;

import javax.inject.Provider;

public final class RepositoryModule_ProvideTemplateRepositoryFactory implements Factory<TemplateRepository> {
  private final RepositoryModule module;

  private final Provider<MainDatabase> dbProvider;

  public RepositoryModule_ProvideTemplateRepositoryFactory(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public TemplateRepository get() {
    return provideInstance(module, dbProvider);
  }

  public static TemplateRepository provideInstance(RepositoryModule module,
      Provider<MainDatabase> dbProvider) {
    // dbProvider.get runs before the module method, so an error from the database provider
    // surfaces here and provideTemplateRepository is never reached.
    return proxyProvideTemplateRepository(module, dbProvider.get());
  }

  public static RepositoryModule_ProvideTemplateRepositoryFactory create(
      RepositoryModule module, Provider<MainDatabase> dbProvider) {
    return new RepositoryModule_ProvideTemplateRepositoryFactory(module, dbProvider);
  }

  public static TemplateRepository proxyProvideTemplateRepository(RepositoryModule instance,
      MainDatabase db) {
    // A null repository triggers a NullPointerException with the shown message.
    return Preconditions.checkNotNull(instance.provideTemplateRepository(db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
