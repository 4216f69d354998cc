package dssl.client.events;

import android.content.Context;

import dssl.client.TrassirApp;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.Settings;

/**
 * The app's event channels by name. While the window is resumed, the settings' channel and
 * server storages and the cloud produce for new subscribers of the channel, server and cloud
 * channels.
 */
public class SubscriptionWindow {
    private static final String CLOUD = "CloudEvents";
    private static final String CHANNEL = "ChannelEvents";
    private static final String REGISTRATOR = "RegistratorEvents";
    private static final String CONNECTIVITY = "ConnectivityEvents";
    private static final String DISCOVERY = "DiscoveryEvents";
    private static final String CLOUD_CAMERA = "CloudCameraEvents";
    private static final String CHANNELS_SCANNER = "ChannelsScannerEvents";

    public SubscriptionWindow(Context context) {
    }

    public void resume() {
        Settings settings = TrassirApp.getAppComponent().provideSettings();
        getChannelSubscription().attachProducer(settings.channelsProducer);
        getRegistratorSubscription().attachProducer(settings.registratorsProducer);
        getCloudSubscription().attachProducer(Cloud.getInstance());
    }

    public void suspend() {
        Settings settings = TrassirApp.getAppComponent().provideSettings();
        getChannelSubscription().detachProducer(settings.channelsProducer);
        getRegistratorSubscription().detachProducer(settings.registratorsProducer);
        getCloudSubscription().detachProducer(Cloud.getInstance());
    }

    public static Subscription getCloudSubscription() {
        return new Subscription(null, CLOUD, null);
    }

    public static Subscription getChannelSubscription() {
        return new Subscription(null, CHANNEL, null);
    }

    public static Subscription getChannelSubscription(ChannelId channelId) {
        return new Subscription(null, CHANNEL, channelId);
    }

    public static Subscription getRegistratorSubscription() {
        return new Subscription(null, REGISTRATOR, null);
    }

    public static Subscription getRegistratorSubscription(String connectionKey) {
        return new Subscription(null, REGISTRATOR, connectionKey);
    }

    public static Subscription getConnectivitySubscription() {
        return new Subscription(null, CONNECTIVITY, null);
    }

    public static Subscription getDiscoverySubscription() {
        return new Subscription(null, DISCOVERY, null);
    }

    public static Subscription getCloudCameraSubscription() {
        return new Subscription(null, CLOUD_CAMERA, null);
    }

    public static Subscription getChannelsScannerSubscription() {
        return new Subscription(null, CHANNELS_SCANNER, null);
    }
}
