package dssl.client.models;

import com.google.gson.annotations.SerializedName;

import dssl.client.billing.Purchase;

/** What the cloud's /confirm-google-play-purchase is sent for a store purchase (as JSON). */
public class PurchaseConfirmationRequestBody {
    @SerializedName("order_id")
    private final String orderId;
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("product_id")
    private final String productId;
    @SerializedName("purchase_time")
    private final String purchaseTime;
    @SerializedName("purchase_state")
    private final String purchaseState;
    @SerializedName("developer_payload")
    private final String developerPayload;
    @SerializedName("purchase_token")
    private final String purchaseToken;

    public PurchaseConfirmationRequestBody(Purchase purchase) {
        orderId = purchase.orderId;
        packageName = purchase.packageName;
        productId = purchase.productId;
        purchaseTime = purchase.purchaseTime;
        purchaseState = purchase.purchaseState;
        developerPayload = purchase.developerPayload;
        purchaseToken = purchase.purchaseToken;
    }
}
