/*
 * A worker that rebuilds a billing purchase from its JSON input and stores it in the local
 * database. It then outputs the purchase's order id and a Gson-serialized confirmation request
 * body under the keys that PurchaseConfirmation reads.
 */
package dssl.client.billing.services

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson

import dssl.client.billing.Purchase
import dssl.client.db.MainDatabase
import dssl.client.models.PurchaseConfirmationRequestBody

import timber.log.Timber

/**
 * Backup a [Purchase] in an internal DB.
 * @see PurchaseConfirmation
 * @see RemoveUnconfirmedPurchases
 */
class SaveUnconfirmedPurchases(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val jsonDecodedPurchase = inputData.getString("purchase_gson")

        if (jsonDecodedPurchase == null) {
            Timber.w("Sending null-purchase to cloud")
            // Without purchase JSON there is nothing to store, so the result carries no output
            // data.
            return Result.failure()
        }

        // Creating a raw purchase
        val purchase = Purchase(
            com.android.billingclient.api.Purchase(
                jsonDecodedPurchase,
                null
            )
        )

        // Adding purchase to Local DB
        MainDatabase.getInstance().purchaseDao.insert(purchase).apply {
            // Any fails during purchase insert?
            if(this != 1L) {
                // The insert result is compared with 1, so any other returned value counts as a
                // failed save; the worker still continues and succeeds.
                Timber.e("Failed to save unconfirmed purchase: ${purchase.orderId}")
            }
        }

        return Result.success(
            Data.Builder().apply {
                putString("purchase_order_id", purchase.orderId)
                putString(
                    "purchase_data",
                    Gson().toJson(PurchaseConfirmationRequestBody(purchase))
                )

            }.build()
        )
    }
}
