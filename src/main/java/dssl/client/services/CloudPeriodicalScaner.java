/*
 * Keeps cloud device health refreshed. Once a cloud session completes, it runs a background
 * request every 60 seconds whose handler calls updateHealths. start subscribes to cloud events and
 * asks for a session. pause and resume cancel and restart the same request, while stop shuts the
 * cloud down, unsubscribes and discards the request. A Disable event drops the request, so the
 * next Complete event builds a new one.
 */
package dssl.client.services;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Cloud;

import timber.log.Timber;

public class CloudPeriodicalScaner
{
    private Cloud                   cloud = null;
    /**
     * Guards subscribe and unsubscribe so that start and resume register at most once and stop
     * unregisters only when registered.
     */
    private boolean                 subscribedToCloudEvents = false;

    private Request                 updating_devices_request = null;
    /**
     * The period is in milliseconds: 60 × 1000 = 60000, one health update per minute.
     */
    private long                    update_devices_timeout = 60 * 1000;

    public CloudPeriodicalScaner(Cloud cloud)
    {
        this.cloud = cloud;
    }

    public void start()
    {
        Timber.d(getClass().getSimpleName(), "start");
        if(!subscribedToCloudEvents)
        {
            subscribedToCloudEvents = true;
            SubscriptionWindow.getCloudSubscription().subscribe(this);
        }

        // A disabled cloud stays subscribed but gets no session renewal.
        if(!cloud.enable)
            return;

        cloud.renewSession(null);
    }

    /**
     * When a session is produced and the cloud is online, updating starts at once. When offline
     * with the cloud enabled, it asks for a new session unless a connection is already in
     * progress, so renewals do not pile up. It reads the singleton, not the cloud given to the
     * constructor.
     */
    @Subscribe(tagged = Subscribe.Tags.Produced)
    public void restartDeviceUpdatingIfOnline(SessionAvailableEvent event)
    {
        Cloud cloud = Cloud.getInstance();
        if(cloud.isOnline())
        {
            Timber.d(getClass().getSimpleName(), "restartDeviceUpdatingIfOnline");
            restartDeviceUpdating(event);
        }
        else if(cloud.enable && !cloud.isActiveConnectingNow())
        {
            Timber.d(getClass().getSimpleName(), "restartDeviceUpdating Offline " + (cloud.enable ? "cloud enable" : "cloud disabled"));
            cloud.appendDebugMessageToLog("restartDeviceUpdating");
            cloud.renewSession(null);
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void restartDeviceUpdating(SessionAvailableEvent event)
    {
        // Created once and reused, so repeated Complete events only restart the existing periodic
        // request.
        if(updating_devices_request == null)
        {
            Timber.d(getClass().getSimpleName(), "restartDeviceUpdating create");
            updating_devices_request = MainActivity.connection.makeBackgroundRequest("CloudService");
            updating_devices_request.addHandler(new UpdateCloudDevices());
            updating_devices_request.setPeriodTimeout(update_devices_timeout);
        }
        Timber.d(getClass().getSimpleName(), "restartDeviceUpdating restart");
        updating_devices_request.restart();
    }

    @Subscribe(tagged = Subscribe.Tags.Enable)
    public void cloudSwitchingToEnable(SessionAvailableEvent event)
    {
        Timber.d(getClass().getSimpleName(), "cloudSwitchingToEnable");
    }

    @Subscribe(tagged = Subscribe.Tags.Disable)
    public void cloudSwitchingToDisable(SessionAvailableEvent event)
    {
        Timber.d(getClass().getSimpleName(), "cloudSwitchingToDisable");
        if(updating_devices_request != null)
        {
            updating_devices_request.cancel();
            updating_devices_request = null;
        }
    }

    public void     stop()
    {
        Timber.d(getClass().getSimpleName(), "stop");
        if(cloud != null)
        {
            Timber.d(getClass().getSimpleName(), "logout");
            cloud.shutdown();
        }
        if(subscribedToCloudEvents)
        {
            subscribedToCloudEvents = false;
            SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        }

        if(updating_devices_request != null)
        {
            updating_devices_request.cancel();
            updating_devices_request = null;
        }

    }

    /**
     * Keeps the request object so resume can restart it.
     */
    public void     pause()
    {
        Timber.d(getClass().getSimpleName(), "pause");
        if(updating_devices_request != null)
        {
            updating_devices_request.cancel();
        }
    }

    public void     resume()
    {
        Timber.d(getClass().getSimpleName(), "resume");
        if(updating_devices_request != null)
        {
            Timber.d(getClass().getSimpleName(), "resume restart");
            updating_devices_request.restart();
        }
        if(!subscribedToCloudEvents)
        {
            Timber.d(getClass().getSimpleName(), "resume subscribe");
            subscribedToCloudEvents = true;
            SubscriptionWindow.getCloudSubscription().subscribe(this);
        }
    }

    private class UpdateCloudDevices extends BaseResponseHandler
    {
        @Override
        public void process(Response response)
        {
            super.process(response);
            // Runs on each period and skips the update when the cloud, the shared connection or
            // the network is unavailable.
            if(cloud != null && MainActivity.connection != null && NetworkAvailability.isAvailable())
            {
                Timber.d(getClass().getSimpleName(), "update cloud healths process");
                cloud.updateHealths();
            }
        }
    }
}
