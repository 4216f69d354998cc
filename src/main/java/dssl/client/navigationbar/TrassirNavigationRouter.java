/*
 * Turns navigation requests into calls on the main activity and skips a screen change when the
 * current screen already is the target. It reaches the activity by casting the static
 * MainActivity.context, so that field must hold the MainActivity.
 */
package dssl.client.navigationbar;

import dssl.client.MainActivity;
import dssl.client.billing.BillingScreen;
import dssl.client.myservices.MyServicesView;
import dssl.client.restful.Cloud;
import dssl.client.screens.ScreenCloud;

public class TrassirNavigationRouter implements TrassirNavigationContracts.TrassirNavigationRouter {

    @Override
    public void navigateToCloudScreen() {
        if (!(MainActivity.current_screen instanceof ScreenCloud)) {
            // Drawer item id of the cloud section
            navigateByDrawerId(2131755699L);
        }
    }

    @Override
    public void logoutFromCloud() {
        // Away from the cloud screen, the cloud is marked as logged out by the user and disabled
        // directly; on the cloud screen, the activity's own logout is used instead.
        if (!(MainActivity.current_screen instanceof ScreenCloud)) {
            Cloud cloud = Cloud.getInstance();
            cloud.isUserLogout = true;
            cloud.disable();
        } else {
            ((MainActivity) MainActivity.context).logoutFromCloud();
        }
    }

    @Override
    public void navigateToMyServicesScreen() {
        if (!(MainActivity.current_screen instanceof MyServicesView)) {
            ((MainActivity) MainActivity.context).setCurrentScreen(new MyServicesView(), false);
        }
    }

    @Override
    public void navigateToBillingScreen() {
        if (!(MainActivity.current_screen instanceof BillingScreen)) {
            ((MainActivity) MainActivity.context).setCurrentScreen(BillingScreen.newInstance(), false);
        }
    }

    @Override
    public void navigateByDrawerId(long id) {
        ((MainActivity) MainActivity.context).onNavigationDrawerItemSelected(id);
    }

    @Override
    public void navigateBack() {
        ((MainActivity) MainActivity.context).onBackPressed();
    }
}
