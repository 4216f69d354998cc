/*
 * Groups the billing screen's contracts in one holder. The view shows products, messages, loading
 * state and promo code errors; the presenter receives view events; the interactor loads products,
 * buys a SkuDetails item and activates promo codes; and the interactor output carries results
 * back. BillingView ties the view contract to the app's Screen base, so a concrete screen can
 * implement it.
 */
package dssl.client.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import dssl.client.screens.Screen;

import java.util.List;

public class BillingContracts {

    public static final String developerPayload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

    public interface IBillingInteractor {
        boolean isBillingApiAvailable();

        void requestAvailableProducts();
        void purchaseItem(@NonNull SkuDetails details);
        void requestActivatePromoCode(String promoCode);
    }

    public interface IBillingPresenter {

        void viewWillResume();
        void onSelectItem(SkuDetails item);
        void enteredPromocode(String code);
    }

    public interface IBillingView {

        void onPossiblePurchasesLoadedWithError(String error);
        void showPurchases(List<BillingPossiblePurchaseEntity> purchases);
        void pushMessage(String msg);
        void showLoading();
        void dismissLoading();

        void showPromocodeError(@NonNull String code);
        void clearPromoCode();
    }

    public interface IBillingInteractorOutput {

        void purchasesLoaded(@NonNull List<BillingPossiblePurchaseEntity> goods);

        void purchasesLoadFailed(Throwable t);

        void promocodeApplied();
        void promocodeFailed();
    }

    public abstract static class BillingView extends Screen implements IBillingView {

    }

}
