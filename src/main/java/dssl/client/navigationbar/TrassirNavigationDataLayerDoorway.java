/*
 * Gives the navigation drawer the cloud subscription and the channel and template counts from the
 * shared settings. Both counts are 0 while no settings object exists.
 */
package dssl.client.navigationbar;

import dssl.client.MainActivity;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.util.BasicDoorway;

public class TrassirNavigationDataLayerDoorway extends BasicDoorway {

    public Subscription getCloudSubscription() {
        return SubscriptionWindow.getCloudSubscription();
    }

    public int getOverallNumberOfChannels() {
        return MainActivity.settings != null ? MainActivity.settings.getLiveNumberOfChannels() : 0;
    }

    public int getTemplateCount() {
        return MainActivity.settings != null ? MainActivity.settings.getTemplateCount() : 0;
    }
}
