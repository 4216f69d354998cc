/*
 * Holds one purchasable product's store details as strings, built either from a SkuDetails
 * returned by the billing client or field by field, with the serialized names used by Gson.
 * Equality and hashing cover the six string fields but not the SkuDetails, which lets
 * BillingPresenter compare a reloaded list with the one it holds. Natural order is by price in
 * micros.
 */
package dssl.client.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.annotations.SerializedName;

/**
 * Model to hold information as a product itself, it's proposed order and price
 */
public class BillingPossiblePurchaseEntity implements Comparable<BillingPossiblePurchaseEntity> {
    @SerializedName("productId")
    public String productId;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("price")
    public String price;
    @SerializedName("price_amount_micros")
    public String price_amount_micros;
    @SerializedName("price_currency_code")
    public String price_currency_code;

    /**
     * Set only by the SkuDetails constructor; it stays null for objects built by the other two
     * constructors.
     */
    private SkuDetails skuDetails;

    public BillingPossiblePurchaseEntity(){ }

    public BillingPossiblePurchaseEntity(String productId, String title, String description, String price, String price_amount_micros, String price_currency_code) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.price_amount_micros = price_amount_micros;
        this.price_currency_code = price_currency_code;
    }

    public BillingPossiblePurchaseEntity(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        this.productId = skuDetails.getSku();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        this.price = skuDetails.getPrice();
        // Micros are stored as decimal text, for example 990000 for a price of 0.99 in the store
        // currency, and compareTo parses them back.
        this.price_amount_micros = Long.toString(skuDetails.getPriceAmountMicros());
        this.price_currency_code = skuDetails.getPriceCurrencyCode();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) return true;
        if(object == null) {
            return false;
        }
        if(getClass() != object.getClass()) {
            return false;
        }

        BillingPossiblePurchaseEntity other = (BillingPossiblePurchaseEntity) object;
        // Every field is dereferenced directly, so equals and hashCode require all six fields to
        // be non-null; an object from the no-argument constructor throws NullPointerException
        // here.
        if(!productId.equals(other.productId)) {
            return false;
        }
        if(!title.equals(other.title)) {
            return false;
        }
        if(!description.equals(other.description)) {
            return false;
        }
        if(!price.equals(other.price)) {
            return false;
        }
        if(!price_amount_micros.equals(other.price_amount_micros)) {
            return false;
        }
        if(!price_currency_code.equals(other.price_currency_code)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = productId.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + price.hashCode();
        result = 31 * result + price_amount_micros.hashCode();
        result = 31 * result + price_currency_code.hashCode();
        return result;
    }

    @Override
    public int compareTo(@NonNull BillingPossiblePurchaseEntity other) {
        // Compares numerically, not as text: "990000" sorts before "1990000" even though it is
        // greater as a string. A non-numeric value throws NumberFormatException.
        return Long.compare(Long.valueOf(price_amount_micros), Long.valueOf(other.price_amount_micros));
    }
}
