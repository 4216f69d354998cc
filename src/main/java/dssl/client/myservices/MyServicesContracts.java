package dssl.client.myservices;

import androidx.annotation.NonNull;

import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.restful.ChannelId;

import java.util.List;

/**
 * Contracts of the "my services" screen: the list of the account's paid cloud channels with their
 * tariffs and the total monthly price.
 */
public class MyServicesContracts {

    public interface IView {
        void addServiceItem(AbstractListingItem serviceEntity);
        void addServiceList(List<AbstractListingItem> listOfItems);
        void showNoServicesLayout();
        void showLoading();
        void setTotalPrice(double price, String currencySymbol);
    }

    public interface IPresenter {
        void onViewReady();
        void onViewDestroy();
        void updateServices();
        void selectedServiceForChannel(@NonNull ChannelId channelId);
    }

    public interface IInteractor {
        boolean areTariffsAvailable();
        /** Fetches the tariffs; the answer comes to tariffsFetched or tariffsFailedToFetch. */
        void getTariffs();
        /** The services come to servicesFetched. */
        void getCloudCameraServices();
        String getUserCurrencySymbol();
        void subscribeOnCloudEvents();
        void unsubscribeFromCloudEvents();
    }

    public interface IInteractorOutput {
        void tariffsFetched();
        void tariffsFailedToFetch();
        void servicesFetched(List<ServiceEntity> entities);
        void onCloudAvailable();
        void onCloudShutdown();
    }

    public interface IRouter {
        void openTariffControlForChannel(@NonNull ChannelId channelId);
    }

    public interface ServiceItemClickListener {
        void onChannelServiceSelected(ChannelId channelId);
    }
}
