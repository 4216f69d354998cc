/*
 * Declares the contracts of the navigation drawer's view-presenter split: the view the drawer
 * fragment implements, the presenter's handlers for view events, the interactor that reads cloud
 * state and user balance and manages event subscriptions, its output callbacks for changes, and
 * the router for screen changes. The enum lists the balance row's display modes.
 */
package dssl.client.navigationbar;

import android.graphics.drawable.Drawable;
import android.view.View;

import dssl.client.restful.Server;

public class TrassirNavigationContracts {

    /**
     * Row-level methods receive an item row view and fill it in place. The fragment's
     * implementation of the balance methods records the mode at once and applies view changes
     * later on the UI thread.
     */
    interface TrassirNavigationViewContractor extends ActionBarOwner {
        void setNavigationItemImage(View itemView, Drawable image);

        void setNavigationItemTitle(View itemView, int titleId);

        void setNavigationItemCounter(View itemView, String num);

        void updateBadgeCountAtPos(String item, int position);

        void updateMenu();

        void closeDrawer();

        void setCloudLoginLabel(String label, boolean logined);

        BalanceLabelType getBalanceLabelType();

        void switchToBalanceLabelNoUser();

        void switchToMainBalanceLabelForIndividual();

        void switchToMainBalanceLabelForLegalEntitity();

        void switchToMainBalanceLabelForVarPartner();

        /**
         * The fragment applies this text only in MAIN_INDIVIDUAL or MAIN_LEGAL_ENTITY mode; in
         * other modes it logs and drops it.
         */
        void setMainBalanceLabelText(String balanceLabel, boolean isPositiveBalance);
    }

    interface TrassirNavigationPresenter {
        void cloudSignInClicked();

        void viewReadyToUse();

        void viewWillBeDestroyed();

        void balanceCompoundClicked();
    }

    interface TrassirNavigationInteractor {
        void subscribeOnCloudEvents();

        void unsubscribeFromCloudEvents();

        boolean isCloudAvailable();

        boolean isCloudOnline();

        Server.AvailabilityState getCloudAvailabilityState();

        boolean userHasDefinedCurrency();

        String getUserCurrency();

        float getUserBalance();

        float getUserMaxNegativeBalance();

        boolean canUserReplenishBalance();

        String getCloudUser();

        String getCurrencySymbol(String curCode);
    }

    /**
     * Callbacks that report cloud availability, channel and template counts, balance changes and
     * cloud shutdown.
     */
    interface TrassirNavigationInteractorOutput {
        void cloudAvailabilityChanged();

        void channelCountChanged();

        void templateCountChanged();

        void cloudBalanceChanged(float balance);

        void cloudShutdowned();
    }

    interface TrassirNavigationRouter {
        void navigateToCloudScreen();

        void navigateToBillingScreen();

        void navigateToMyServicesScreen();

        void navigateByDrawerId(long id);

        void logoutFromCloud();

        void navigateBack();
    }

    /**
     * Modes of the balance row. The fragment's switch methods set only the first four; no switch
     * method there produces the two PICK_CURRENCY values.
     */
    public enum BalanceLabelType {
        NO_USER,                    // Balance label is not visible
        MAIN_INDIVIDUAL,            // Displaying account positive / negative balance
        MAIN_LEGAL_ENTITY,          // Balance shown without icon and hint, no click
        MAIN_VAR_PARTNER,           // Balance row hidden, no click
        PICK_CURRENCY_INDIVIDUAL,
        PICK_CURRENCY_LEGAL_ENTITY
    }
}
