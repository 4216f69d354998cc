/*
 * Passes cloud, channel and template events on to the navigation presenter and answers its
 * questions about the cloud account. The presenter calls subscribeOnCloudEvents to register this
 * object on the cloud and channel subscriptions and as a template listener, and
 * unsubscribeFromCloudEvents removes all three; the annotated handlers and the listener callbacks
 * can only fire in between. Each handler fetches the presenter through a weak reference and drops
 * the event if the presenter has been collected. The query methods read the Cloud given to the
 * constructor.
 */
package dssl.client.navigationbar;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudBalanceChanged;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.ScanningChannelsEvent;
import dssl.client.events.ServerShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateChannelsEvent;
import dssl.client.models.CloudCurrencies;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.restful.Settings;
import dssl.client.restful.Template;

import java.lang.ref.WeakReference;

public class TrassirNavigationInteractor implements TrassirNavigationContracts.TrassirNavigationInteractor, Settings.TemplatesListener {

    /**
     * Held weakly so that this interactor, which stays registered with event sources, does not on
     * its own keep the presenter reachable.
     */
    private WeakReference<TrassirNavigationContracts.TrassirNavigationInteractorOutput> weakOutput;

    /**
     * May be null. isCloudAvailable is the only getter that checks, so callers test it before
     * using the others, as the presenter does.
     */
    private Cloud cloud;

    public TrassirNavigationInteractor(TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter, Cloud cloud) {
        this.weakOutput = new WeakReference<>(presenter);
        this.cloud = cloud;
    }

    @Override
    public boolean isCloudAvailable() {
        return cloud != null;
    }

    @Override
    public boolean isCloudOnline() {
        return cloud.isOnline();
    }

    @Override
    public Server.AvailabilityState getCloudAvailabilityState() {
        return cloud.getAvailability();
    }

    @Override
    public String getCloudUser() {
        return cloud.user;
    }

    @Override
    public String getUserCurrency() {
        return cloud.getUserCurrency();
    }

    @Override
    public float getUserBalance() {
        return cloud.getUserBalance();
    }

    @Override
    public float getUserMaxNegativeBalance() {
        return cloud.getUserMaxNegativeBalance();
    }

    @Override
    public boolean userHasDefinedCurrency() {
        return cloud.userHasDefinedCurrency();
    }

    @Override
    public String getCurrencySymbol(String code) {
        return CloudCurrencies.getCurrencySymbol(code);
    }

    @Override
    public boolean canUserReplenishBalance() {
        // True only for a user who is neither a legal entity nor a partner and whose pay system is
        // enabled; the presenter uses this to pick the individual balance label.
        return !cloud.isUserLegalEntity() && !cloud.isPartner() && cloud.isPaySystemEnable();
    }

    @Override
    public void subscribeOnCloudEvents() {
        // Enumeration started through this subscription is asked to leave out disabled and offline
        // servers.
        EnumerateChannels.Params params = new EnumerateChannels.Params();
        params.allowFromDisabledServers = false;
        params.allowFromOfflineServers = false;

        SubscriptionWindow.getCloudSubscription().subscribe(this);
        SubscriptionWindow.getChannelSubscription().enumerateWithParams(params).subscribe(this);

        // MainActivity.settings must be non-null here, unlike in the doorway, which guards against
        // a missing settings object.
        MainActivity.settings.template_listeners.add(this); // Subscribe to template updates
    }

    @Override
    public void unsubscribeFromCloudEvents() {
        // Must mirror subscribeOnCloudEvents step for step so that no registration is left behind
        // after the view is gone.
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        SubscriptionWindow.getChannelSubscription().unsubscribe(this);
        MainActivity.settings.template_listeners.remove(this);
    }

    @Override
    public void onAdded(Template template) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.templateCountChanged();
        }
    }

    @Override
    public void onRemoved(Template template) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.templateCountChanged();
        }
    }

    @Override
    public void onUpdate(Template template) {
    }

    @Subscribe
    public void cloudBalanceChanged(CloudBalanceChanged event) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.cloudBalanceChanged(getUserBalance());
        }
    }

    @Subscribe
    public void cloudSessionAvailable(SessionAvailableEvent event) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.cloudAvailabilityChanged();
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onCloudShutdown(CloudShutdownEvent event) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.cloudShutdowned();
        }
    }

    @Subscribe(tagged = {Subscribe.Tags.Finish, Subscribe.Tags.Complete})
    public void onFinishEnumerateCloudCameras(EnumerateCloudCameras c) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.channelCountChanged();
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onFinishEnumerateChannels(EnumerateChannels c) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.channelCountChanged();
        }
    }

    @Subscribe
    public void onServerShutdownEvent(ServerShutdownEvent e) {
        TrassirNavigationContracts.TrassirNavigationInteractorOutput presenter = weakOutput.get();
        if (presenter != null) {
            presenter.channelCountChanged();
        }
    }

    @Subscribe(tagged = {
            Subscribe.Tags.Restarting, Subscribe.Tags.Finish
    })
    public void onFinishUpdateChannels(ScanningChannelsEvent c) {
    }

    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void onFinishUpdateRegistratorChannels(UpdateChannelsEvent c) {
    }
}
