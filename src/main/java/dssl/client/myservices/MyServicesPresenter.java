/*
 * Drives the services screen. It holds the view weakly, creates its own interactor, router and
 * doorway, and turns interactor callbacks into view calls. Loading takes two steps: getServices
 * first fetches tariffs if the interactor has none, then tariffsFetched requests the camera
 * services. servicesFetched groups the resulting entities into headed sections and reports their
 * total price. Cloud events, subscribed in onViewReady and dropped in onViewDestroy, either
 * restart the load or show the empty layout.
 */
package dssl.client.myservices;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import dssl.client.R;
import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.entity.HeaderItem;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.restful.ChannelId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyServicesPresenter implements MyServicesContracts.IPresenter, MyServicesContracts.IInteractorOutput {

    /**
     * Held weakly so that a late interactor callback does not keep a destroyed screen alive; each
     * use checks for null.
     */
    private WeakReference<MyServicesContracts.IView> weakView;
    private MyServicesContracts.IInteractor interactor;
    private MyServicesContracts.IRouter router;
    private MyServicesDoorway doorway;

    public MyServicesPresenter(MyServicesContracts.IView myServicesView) {
        this.weakView = new WeakReference<>(myServicesView);
        // Passes itself as the interactor's IInteractorOutput, which is how tariffsFetched,
        // servicesFetched and the cloud callbacks get invoked.
        this.interactor = new MyServicesInteractor(this);
        this.router = new MyServicesRouter();
        this.doorway = new MyServicesDoorway();
    }

    @Override
    public void onViewDestroy() {
        unsubscribeFromCloudEvents();
    }

    @Override
    public void onViewReady() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showLoading();
        }
        // No fetch starts here; getServices runs from onCloudAvailable or updateServices.
        subscribeOnCloudEvents();
    }

    @Override
    public void updateServices() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showLoading();
        }
        getServices();
    }

    @Override
    public void selectedServiceForChannel(@NonNull ChannelId channelId) {
        router.openTariffControlForChannel(channelId);
    }

    @Override
    public void tariffsFetched() {
        // Second step of the load, reached once tariffs are available.
        interactor.getCloudCameraServices();
    }

    @Override
    public void tariffsFailedToFetch() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showNoServicesLayout();
        }
    }

    @Override
    public void onCloudAvailable() {
        getServices();
    }

    @Override
    public void onCloudShutdown() {
        MyServicesContracts.IView view = weakView.get();
        if (view != null) {
            view.showNoServicesLayout();
        }
    }

    /***
     * Fills the table with received service entities, grouped into sections
     * (1102 cloud channels, 1103 TRASSIR servers, 1104 merged cameras)
     */
    @Override
    public void servicesFetched(List<ServiceEntity> entities) {
        doorway.crashLog(getClass().getSimpleName() + ": filling table");
        MyServicesContracts.IView view = weakView.get();
        if (view == null) return;

        // On an empty result the total price is left unchanged and only the empty layout is shown.
        if (entities.isEmpty()) {
            view.showNoServicesLayout();
        } else {
            List<AbstractListingItem> othersList = new LinkedList<>();
            List<AbstractListingItem> mergedCamerasList = new LinkedList<>();

            List<AbstractListingItem> cloudChannelsList = new LinkedList<>();

            double totalPrice = 0;
            String currencySymbol = interactor.getUserCurrencySymbol();

            List<AbstractListingItem> resultList = new ArrayList<>();
            SparseArray<HeaderItem> sections = new SparseArray<>();
            // Each entity is classified by its channel id: fromCloudTrassir wins first, then
            // isMerged, and anything else is a plain cloud channel. A channel with both flags
            // therefore goes to 1103.
            for (ServiceEntity entity : entities) {
                entity.setCurrencySymbol(currencySymbol);
                ChannelId channelId = entity.getChannelId();
                if (channelId.fromCloudTrassir) {
                    HeaderItem trassirHeader = sections.get(1103);
                    if (trassirHeader == null) {
                        // Each header is created only the first time an entity of its kind
                        // appears, so a section appears only if it has at least one entity.
                        trassirHeader = new HeaderItem(doorway.getContextString(R.string.trassir_servers_myservices),
                                1103);
                        sections.put(1103, trassirHeader);
                    }
                    entity.setItemType(1103);
                    othersList.add(entity);
                } else if (channelId.isMerged) {
                    HeaderItem mergedHeader = sections.get(1104);
                    if (mergedHeader == null) {
                        mergedHeader = new HeaderItem(doorway.getContextString(R.string.merge_channels_myservices),
                                1104);
                        sections.put(1104, mergedHeader);
                    }
                    entity.setItemType(1104);
                    mergedCamerasList.add(entity);
                } else {
                    HeaderItem mergedHeader = sections.get(1102);
                    if (mergedHeader == null) {
                        mergedHeader = new HeaderItem(doorway.getContextString(R.string.cloud_cameras_myservices),
                                1102);
                        sections.put(1102, mergedHeader);
                    }
                    entity.setItemType(1102);
                    cloudChannelsList.add(entity);
                }
                // The total sums getTotalPrice over all entities, across every section.
                totalPrice += entity.getTotalPrice();
            }

            view.setTotalPrice(totalPrice, currencySymbol);

            // SparseArray iterates in ascending key order, so the headers come out as 1102, 1103,
            // 1104 no matter which kind appeared first.
            for (int i = 0; i < sections.size(); i++) {
                resultList.add(sections.valueAt(i));
            }

            // This flat order does not decide what the user sees: the adapter stores items in a
            // SortedList, which reorders them by compareTo.
            resultList.addAll(othersList);
            resultList.addAll(mergedCamerasList);
            resultList.addAll(cloudChannelsList);

            view.addServiceList(resultList);
        }
    }

    private void getServices() {
        // Fetches tariffs first when none are available; tariffsFetched then continues with the
        // services.
        if (!interactor.areTariffsAvailable()) {
            interactor.getTariffs();
        } else {
            interactor.getCloudCameraServices();
        }
    }

    private void subscribeOnCloudEvents() {
        interactor.subscribeOnCloudEvents();
    }

    private void unsubscribeFromCloudEvents() {
        interactor.unsubscribeFromCloudEvents();
    }
}
