/*
 * Drives the navigation drawer: it picks the menu item arrays, fills each row with an icon, a
 * title and a counter badge, keeps the cloud login and balance labels current, and turns taps into
 * router calls. The constructor builds the interactor and router and then chooses the menu arrays
 * at once, so the cloud checks in showServicesButton run against the interactor created just
 * before. viewReadyToUse starts event delivery and draws the labels once; after that the
 * interactor calls back into the output methods, which refresh badges or redraw labels through the
 * weakly held view. viewWillBeDestroyed recycles both TypedArrays and unsubscribes, so no row may
 * be filled or counted after it.
 */
package dssl.client.navigationbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;

import java.lang.ref.WeakReference;

public class TrassirNavigationPresenter implements TrassirNavigationContracts.TrassirNavigationInteractorOutput, TrassirNavigationContracts.TrassirNavigationPresenter {

    protected TrassirNavigationContracts.TrassirNavigationInteractor interactor;
    protected TrassirNavigationContracts.TrassirNavigationRouter router;

    /**
     * Tab numbers of navigation drawer
     */
    final private static int noOfWallTab = 0;
    final private static int noOfTemplateTab = 1;
    final private static int noOfCloudTab = 2;
    /**
     * Unlike the fixed tabs, this one follows the row where fillNavigationItem last found the
     * services title; channelCountChanged uses it to place the services badge.
     */
    private int noOfServicesTab = 3;

    private Context context;
    private boolean seenCloudWorking = false;  // Whether the cloud was seen available on the previous check

    /**
     * Every method that needs the view fetches it from here and returns without doing anything
     * once it has been collected.
     */
    private WeakReference<TrassirNavigationContracts.TrassirNavigationViewContractor> weakView;

    private TrassirNavigationDataLayerDoorway doorway;

    /**
     * Shows if cloud session is established
     */
    private boolean isCloudLogin = false;

    /**
     * Parallel arrays indexed by drawer position, both taken from the same choice between cloud
     * and standard menu: names hold string resource ids, icons hold drawables.
     */
    private TypedArray currentMenuItemNames = null;
    private TypedArray currentMenuItemIcons = null;

    public TrassirNavigationPresenter(Context context, TrassirNavigationContracts.TrassirNavigationViewContractor presenter, TrassirNavigationDataLayerDoorway doorway, Cloud cloud) {
        this.context = context;
        this.weakView = new WeakReference<>(presenter);
        this.doorway = doorway;

        // Must come before selectCurrentMenuItems, which queries the interactor to choose between
        // the two menus.
        this.interactor = new TrassirNavigationInteractor(this, cloud);
        this.router = new TrassirNavigationRouter();

        selectCurrentMenuItems();
    }

    /**
     * Sets the flag that decides whether a tap on the sign-in button
     * logs out from the cloud or opens the cloud screen
     */
    public void setCloudLoginFlag(boolean isCloudLogin) {
        this.isCloudLogin = isCloudLogin;
    }

    /**
     * Update view to assign which cloud user present and does he have balance
     * (if user can replenish his balance and has enough money for current actions)
     */
    private void requestRenewCloudStateLabel() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }
        boolean userHasBalance = false;
        if (interactor.isCloudAvailable()) {
            Server.AvailabilityState available = interactor.getCloudAvailabilityState();
            // An offline cloud counts as NOT_AVAILABLE whatever state it reports, so the labels
            // fall back to the no-user form.
            if (!interactor.isCloudOnline()) {
                available = Server.AvailabilityState.NOT_AVAILABLE;
            }
            String userName = interactor.getCloudUser();
            boolean userCanReplenishBalance = interactor.canUserReplenishBalance();

            // Example: after one AVAILABLE pass sets seenCloudWorking, a later WAIT_CLOUD_DEVICES
            // still shows the balance. On a first pass, WAIT_CLOUD_DEVICES shows the no-user label
            // and clears the flag.
            if (isAvailableState(available)) {
                seenCloudWorking = true;

                float userBalance = interactor.getUserBalance();

                // Take different label texts for individuals and partners
                if (userCanReplenishBalance) {
                    view.switchToMainBalanceLabelForIndividual();
                    constructAndSetBalance(userBalance);
                } else if (Cloud.getInstance().isPartner()) {
                    view.switchToMainBalanceLabelForVarPartner();
                } else {
                    view.switchToMainBalanceLabelForLegalEntitity();
                    constructAndSetBalance(userBalance);
                }

                userHasBalance = true;
            } else {
                seenCloudWorking = false;
                view.switchToBalanceLabelNoUser();
            }

            // The user name is passed together with a flag that is true only when the state
            // counted as available.
            view.setCloudLoginLabel(userName, userHasBalance);
        } else {  // Leave zero balance label for unavailable cloud
            view.setCloudLoginLabel("", false);
            view.switchToBalanceLabelNoUser();

            doorway.logDebug(getClass().getSimpleName(), "Cloud is unavailable, not drawing anything");
            doorway.crashLog(getClass().getSimpleName() + ": Cloud is unavailable, not drawing anything");
        }
    }

    /**
     * Builds the label from the float's string form, a space and the currency symbol, falling back
     * to the currency code when no symbol is known. The balance counts as okay when it is not
     * below the maximum negative balance. Example: a balance of -5.0 with a limit of -10.0 gives
     * okay = true, while -12.0 gives okay = false.
     */
    private void constructAndSetBalance(float balance) {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        float negativeBalance = interactor.getUserMaxNegativeBalance();
        String currencyCode = interactor.getUserCurrency();
        String currencySymbol = interactor.getCurrencySymbol(currencyCode);
        String balanceText = currencySymbol != null ? currencySymbol : currencyCode;
        boolean isBalanceOkay = (balance >= negativeBalance);

        view.setMainBalanceLabelText(Float.toString(balance) + " " + balanceText, isBalanceOkay);
    }

    /**
     * Allows setting different menu items in different locations
     *
     * Core implementation chooses between standard and cloud-powered structure of drawer menu
     */
    public void selectCurrentMenuItems() {
        // The cloud menu is chosen only when the cloud exists, is online and the user has a
        // currency. Switching arrays after a later change takes another call to this method.
        boolean needCloudMenu = showServicesButton();

        Resources resources = this.context.getResources();
        currentMenuItemNames = needCloudMenu
                ? resources.obtainTypedArray(R.array.drawer_services_items)
                : resources.obtainTypedArray(R.array.drawer_items);
        currentMenuItemIcons = needCloudMenu
                ? resources.obtainTypedArray(R.array.drawer_services_icons)
                : resources.obtainTypedArray(R.array.drawer_icons);
    }

    public void onNavigationDrawerItemSelected(long id) {
        // Drawer item id of the services section
        if (id == 2131755703L) {
            router.navigateToMyServicesScreen();
        } else {
            router.navigateByDrawerId(id);
        }
    }

    //**************************************************************************
    // Navigation Buttons data layer (following MVP)
    //**************************************************************************

    public int getNavigationItemCount() {
        // Must not be called after viewWillBeDestroyed has recycled the arrays.
        return currentMenuItemNames.length();
    }

    public void fillNavigationItem(int position, View view) {
        TrassirNavigationContracts.TrassirNavigationViewContractor presenter = weakView.get();
        if (presenter == null) {
            return;
        }
        presenter.setNavigationItemImage(view, getNavigationItemIcon(position));
        // A row without a title resource falls back to R.string.unknown for its title, while the
        // switch below uses 0, so such a row gets no counter.
        presenter.setNavigationItemTitle(view, currentMenuItemNames.getResourceId(position, R.string.unknown));

        String counterText = "";
        // Counters show only positive numbers: the wall row counts live channels, the review row
        // counts templates, and the services row counts cloud camera services while the cloud menu
        // is active.
        switch (currentMenuItemNames.getResourceId(position, 0)) {
            case R.string.title_section_wall:
                counterText = valueOfOrEmpty(doorway.getOverallNumberOfChannels());
                break;
            case R.string.title_section_review:
                counterText = valueOfOrEmpty(doorway.getTemplateCount());
                break;
            case R.string.title_section_services:
                if (showServicesButton()) {
                    // Records the row that actually holds the services title, so later badge
                    // updates reach it even when it sits somewhere other than the default 3.
                    noOfServicesTab = position;
                    counterText = valueOfOrEmpty(Cloud.getInstance().getCloudCameraServices().size());
                }
                break;
            default:
                counterText = "";
        }
        presenter.setNavigationItemCounter(view, counterText);
    }

    private void updateViewBage(View parentView, String counter) {
        TrassirNavigationContracts.TrassirNavigationViewContractor presenter = weakView.get();
        if (presenter == null) {
            return;
        }
        presenter.setNavigationItemCounter(parentView, counter);
    }

    private Drawable getNavigationItemIcon(int position) {
        // The cloud row's icon follows the live cloud state: filled when the cloud is present and
        // online, outlined otherwise. Every other row takes the drawable at the same position in
        // the icon array.
        if (currentMenuItemNames.getResourceId(position, 0) == R.string.title_section_cloud) {
            boolean isCloudOnline = interactor.isCloudAvailable() && interactor.isCloudOnline();
            if (isCloudOnline) {
                return ContextCompat.getDrawable(context, R.drawable.ic_cloud);
            } else {
                return ContextCompat.getDrawable(context, R.drawable.ic_cloud_outlined);
            }
        } else {
            return currentMenuItemIcons.getDrawable(position);
        }
    }


    //**************************************************************************
    // Helper functions
    //**************************************************************************

    private String valueOfOrEmpty(int value) {
        // Zero and negative values give an empty string, so a count of 0 yields "" rather than
        // "0".
        if (value > 0) {
            return String.valueOf(value);
        } else {
            return "";
        }
    }

    /**
     * Determine which state of cloud corresponds to interactor available states
     *
     * WAIT_CLOUD_DEVICES counts as available only if the cloud was already seen working
     */
    private boolean isAvailableState(Server.AvailabilityState state) {
        return (state == Server.AvailabilityState.AVAILABLE)
                || ((seenCloudWorking == true) && (state == Server.AvailabilityState.WAIT_CLOUD_DEVICES));
    }

    /**
     * Returns value that shows whether presenter should change ui to more advanced
     *
     * If presenter should swap out basic ui for the one that serves extended menu
     */
    private boolean showServicesButton() {
        // The && order matters: isCloudOnline dereferences the cloud, so isCloudAvailable has to
        // pass first.
        return interactor.isCloudAvailable() &&
                interactor.isCloudOnline() &&
                interactor.userHasDefinedCurrency();
    }

    //**************************************************************************
    // Events and data updates from context (following MVP)
    //**************************************************************************

    @Override
    public void templateCountChanged() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        String counter = valueOfOrEmpty(doorway.getTemplateCount());
        // The template tab is taken to be fixed at position 1, unlike the services tab.
        view.updateBadgeCountAtPos(counter, noOfTemplateTab);
    }

    @Override
    public void cloudBalanceChanged(float newBalance) {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        // Uses the balance that was pushed in, but still re-reads the limit and currency from the
        // interactor.
        constructAndSetBalance(newBalance);
    }

    @Override
    public void cloudAvailabilityChanged() {
        updateDrawerViewState();
    }

    @Override
    public void cloudShutdowned() {
        updateDrawerViewState();
    }

    private void updateDrawerViewState() {
        // Both availability and shutdown end here: the menu is refreshed first, then the login and
        // balance labels are recomputed from the current cloud state.
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        // Change state of menu to reflect if cloud available
        view.updateMenu();

        // Request update of cloud login and balance labels
        requestRenewCloudStateLabel();
    }

    @Override
    public void channelCountChanged() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view == null) {
            return;
        }

        // The wall badge is updated whenever the view is alive; the services badge only while the
        // cloud menu applies, at the row recorded by fillNavigationItem.
        String wallBadgeCount = valueOfOrEmpty(doorway.getOverallNumberOfChannels());
        view.updateBadgeCountAtPos(wallBadgeCount, noOfWallTab);

        if (showServicesButton()) {
            String serviceBadgeCount = valueOfOrEmpty(Cloud.getInstance().getCloudCameraServices().size());
            view.updateBadgeCountAtPos(serviceBadgeCount, noOfServicesTab);
        }
    }

    //**************************************************************************
    // Reactions to user taps
    //**************************************************************************

    @Override
    public void balanceCompoundClicked() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view != null) {
            // Both tap handlers close the drawer before they route anywhere.
            view.closeDrawer();

            // User taps to balance label to go to billing menu
            router.navigateToBillingScreen();
        }
    }

    @Override
    public void cloudSignInClicked() {
        TrassirNavigationContracts.TrassirNavigationViewContractor view = weakView.get();
        if (view != null) {
            view.closeDrawer();

            if (isCloudLogin) {
                router.logoutFromCloud();
            } else {
                router.navigateToCloudScreen();
            }
        }
    }

    //**************************************************************************
    // View Lifecycle
    //**************************************************************************

    @Override
    public void viewReadyToUse() {
        // Events start flowing before the first label draw; later changes arrive through the
        // output callbacks.
        interactor.subscribeOnCloudEvents();
        requestRenewCloudStateLabel();
    }

    @Override
    public void viewWillBeDestroyed() {

        // Both arrays are handed back to the system here, so the row methods cannot be used
        // afterwards. Unsubscribing stops further callbacks.
        currentMenuItemIcons.recycle();
        currentMenuItemNames.recycle();
        interactor.unsubscribeFromCloudEvents();
    }

}
