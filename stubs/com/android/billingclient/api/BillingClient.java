/*
 * Stand-in for Google Play Billing 1.x (only 4.0+ is served, with another API). The store is a
 * service that is not rebuilt: it answers every purchase as not bought and every purchase flow
 * as unavailable. Only the members the app calls.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The store's items (SKU to its JSON description), filled by stubs.servers.Stubs from servers.json; items not listed are unavailable. */
    public static final Map<String, String> catalogue = new ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    /** No purchase flow can be had here: it is reported unavailable to the listener. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = connected ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.SERVICE_DISCONNECTED;
        main.post(() -> listener.onPurchasesUpdated(code, null));
        return code;
    }

    /** Nothing is ever bought. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED,
                Collections.emptyList());
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        main.post(() -> consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        int code = connected ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        if (connected) {
            for (String sku : params.skus) {
                String json = catalogue.get(sku);
                if (json == null) continue;
                try {
                    found.add(new SkuDetails(json));
                } catch (org.json.JSONException e) {
                    code = BillingResponse.ERROR;
                }
            }
        }
        int result = code;
        main.post(() -> detailsListener.onSkuDetailsResponse(result, found));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
