/*
 * Carries out billing requests for a presenter. Products are loaded from the injected
 * BillingManager and gathered into one list, purchases are passed straight to it, and promo codes
 * are sent to the Cloud service. Results go back through an output held by a weak reference, so
 * each callback does nothing once the output has been collected. setOutput must run before any
 * request, because the callbacks dereference output directly.
 */
package dssl.client.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import dssl.client.restful.Cloud;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BillingInteractor implements BillingContracts.IBillingInteractor {

    @Inject
    BillingManager billingApi;
    @Inject
    Cloud cloud;

    private WeakReference<BillingContracts.IBillingInteractorOutput> output;

    <T extends BillingApi.PurchaseListener & BillingContracts.IBillingInteractorOutput> void setOutput(T output) {
        // The type bound requires the output to also be a purchase listener, though only its
        // output role is stored here.
        this.output = new WeakReference<>(output);
    }

    public void addPurchaseListener(BillingPresenter purchaseListener) {
        billingApi.addPurchaseListener(purchaseListener);
    }

    @Override
    public boolean isBillingApiAvailable() {
        return billingApi.isBillingSupported();
    }

    @Override
    public void requestAvailableProducts() {
        // Every emitted product is gathered into one list; error is null on success, in which case
        // the full list is delivered, and otherwise only the failure is reported.
        billingApi.getInventory()
                .toList()
                .subscribe((products, error) ->{
                            BillingContracts.IBillingInteractorOutput interactorOutput = output.get();
                            if (interactorOutput != null) {
                                if (error == null) {
                                    interactorOutput.purchasesLoaded(products);
                                } else {
                                    interactorOutput.purchasesLoadFailed(error);
                                }
                            }
                        });
    }

    @Override
    public void purchaseItem(@NonNull SkuDetails sku) {
        billingApi.purchaseItem(sku);
    }

    @Override
    public void requestActivatePromoCode(String code) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The code is sent as a JSON body under the key special_code.
            jsonObject.put("special_code", code);
            cloud.requestActivatePromo(jsonObject)
                    .subscribe(() -> {
                                BillingContracts.IBillingInteractorOutput interactorOutput = output.get();
                                if (interactorOutput == null) return;

                                // The output is told first, and the balance refresh runs only when
                                // the output still exists, because of the early return above.
                                interactorOutput.promocodeApplied();
                                cloud.requestBalanceRefresh();
                            },
                            error -> {
                                Timber.e("Promocode request failed (reason: %s)", error.getMessage());
                                BillingContracts.IBillingInteractorOutput interactorOutput = output.get();
                                if (interactorOutput == null) return;
                                interactorOutput.promocodeFailed();
                            });
        } catch (JSONException e) {
            // A failure to build the body is reported to the output in the same way as a failed
            // request.
            Timber.e("Failed to create promocode request (reason: %s)", e.getMessage());
            BillingContracts.IBillingInteractorOutput interactorOutput = output.get();
            if (interactorOutput == null) return;
            interactorOutput.promocodeFailed();
        }
    }
}
