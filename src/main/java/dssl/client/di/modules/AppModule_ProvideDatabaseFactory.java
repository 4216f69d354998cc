/*
 * Supplies a MainDatabase to Dagger by sending each get call through provideInstance to
 * AppModule.provideDatabase and rejecting a null result. This class keeps no instance, so every
 * get call reaches the module again.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.db.MainDatabase;

public final class AppModule_ProvideDatabaseFactory implements Factory<MainDatabase> {
  private final AppModule module;

  public AppModule_ProvideDatabaseFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public MainDatabase get() {
    return provideInstance(module);
  }

  public static MainDatabase provideInstance(AppModule module) {
    return proxyProvideDatabase(module);
  }

  public static AppModule_ProvideDatabaseFactory create(AppModule module) {
    return new AppModule_ProvideDatabaseFactory(module);
  }

  /**
   * Preconditions.checkNotNull throws a NullPointerException with the given message when
   * provideDatabase returns null.
   */
  public static MainDatabase proxyProvideDatabase(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideDatabase(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
