package dssl.client.screens.cloudchannel;

import android.location.Location;

import dssl.client.MainActivity;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.util.BasicDoorway;

/**
 * What the cloud channel screens read from the app besides the cloud itself: the cloud events, the
 * channels of the settings, and coordinate formatting.
 */
public class CloudDataLayerDoorway extends BasicDoorway {

    public Subscription getCloudSubscription() {
        return SubscriptionWindow.getCloudSubscription();
    }

    /**
     * Null while settings are not loaded or when no channel has this id.
     */
    public Channel getChannel(ChannelId channelId) {
        return MainActivity.settings != null ? MainActivity.settings.getChannel(channelId) : null;
    }

    /**
     * A coordinate as text in one of Location's formats (Location.FORMAT_DEGREES is 0).
     */
    public String convert(double coordinate, int outputType) {
        return Location.convert(coordinate, outputType);
    }
}
