/*
 * Mediates between a billing screen and an interactor. It loads the product list when the view
 * resumes with nothing cached, keeps a sorted copy, and forwards purchase selections and
 * well-formed promo codes. Interactor and purchase-listener callbacks become messages on the view.
 * The view is held weakly and used only while it exists and reports isAdded, so callbacks after
 * the screen is gone draw nothing, though onPurchaseSuccess still asks the cloud to refresh the
 * balance. Demo accounts are refused both purchases and promo codes.
 */
package dssl.client.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;

import dssl.client.R;
import dssl.client.restful.Cloud;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class BillingPresenter implements BillingContracts.IBillingPresenter
                                        , BillingContracts.IBillingInteractorOutput
                                        , BillingApi.PurchaseListener {
    /**
     * Weak, so the presenter does not keep a detached view alive.
     */
    private final WeakReference<BillingContracts.BillingView> weakView;
    private Cloud cloud;
    private BillingContracts.IBillingInteractor interactor;
    /**
     * Last list shown, sorted by price; null until the first load, and used to skip reloads and
     * redundant redraws.
     */
    private List<BillingPossiblePurchaseEntity> mPurchases;
    private final BillingDoorway doorway;

    public BillingPresenter(BillingContracts.BillingView view
                , BillingContracts.IBillingInteractor interactor
                , Cloud cloud
                , BillingDoorway doorway) {
        this.weakView = new WeakReference<>(view);
        this.cloud = cloud;
        this.doorway = doorway;
        this.interactor = interactor;
        this.cloud = cloud;
    }

    @Override
    public void onSelectItem(SkuDetails skuDetails) {
        // Demo accounts only get a message, and nothing reaches the interactor.
        if(cloud.isDemoAccount()) {
            pushMessage(doorway.getContextString(R.string.demo_account_changes_rejected));
        } else {
            interactor.purchaseItem(skuDetails);
        }
    }

    /**
     * Checks the entered promo-code format and requests its activation
     * @param promocode - given code
     */
    @Override
    public void enteredPromocode(String promocode) {
        BillingContracts.IBillingView view = getView();
        if(view == null) {
            return;
        }

        if(cloud.isDemoAccount()) {
            view.showPromocodeError(doorway.getContextString(R.string.demo_account_changes_rejected));
            return;
        }

        // The format is checked locally first: ABCD1234 passes, while abcd1234 or a
        // seven-character code is rejected without a server call.
        if(!isValidPromo(promocode)) {
            view.showPromocodeError(doorway.getContextString(R.string.invalid_promo));
            return;
        }

        // Entered promo-code pattern suits to have meaning to be send to server for validation
        interactor.requestActivatePromoCode(promocode);
    }

    @Override
    public void viewWillResume() {
        BillingContracts.IBillingView view = getView();
        if(view == null) {
            return;
        }
        // Loads only when nothing is cached; if billing is unavailable, no request is sent and no
        // loading indicator is shown.
        if(mPurchases == null || mPurchases.isEmpty()) {
            if(!interactor.isBillingApiAvailable()) {
                return;
            }
            view.showLoading();
            interactor.requestAvailableProducts();
        }
    }

    /**
     * Purchases has been loaded, we should _fill up_ active view with fetched purchases in case
     * there is an active view
     * @param purchases - list of purchases that user can possibly buy
     */
    @Override
    public void purchasesLoaded(@NonNull List<BillingPossiblePurchaseEntity> purchases) {
        // Lists that each contain the other are treated as unchanged, using the entity's
        // field-based equals, so the same products in another order are neither re-sorted nor
        // redrawn.
        if(mPurchases != null && mPurchases.containsAll(purchases)
                && purchases.containsAll(mPurchases)) {
            return;
        }
        mPurchases = new ArrayList<>(purchases);
        // Uses compareTo, so the cheapest product comes first.
        Collections.sort(mPurchases);
        BillingContracts.IBillingView view = getView();
        if(view != null) {
            view.dismissLoading();
            view.showPurchases(mPurchases);
        }
    }

    /**
     * Reports purchase load failure to the active view
     * @param t - error happened during purchases loading
     */
    @Override
    public void purchasesLoadFailed(Throwable t) {
        Timber.w("Failed to load purchases: %s", t.getMessage() == null ? "unknown reason" : t.getMessage());
        if(getView() == null) {
            return;
        }
        weakView.get().onPossiblePurchasesLoadedWithError(doorway.getContextString(R.string.billing_loading_failure));
    }

    @Override
    public void promocodeApplied() {
        // The message goes through pushMessage, which checks the view itself; clearPromoCode uses
        // the raw reference, so it runs even when the view is no longer added.
        BillingContracts.BillingView view = weakView.get();
        pushMessage(doorway.getContextString(R.string.promo_code_success));
        if(view == null) {
            return;
        }
        view.clearPromoCode();
    }

    @Override
    public void promocodeFailed() {
        pushMessage(doorway.getContextString(R.string.promo_code_unsuccess));
    }

    /* ===================== BillingApi.PurchaseListener section =================================== */

    /**
     * Successful purchase messages should be displayed
     * @param purchaseId - successful purchase id
     */
    @Override
    public void onPurchaseSuccess(String purchaseId) {
        if(getView() != null)
            pushMessage(doorway.getContextString(R.string.billing_success));
        // The balance refresh runs even without a view, so account state updates whatever screen
        // is showing.
        cloud.requestBalanceRefresh();
    }

    /**
     * Error during purchase results in an error message display
     * @param possibleStatusCode - error code source
     */
    @Override
    public void onPurchaseError(BillingManager.BillingErrorStatusCode possibleStatusCode) {
        String message;
        // ConsumeFailed and GoogleConfirmationFailed share one hint; CanceledByUser falls to the
        // default text.
        switch (possibleStatusCode) {
            case ConsumeFailed: {
                    message = doorway.getContextString(R.string.billing_consume_request_failure_hint);
                }
                break;
            case GoogleConfirmationFailed: {
                    message = doorway.getContextString(R.string.billing_consume_request_failure_hint);
                }
                break;
            case BuyPurchaseIntentFailed:{
                    message = doorway.getContextString(R.string.billing_purchase_request_failure_hint);
                }
                break;
            case CloudConfirmationFailed:{
                    message = doorway.getContextString(R.string.billing_cloud_confirm_failure);
                }
                break;
            default:
                message = "Unknown error";
        }
        pushMessage(message);
    }

    @Override
    public void purchaseCanceledByUser() {}
    /*=============================================================================================*/

    @Nullable
    private BillingContracts.IBillingView getView() {
        BillingContracts.BillingView view = weakView.get();
        // A view that exists but is not attached counts as absent, so nothing is drawn on it.
        if(view == null || !view.isAdded()) {
            return null;
        }
        return view;
    }

    private void pushMessage(String message) {
        BillingContracts.IBillingView view = getView();
        if(view == null) {
            return;
        }

        view.pushMessage(message);
    }

    private boolean isValidPromo(String promocode) {
        // The whole string must be 8 to 24 uppercase ASCII letters or digits, and lowercase input
        // is not converted first; a null code throws NullPointerException.
        return promocode.matches("[A-Z0-9]{8,24}");
    }
}
