/*
 * Supplies Settings to Dagger by forwarding each get call through provideInstance to
 * AppModule.provideSettings. This class keeps no result, so repeated calls reach the module each
 * time.
 */
package dssl.client.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dssl.client.restful.Settings;

public final class AppModule_ProvideSettingsFactory implements Factory<Settings> {
  private final AppModule module;

  public AppModule_ProvideSettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Settings get() {
    return provideInstance(module);
  }

  public static Settings provideInstance(AppModule module) {
    return proxyProvideSettings(module);
  }

  public static AppModule_ProvideSettingsFactory create(AppModule module) {
    return new AppModule_ProvideSettingsFactory(module);
  }

  /**
   * A null from provideSettings makes checkNotNull throw a NullPointerException instead of handing
   * null on to the caller.
   */
  public static Settings proxyProvideSettings(AppModule instance) {
    return Preconditions.checkNotNull(instance.provideSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
