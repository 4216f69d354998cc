/*
 * Dagger members injector that fills the ccm field of a ScreenVideo2 with a CloudConnectionManager
 * taken from its provider.
 */
package dssl.client.screens;

import dagger.MembersInjector;

import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class ScreenVideo2_MembersInjector implements MembersInjector<ScreenVideo2> {
  private final Provider<CloudConnectionManager> ccmProvider;

  public ScreenVideo2_MembersInjector(Provider<CloudConnectionManager> ccmProvider) {
    this.ccmProvider = ccmProvider;
  }

  public static MembersInjector<ScreenVideo2> create(Provider<CloudConnectionManager> ccmProvider) {
    return new ScreenVideo2_MembersInjector(ccmProvider);
  }

  @Override
  public void injectMembers(ScreenVideo2 instance) {
    // Each call takes a new value from the provider, so the instance gets whatever that provider
    // supplies at this moment.
    injectCcm(instance, ccmProvider.get());
  }

  // Static so a caller holding a manager can set the field without a provider.
  public static void injectCcm(ScreenVideo2 instance, CloudConnectionManager ccm) {
    instance.ccm = ccm;
  }
}
