/*
 * Models a store purchase that is kept in the Room table unconfirmed_purchases, keyed by orderId,
 * and can also be serialized to JSON with Gson and written to a Parcel. It can be built from field
 * values, from a Play Billing purchase, from JSON text or a JSONObject, from a Parcel, or by
 * copying another instance. The seven purchase fields are stored, parcelled, copied and compared
 * together, while the raw JSON from Play Billing is kept only in memory and returned by
 * toOriginalJson.
 */
package dssl.client.billing;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

@Entity(tableName = "unconfirmed_purchases")
public class Purchase implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Purchase> CREATOR = new Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel in) {
            return new Purchase(in);
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };

    /**
     * Primary key, so the table holds at most one row per order id.
     */
    @Expose
    @SerializedName("orderId")
    @ColumnInfo(name = "order_id")
    @NonNull
    @PrimaryKey
    public String orderId;

    @Expose
    @SerializedName("packageName")
    @ColumnInfo(name = "package_name")
    public String packageName;

    @Expose
    @SerializedName("productId")
    @ColumnInfo(name = "product_id")
    public String productId;

    @Expose
    @SerializedName("purchaseTime")
    @ColumnInfo(name = "purchase_time")
    public String purchaseTime;

    @Expose
    @SerializedName("purchaseState")
    @ColumnInfo(name = "purchase_state")
    public String purchaseState;

    @Expose
    @SerializedName("developerPayload")
    @ColumnInfo(name = "developer_payload")
    public String developerPayload;

    @Expose
    @SerializedName("purchaseToken")
    @ColumnInfo(name = "purchase_token")
    public String purchaseToken;

    /**
     * Not stored by Room, not parcelled and not copied; only the Play Billing constructor sets it,
     * so it is null on instances built any other way.
     */
    @Ignore
    private String originalJson;

    public Purchase(@NonNull String orderId,
                    String packageName,
                    String productId,
                    String purchaseTime,
                    String purchaseState,
                    String developerPayload,
                    String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
    }

    public Purchase(com.android.billingclient.api.Purchase purchase) {
        this.originalJson = purchase.getOriginalJson();
        this.orderId = purchase.getOrderId();
        this.packageName = purchase.getPackageName();
        this.productId = purchase.getSku();
        // Purchase time in milliseconds kept as its decimal string, e.g. 1500 becomes "1500";
        // state and payload become non-null empty strings, which equals and hashCode can safely
        // dereference.
        this.purchaseTime = Long.toString(purchase.getPurchaseTime());
        this.purchaseState = "";
        this.developerPayload = "";
        this.purchaseToken = purchase.getPurchaseToken();
    }

    public Purchase(JSONObject object) {
        // Goes through the JSON text form and the Gson path below.
        this(object.toString());
    }

    public Purchase(String stringRepresentation) {
        // Gson parses into a temporary instance whose fields are then copied; a null parse result,
        // e.g. for the text "null", reaches the copy constructor's null check and throws.
        this(new Gson().fromJson(stringRepresentation, Purchase.class));
    }

    /**
     * Copies the seven stored fields only.
     */
    public Purchase(Purchase other) {
        if (other == null) {
            throw new RuntimeException("Empty object not allowed in copy constructor");
        }
        this.orderId = other.orderId;
        this.packageName = other.packageName;
        this.productId = other.productId;
        this.purchaseTime = other.purchaseTime;
        this.purchaseState = other.purchaseState;
        this.developerPayload = other.developerPayload;
        this.purchaseToken = other.purchaseToken;
    }

    public Purchase(Parcel in) {
        // Read order must match writeToParcel exactly.
        orderId = in.readString();
        packageName = in.readString();
        productId = in.readString();
        purchaseTime = in.readString();
        purchaseState = in.readString();
        developerPayload = in.readString();
        purchaseToken = in.readString();
    }

    public String toOriginalJson() {
        return originalJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(packageName);
        dest.writeString(productId);
        dest.writeString(purchaseTime);
        dest.writeString(purchaseState);
        dest.writeString(developerPayload);
        dest.writeString(purchaseToken);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Purchase)) {
            return false;
        }
        Purchase other = (Purchase) obj;

        // Every field except developerPayload is compared by calling equals on this object's
        // value, so those fields must be non-null here; developerPayload is compared null-safely.
        if (!this.orderId.equals(other.orderId)) {
            return false;
        }
        if (!this.packageName.equals(other.packageName)) {
            return false;
        }
        if (!this.productId.equals(other.productId)) {
            return false;
        }
        if (!this.purchaseTime.equals(other.purchaseTime)) {
            return false;
        }
        if (!this.purchaseState.equals(other.purchaseState)) {
            return false;
        }
        if ((this.developerPayload != null) ? !this.developerPayload.equals(other.developerPayload) : other.developerPayload != null) {
            return false;
        }
        if (!this.purchaseToken.equals(other.purchaseToken)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiplier of 31, so equal purchases
        // hash alike; a null developerPayload contributes 0.
        int result = this.orderId.hashCode();
        result = 31 * result + this.packageName.hashCode();
        result = 31 * result + this.productId.hashCode();
        result = 31 * result + this.purchaseTime.hashCode();
        result = 31 * result + this.purchaseState.hashCode();
        result = 31 * result + (this.developerPayload != null ? this.developerPayload.hashCode() : 0);
        result = 31 * result + this.purchaseToken.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Gson's default serializer writes every non-static field, originalJson included when set,
        // and omits null ones.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    
}
