/*
 * Stand-in for Google Play Billing 1.x (only 4.0+ is served, with another API). The store is a
 * service that is not rebuilt: it answers every purchase as not bought and every purchase flow
 * as unavailable. Only the members the app calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
