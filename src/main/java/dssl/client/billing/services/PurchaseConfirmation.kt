/*
 * A WorkManager worker that sends a purchase body to the cloud as a balance-replenish confirmation
 * and reports the result through its output data. It reads the JSON body and order id from its
 * input. These are the same keys that SaveUnconfirmedPurchases writes as output. The
 * callback-based cloud request is wrapped in a Completable, and the worker thread blocks on it.
 * Both success and failure carry the order id, and a failure also carries a message.
 */
package dssl.client.billing.services

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import dssl.client.TrassirApp
import dssl.client.network.handlers.CompletableHandler
import dssl.client.restful.Cloud

import io.reactivex.Completable

import javax.inject.Inject

import org.json.JSONObject

/**
 * Service to confirm balance replenish purchase in the cloud.
 */
class PurchaseConfirmation(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    @Inject lateinit var cloud: Cloud

    init {
        // Injection runs in the constructor so cloud is set before doWork, and it needs the
        // component that TrassirApp.onCreate builds.
        TrassirApp.appComponent.inject(this)
    }

    override fun doWork(): Result {

        fun buildFailedData(purchaseId: String?, message: String?) : Data {
            return Data.Builder().apply {
                putString("purchase_order_id", purchaseId)
                putString("message", "Request failed: $message")

            }.build()
        }

        val jsonDecodedPurchase = inputData.getString("purchase_data")
        val purchaseOrderId = inputData.getString("purchase_order_id")

        if (jsonDecodedPurchase != null && purchaseOrderId != null) {
            fun requestHandling() {
                val completable = Completable.create { emitter ->
                    cloud.requestConfirmBalanceReplenish(JSONObject(jsonDecodedPurchase), CompletableHandler(emitter))
                }

                // blockingAwait rethrows any error the emitter signals, and the catch below turns
                // that error into a failure result.
                completable.blockingAwait()
            }

            try {
                requestHandling()

            } catch (exception: Exception) {
                return Result.failure(buildFailedData(purchaseOrderId, exception.message))
            }

        } else {
            // If either input key is missing, the worker fails without calling the cloud; the
            // order id in the output may then be null.
            return Result.failure(buildFailedData(purchaseOrderId, "Empty purchase"))
        }

        return Result.success(
            Data.Builder().apply {
                putString("purchase_order_id", purchaseOrderId)

            }.build()
        )
    }
}
