package dssl.client.billing

import com.android.billingclient.api.SkuDetails

import io.reactivex.Flowable

interface BillingApi {

    /** Return an inventory of user purchases **/
    fun getInventory(): Flowable<BillingPossiblePurchaseEntity>

    /** Starts the purchase flow for an item **/
    fun purchaseItem(skuDetails: SkuDetails)

    fun addPurchaseListener(listener: PurchaseListener)
    fun removePurchaseListener(listener: PurchaseListener)

    /**
     * Outcome callbacks for a flow started by purchaseItem: a user cancel, a success with an order
     * id, or an error code.
     */
    interface PurchaseListener {

        /** User purchase canceled **/
        fun purchaseCanceledByUser()

        /** User purchase done **/
        fun onPurchaseSuccess(orderId: String)

        /** Error handler for purchase pipeline **/
        fun onPurchaseError(errorCode: BillingManager.BillingErrorStatusCode)
    }

    fun isBillingSupported(): Boolean
    fun finishPendingPurchases()
}
