/*
 * Stand-in for Google Play Billing 1.x (only 4.0+ is served, with another API). The store is a
 * service that is not rebuilt: it answers every purchase as not bought and every purchase flow
 * as unavailable. Only the members the app calls.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A store item, read from its JSON description. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
