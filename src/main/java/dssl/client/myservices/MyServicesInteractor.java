package dssl.client.myservices;

import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudCurrencies;
import dssl.client.models.CloudTariffs;
import dssl.client.restful.Cloud;

import java.lang.ref.WeakReference;

/**
 * Reads tariffs and services from the cloud and reports cloud sessions to the presenter, which it
 * holds weakly.
 */
public class MyServicesInteractor implements MyServicesContracts.IInteractor {

    private final WeakReference<MyServicesContracts.IInteractorOutput> weakOutput;

    public MyServicesInteractor(MyServicesContracts.IInteractorOutput output) {
        this.weakOutput = new WeakReference<>(output);
    }

    @Override
    public boolean areTariffsAvailable() {
        return CloudTariffs.areTariffsAvailable();
    }

    @Override
    public void getTariffs() {
        Cloud.getInstance().getTariffs(() -> {
            MyServicesContracts.IInteractorOutput output = weakOutput.get();
            if (output != null) output.tariffsFetched();
        }, () -> {
            MyServicesContracts.IInteractorOutput output = weakOutput.get();
            if (output != null) output.tariffsFailedToFetch();
        });
    }

    @Override
    public void getCloudCameraServices() {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output != null) output.servicesFetched(Cloud.getInstance().getCloudCameraServices());
    }

    /**
     * The symbol of the account's currency, or its code when no symbol is known.
     */
    @Override
    public String getUserCurrencySymbol() {
        String code = Cloud.getInstance().getUserCurrency();
        String symbol = CloudCurrencies.getCurrencySymbol(code);
        return symbol != null ? symbol : code;
    }

    @Override
    public void subscribeOnCloudEvents() {
        SubscriptionWindow.getCloudSubscription().subscribe(this);
    }

    @Override
    public void unsubscribeFromCloudEvents() {
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
    }

    /**
     * A session that is (or becomes) online lets the services be requested.
     */
    @Subscribe(tagged = {Subscribe.Tags.Complete, Subscribe.Tags.Produced, Subscribe.Tags.Update})
    public void onCloudSession(SessionAvailableEvent event) {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output != null && Cloud.getInstance().isOnline()) output.onCloudAvailable();
    }

    @Subscribe(tagged = {Subscribe.Tags.Failed, Subscribe.Tags.Disable})
    public void onCloudSessionLost(SessionAvailableEvent event) {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output != null) output.onCloudShutdown();
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onCloudShutdown(CloudShutdownEvent event) {
        MyServicesContracts.IInteractorOutput output = weakOutput.get();
        if (output != null) output.onCloudShutdown();
    }
}
