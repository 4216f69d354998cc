/*
 * Sets ScreenReview's ccm field, taking a value from the provider on each injectMembers call;
 * injectCcm can also be called directly with an instance in hand.
 */
package dssl.client.screens;

import dagger.MembersInjector;

import dssl.client.util.CloudConnectionManager;

import javax.inject.Provider;

public final class ScreenReview_MembersInjector implements MembersInjector<ScreenReview> {
  private final Provider<CloudConnectionManager> ccmProvider;

  public ScreenReview_MembersInjector(Provider<CloudConnectionManager> ccmProvider) {
    this.ccmProvider = ccmProvider;
  }

  public static MembersInjector<ScreenReview> create(Provider<CloudConnectionManager> ccmProvider) {
    return new ScreenReview_MembersInjector(ccmProvider);
  }

  @Override
  public void injectMembers(ScreenReview instance) {
    injectCcm(instance, ccmProvider.get());
  }

  public static void injectCcm(ScreenReview instance, CloudConnectionManager ccm) {
    instance.ccm = ccm;
  }
}
