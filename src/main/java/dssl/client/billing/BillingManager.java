/*
 * Connects to the Play billing client, lists the products the cloud offers along with their store
 * details, launches purchases, consumes them, and hands each consumed purchase to a WorkManager
 * chain that confirms it with the cloud. bindToService must run first: it stores the activity,
 * subscribes to session events and starts the connection. connectionStatus, guarded by
 * connectionLock's monitor, lets isBillingSupported, finishPendingPurchases and SKU queries wait
 * for or check the setup result. Results of consumption and cloud confirmation reach the
 * registered PurchaseListeners through notifyConfirmationSuccess, notifyError and
 * purchaseCanceledByUser. When the cloud session becomes available, unconsumed store purchases and
 * purchases stored in the local database are retried.
 */
package dssl.client.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import dssl.client.billing.services.PurchaseConfirmation;
import dssl.client.billing.services.RemoveUnconfirmedPurchases;
import dssl.client.billing.services.SaveUnconfirmedPurchases;
import dssl.client.db.MainDatabase;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.PurchaseConfirmationRequestBody;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * A BillingManager intended to check user made their purchases, information about each of them have
 * to be send to the server for the purchases to be successfully verified.
 * @apiNote Only one instance of this class should be present in the system
 */
public class BillingManager implements BillingApi, PurchasesUpdatedListener, BillingClientStateListener {

    /* from BillingClient.BillingResponse */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    private static final String CONFIRMATION_WORK = "confirmation";
    /**
     * Keys of the WorkManager Data passed to and from the purchase workers: KEY_PURCHASE_GSON
     * carries the store JSON for the save step, KEY_PURCHASE and KEY_PURCHASE_ID feed the
     * confirmation step directly when stored purchases are retried, and KEY_PURCHASE_ID and
     * KEY_MESSAGE are read back from the confirmation output by CloudConfirmationObserver.
     */
    public static final String KEY_PURCHASE = "purchase_data";
    public static final String KEY_PURCHASE_ID = "purchase_order_id";
    public static final String KEY_PURCHASE_GSON = "purchase_gson";
    public static final String KEY_MESSAGE = "message";

    /**
     * Reason handed to PurchaseListener.onPurchaseError; the code in this class raises only
     * ConsumeFailed, CloudConfirmationFailed and GoogleConfirmationFailed.
     */
    public enum BillingErrorStatusCode {
        CanceledByUser,
        ConsumeFailed,
        CloudConfirmationFailed,
        BuyPurchaseIntentFailed,
        GoogleConfirmationFailed
    }

    /**
     * Activity used to launch the billing flow, to run work on the UI thread and to own the
     * LiveData observers; the observer code casts it to AppCompatActivity, so any other Activity
     * type makes that cast throw ClassCastException.
     */
    protected Activity bindedContext;
    /**
     * Copy-on-write, so a listener can be added or removed while a notification loop is iterating
     * without a ConcurrentModificationException.
     */
    protected final List<PurchaseListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Its object monitor, not the ReentrantLock API, guards connectionStatus and carries the
     * wait/notifyAll handshake between the setup callback and waiting callers.
     */
    private ReentrantLock connectionLock = new ReentrantLock();
    /**
     * Starts as DISCONNECTED. Only bindToService sets CONNECTING, and onBillingSetupFinished then
     * moves it to CONNECTED, UNAVAILABLE or DISCONNECTED and wakes any waiters.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    private enum ConnectionStatus{ DISCONNECTED, CONNECTING, CONNECTED, UNAVAILABLE }
    protected BillingClient billingClient;

    private final Cloud cloud;

    public BillingManager(Cloud cloud) {
        this.cloud = cloud;
    }

    /**
     * Must run before purchaseItem, the retry methods or SKU queries, because billingClient and
     * bindedContext stay null until it does.
     */
    public void bindToService(Activity ctx) {
        bindedContext = ctx;

        SubscriptionWindow.getCloudSubscription().subscribe(this);

        billingClient = BillingClient.newBuilder(ctx).setListener(this).build();

        // CONNECTING is recorded before startConnection, inside the monitor, so
        // onBillingSetupFinished, which takes the same monitor, cannot store its result first and
        // then have it overwritten by CONNECTING.
        synchronized (connectionLock) {
            connectionStatus = ConnectionStatus.CONNECTING;
            billingClient.startConnection(this);
        }
    }

    /**
     * Stops connection to BillingClient. After close only recreation of the BillingManager
     * will allow us to continue
     */
    public void close() { unbindFromService(); }

    /**
     * Receives session events through the cloud subscription registered in bindToService. Only an
     * AVAILABLE server triggers the retry of pending purchases, and that retry may block on the
     * monitor while billing setup is still in progress.
     */
    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void onCloudAvailableEvent(SessionAvailableEvent event) {
        if(event.serverAvailabilityState == Server.AvailabilityState.AVAILABLE) {
            finishPendingPurchases();
        }
    }

    @Override
    public void addPurchaseListener(PurchaseListener purchaseListener) {
        // Duplicate registration is ignored, so each listener is notified once per event.
        if(!listeners.contains(purchaseListener)) {
            listeners.add(purchaseListener);
        }
    }

    @Override
    public void removePurchaseListener(PurchaseListener purchaseListener) {
        listeners.remove(purchaseListener);
    }

    /**
     * Waits while the billing client is connecting.
     * @return false if billing is unavailable or the wait was interrupted
     */
    @Override
    public boolean isBillingSupported() {
        // Blocks until the status leaves CONNECTING, which happens when onBillingSetupFinished
        // notifies the monitor. The while loop rechecks after every wake-up, so a spurious wake-up
        // is harmless. Both CONNECTED and DISCONNECTED return true; only UNAVAILABLE or an
        // interrupt returns false.
        synchronized (connectionLock) {
            try {
                while (connectionStatus == ConnectionStatus.CONNECTING) {
                    connectionLock.wait();
                }
                return connectionStatus != ConnectionStatus.UNAVAILABLE;
            } catch (InterruptedException ie) {
                Timber.e("Failed to check billing service (reason: %s)", ie.getMessage());
                return false;
            }
        }
    }

    /**
     * Requests available product ids from the cloud and then queries SKU info for every
     * available product
     * @apiNote Queries BillingClient for information about available items
     */
    @Override
    public Flowable<BillingPossiblePurchaseEntity> getInventory() {
        // Collects every product id from the cloud into one list, so a single SKU query covers all
        // of them. No cloud or an empty id list gives an empty inventory, and an error in either
        // step ends the stream with that error.
        return getAvailableProductIds()
                .toList()
                .toFlowable()
                .flatMap(this::getDetailedPurchaseInfo);
    }

    /**
     * Starts purchase process by launching the billing flow
     * @param item - item to buy
     */
    @Override
    public void purchaseItem(@NonNull SkuDetails item) {
        Timber.i("Purchase selected id %s", item.getSku());
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(item).build();
        // The launch returns no purchase; the outcome arrives later through onPurchasesUpdated on
        // this listener.
        billingClient.launchBillingFlow(bindedContext, params);
    }

    /**
     * Processes payments that haven't been consumed yet and resends purchases stored as
     * unconfirmed to the cloud. Waits while the billing client is connecting.
     */
    @Override
    public void finishPendingPurchases() {
        // Unlike isBillingSupported, an interrupt here abandons both retry steps, while an
        // UNAVAILABLE or DISCONNECTED status still falls through to them.
        synchronized (connectionLock) {
            while (connectionStatus == ConnectionStatus.CONNECTING) {
                try {
                    connectionLock.wait();
                } catch (InterruptedException ie) {
                    Timber.e("Failed to wait billing service, error: %s", ie.getMessage());
                    return;
                }
            }
        }

        // Consumption runs first, and each successful consume starts its own save, confirm and
        // remove chain; the second step then resends whatever the database already holds.
        finishUnconsumedPurchases();
        finishUnconfirmedPurchases();
    }

    /**
     * Called from CloudConfirmationObserver when a confirmation chain succeeds. The id comes from
     * the worker's output data, where Data.getString yields null if the key was never set.
     */
    public void notifyConfirmationSuccess(String purchaseId) {
        Timber.i("Successful purchase %s, user %s", purchaseId, cloud.user);
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseSuccess(purchaseId);
        }
    }

    /**
     * The purchaseId is only logged, since listeners receive just the status code; it is null when
     * the failure comes from onPurchasesUpdated.
     */
    public void notifyError(String purchaseId, BillingErrorStatusCode possibleStatusCode, String error) {
        Timber.e("Purchase %s failed for user %s with status %s (%s)"
                , purchaseId, cloud.user, possibleStatusCode.name(), error);
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseError(possibleStatusCode);
        }
    }

    /**
     * Requests the ids of available products from the cloud
     * @return available product ids, or nothing if there is no cloud
     */
    private Flowable<String> getAvailableProductIds() {
        //noinspection ConstantConditions
        if(cloud != null) {
            // The cloud request starts on each subscription, so every subscriber triggers its own
            // call. The handler emits the ids and then completes or fails, and BUFFER holds all
            // ids until the downstream toList consumes them.
            return Flowable.create((FlowableOnSubscribe<String>)
                    emitter -> {
                        JsonResponseHandler jsonResponseHandler = new AvailableProductsHandler(emitter);
                        cloud.requestAvailableProducts(jsonResponseHandler);
                    }, BackpressureStrategy.BUFFER);
        } else {
            // cloud is final and set by the constructor, so this branch is reached only when null
            // was passed in.
            return Flowable.empty();
        }
    }

    /**
     * Sends details about successful payment to cloud for verification (api call).
     * @param purchase - successful payment to be send to cloud for verification
     */
    private synchronized void sendPurchaseToCloud(Purchase purchase) {
        Timber.i("Send purchase %s to cloud user %s"
                                    , purchase.orderId, cloud.user);
        // Only the save worker gets explicit input; WorkManager passes each finished worker's
        // output on as input to the next one, so the confirmation step works from what the save
        // step outputs.
        Data purchaseData = new Data.Builder()
                .putString(KEY_PURCHASE_GSON, purchase.toOriginalJson())
                .build();

        OneTimeWorkRequest saveWork = new OneTimeWorkRequest.Builder(SaveUnconfirmedPurchases.class)
                .setInputData(purchaseData)
                .build();

        OneTimeWorkRequest confirmationWork = new OneTimeWorkRequest.Builder(PurchaseConfirmation.class)
                .build();

        OneTimeWorkRequest removeWork = new OneTimeWorkRequest.Builder(RemoveUnconfirmedPurchases.class)
                .build();

        WorkManager manager = WorkManager.getInstance();
        // The chain order is save, confirm, remove, so the purchase is stored before the network
        // confirmation. The remove step runs only after confirmation succeeds, because WorkManager
        // fails the dependents of failed work.
        manager.beginWith(saveWork)
                .then(confirmationWork)
                .then(removeWork).enqueue();
        // LiveData.observe must be called on the main thread, hence runOnUiThread. The observer is
        // bound to the activity's lifecycle, so a chain that finishes after the activity is
        // destroyed reaches no listener.
        bindedContext.runOnUiThread(() ->
                manager.getWorkInfoByIdLiveData(confirmationWork.getId())
                        .observe((AppCompatActivity) bindedContext, new CloudConfirmationObserver()));
    }

    /**
     * Retry path for a purchase read from the database. It skips the save step and gives the
     * confirmation worker the order id and the request body serialized as JSON, then runs the same
     * remove step and observer.
     */
    private synchronized void sendUnconfirmedPurchasesToCloud(Purchase purchase) {
        Data purchaseData = new Data.Builder()
                .putString(KEY_PURCHASE_ID, purchase.orderId)
                .putString(KEY_PURCHASE
                        , new Gson().toJson(new PurchaseConfirmationRequestBody(purchase)))
                .build();
        OneTimeWorkRequest confirmationWork = new OneTimeWorkRequest.Builder(PurchaseConfirmation.class)
                .setInputData(purchaseData)
                .build();

        OneTimeWorkRequest removeWork = new OneTimeWorkRequest.Builder(RemoveUnconfirmedPurchases.class)
                .build();

        WorkManager manager = WorkManager.getInstance();
        manager.beginWith(confirmationWork)
                .then(removeWork).enqueue();
        bindedContext.runOnUiThread(() ->
                manager.getWorkInfoByIdLiveData(confirmationWork.getId())
                        .observe((AppCompatActivity) bindedContext, new CloudConfirmationObserver()));
    }

    private void finishUnconsumedPurchases() {
        // Reads the owned in-app purchases synchronously. Every one returned is consumed again,
        // and each successful consume starts a new cloud confirmation chain.
        com.android.billingclient.api.Purchase.PurchasesResult result =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        switch (result.getResponseCode()) {
            case BILLING_RESPONSE_RESULT_OK: {
                List<com.android.billingclient.api.Purchase> purchases = result.getPurchasesList();
                if(purchases != null) {
                    for(com.android.billingclient.api.Purchase p: purchases) {
                        Timber.i("Trying to consume purchase %s", p.getOrderId());
                        consume(p);
                    }
                }
                break;
            }
            // Any non-OK code is only logged; nothing is retried until the next call.
            default: {
                Timber.i("Failed to acquire list of purchased items (code: %d)"
                        , result.getResponseCode());
            }
        }
    }

    private void finishUnconfirmedPurchases() {
        // The database read runs on the io scheduler, and each emitted list resends every stored
        // purchase. No error consumer is passed, so a failed read goes to RxJava's global error
        // handler.
        MainDatabase.getInstance().getPurchaseDao().getAll()
                .subscribeOn(Schedulers.io())
                .subscribe(purchases -> {
                    Timber.i("Process unconfirmed purchases for user %s", cloud.user);
                    for (Purchase p : purchases) {
                        sendUnconfirmedPurchasesToCloud(p);
                    }
                });
    }

    private void consume(com.android.billingclient.api.Purchase purchase) {
        // The purchase is forwarded to the cloud only after the store reports the consume as OK. A
        // failed consume therefore produces no confirmation attempt and waits for
        // finishUnconsumedPurchases.
        billingClient.consumeAsync(purchase.getPurchaseToken(), (responseCode, purchaseToken) -> {
            switch (responseCode) {
                case BillingClient.BillingResponse.OK: {
                        // Converts the library purchase into the app's Purchase model, which is
                        // what the send step serializes for the workers.
                        Purchase modernPurchase = new Purchase(purchase);
                        Timber.i("Received purchase result for %s with order ID %s, consuming it"
                                , modernPurchase.productId, modernPurchase.orderId);
                        sendPurchaseToCloud(modernPurchase);
                    }
                    break;
                case BillingClient.BillingResponse.USER_CANCELED: {
                        Timber.i("User %s canceled purchase", cloud.user);
                        for (PurchaseListener listener : listeners) {
                            listener.purchaseCanceledByUser();
                        }
                    }
                    break;
                default: {
                        notifyError(purchase.getOrderId(), BillingErrorStatusCode.ConsumeFailed,
                                "Failed to consume with response code: " + responseCode);
                    }
                    break;
            }
        });
    }
    /**
     * Queries BillingClient for detailed info about the given products. Completes when info
     * about all of them has been emitted
     * @param ids - ids to get detailed info about
     * @return list of information about <code>SKU</code>s
     */
    private Flowable<BillingPossiblePurchaseEntity> getDetailedPurchaseInfo(List<String> ids) {
        // An empty list short-circuits without sending a SKU query, and the stream completes with
        // no items.
        if(ids.isEmpty()) {
            return Flowable.empty();
        }
        return Flowable.create((FlowableOnSubscribe<BillingPossiblePurchaseEntity>) emitter -> {
            synchronized (connectionLock) {
                // The status is checked once at subscription, not waited for, so a query made
                // before setup finishes fails immediately instead of blocking.
                if (connectionStatus != ConnectionStatus.CONNECTED) {
                    emitter.onError(new IllegalStateException("Billing client not ready yet"));
                    return;
                }
            }

            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(ids).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    switch (responseCode) {
                        // One response emits all its items and then completes; OK with a null list
                        // just completes with nothing.
                        case BILLING_RESPONSE_RESULT_OK: {
                                if (skuDetailsList != null) {
                                    for (SkuDetails details : skuDetailsList) {
                                        emitter.onNext(new BillingPossiblePurchaseEntity(details));
                                    }
                                }
                            }
                            break;
                        // A cancel code here is reported to listeners as a user cancel, and the
                        // stream still completes normally with no items.
                        case BILLING_RESPONSE_RESULT_USER_CANCELED: {
                                for (PurchaseListener listener : listeners) {
                                    listener.purchaseCanceledByUser();
                                }
                            }
                            break;
                        default: {
                                emitter.onError(new Error("GetPurchaseInfo: Google answered with code "
                                        + responseCode));
                                // Returns before onComplete, so the stream ends with exactly one
                                // terminal event.
                                return;
                            }
                    }
                    emitter.onComplete();
                }
            });
        }, BackpressureStrategy.BUFFER);
    }

    private void unbindFromService() {
        // The null check covers close being called before bindToService; unsubscribing stops
        // onCloudAvailableEvent from triggering further retries.
        if(billingClient != null) {
            billingClient.endConnection();
        }
        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
    }

    /* ========================== Service connection callbacks ======================== */
    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Every outcome sets a final status so waiters cannot stay blocked: OK gives CONNECTED,
        // BILLING_UNAVAILABLE gives UNAVAILABLE, and any other code gives DISCONNECTED, which
        // isBillingSupported still reports as supported.
        switch (responseCode) {
            case BILLING_RESPONSE_RESULT_OK:
                {
                    synchronized (connectionLock) {
                        connectionStatus = ConnectionStatus.CONNECTED;
                    }
                }
                break;
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE: {
                    synchronized (connectionLock) {
                        connectionStatus = ConnectionStatus.UNAVAILABLE;
                    }
                }
                break;
            default:
                Timber.w("Biiling client failed to connect: response code: %d"
                        , responseCode );
                // Leave CONNECTING so that waiting threads are released
                synchronized (connectionLock) {
                    connectionStatus = ConnectionStatus.DISCONNECTED;
                }
                break;
        }
        synchronized (connectionLock) {
            // Wakes every thread blocked in isBillingSupported or finishPendingPurchases, which
            // then read the status set above.
            connectionLock.notifyAll();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Timber.i("Billing client disconnected");
        // Only the status changes and no reconnect is started here, so SKU queries fail with the
        // not-ready error from then on.
        synchronized (connectionLock) {
            connectionStatus = ConnectionStatus.DISCONNECTED;
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<com.android.billingclient.api.Purchase> purchases) {
        // Each purchase from a successful flow is consumed, which later leads to cloud
        // confirmation. OK with a null list falls through to the error branch, reporting return
        // code 0.
        if (responseCode == BILLING_RESPONSE_RESULT_OK && purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                consume(purchase);
            }
        } else if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Timber.i("User %s canceled purchase", cloud.user);
            for (PurchaseListener listener : listeners) {
                listener.purchaseCanceledByUser();
            }
        } else {
            notifyError(null, BillingErrorStatusCode.GoogleConfirmationFailed
                    , "Purchase failed with return code " + responseCode);
        }
    }
    /* ====================== End of service callbacks ========================= */

    private class CloudConfirmationObserver implements Observer<WorkInfo> {
        @Override
        public void onChanged(WorkInfo workInfo) {
            if(workInfo == null) {
                return;
            }
            WorkInfo.State state = workInfo.getState();
            if(!state.isFinished()) {
                return;
            }

            Data data = workInfo.getOutputData();
            switch (state) {
                case FAILED: {
                        notifyError(data.getString(KEY_PURCHASE_ID)
                                , BillingErrorStatusCode.CloudConfirmationFailed
                                , data.getString(KEY_MESSAGE));
                    }
                    break;
                case SUCCEEDED: {
                        notifyConfirmationSuccess(data.getString(KEY_PURCHASE_ID));
                    }
                    break;
            }
        }
    }

    /**
     * Handles response from Cloud, emitting the ids of available products
     */
    protected class AvailableProductsHandler extends JsonResponseHandler {
        @NonNull private final FlowableEmitter<String> emitter;

        AvailableProductsHandler(@NonNull FlowableEmitter<String> emitter){
            this.emitter = emitter;
        }

        @Override
        public void process(Response response) {
            if (response.received_string == null || response.received_string.isEmpty()) {
                emitter.onComplete();
                return;
            }

            try {
                JSONArray json = new JSONArray(response.received_string);
                for (int i = 0; i < json.length(); i++) {
                    String productId = json.getString(i);
                    emitter.onNext(productId);
                }
                emitter.onComplete();
            } catch (JSONException e) {
                emitter.onError(e);
            }
        }

        @Override
        public void failed(Response response) {
            // Falls back to a generic exception so the stream still ends with an error when the
            // response carries none.
            emitter.onError(response.error_result != null ? response.error_result
                    : new Exception("Unexpected purchase retrieve error"));
        }
    }
}
