/*
 * A worker that deletes the purchase with the input order id from the local database and returns
 * success once remove returns. The id is passed on even when the input does not contain it.
 */
package dssl.client.billing.services

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import dssl.client.db.MainDatabase

/**
 * Service to remove a purchase from local Purchase DB
 */
class RemoveUnconfirmedPurchases(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val purchaseOrderId = inputData.getString("purchase_order_id")

        MainDatabase.getInstance().purchaseDao
            .remove(purchaseOrderId)

        return Result.success()
    }
}
