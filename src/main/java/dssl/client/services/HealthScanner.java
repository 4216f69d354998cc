/*
 * Watches server session events and keeps one periodic health request per connected server,
 * raising or cancelling a notification when a server's computed health changes. Connection keys
 * live in serverConnections, and each key maps to a ServerHealthHandler in server_health_handlers
 * that remembers the last state and owns one notification id. All requests sit in one RequestGroup
 * run at the configured period, whose ServerReanimation handler also walks every stored server and
 * renews sessions that are ready. Event handlers add or drop a server's key, request and
 * notification, while pause and resume tear down and rebuild the group but keep handlers and their
 * states.
 */
package dssl.client.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.ChangeServerGuidEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;
import dssl.client.notification.NotificationHelper;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Health;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class HealthScanner {

    /**
     * Notifications are posted and cancelled under this tag plus the handler's id, which lets the
     * constructor clear them by tag.
     */
    private static final String NOTIFICATION_TAG = "Health";
    /**
     * Synchronized because resume iterates it under its lock; a key here means the server should
     * have a health request in the group.
     */
    private Set<String> serverConnections = Collections.synchronizedSet(new HashSet<>());
    /**
     * Kept across disconnects so a reconnecting server reuses its last state and notification id;
     * only onRemoved, onChangeId and clearNotifications drop entries.
     */
    private HashMap<String, ServerHealthHandler> server_health_handlers = new HashMap<>();
    private RequestGroup updating_healths_requests;
    private NotificationHelper notificationHelper;

    /**
     * UNKNOWN is the start state and the result when no health data is stored; GOOD and BAD come
     * from the thresholds in getServerHealthState.
     */
    private enum ServerHealthState {
        UNKNOWN,
        GOOD,
        BAD
    }

    public HealthScanner(Context context, long timeout) {
        notificationHelper = new NotificationHelper(context);
        // Clears health notifications left from an earlier run; below API level 23 the code falls
        // back to cancelAll.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notificationHelper.cancelAllByTag(NOTIFICATION_TAG);
        else
            notificationHelper.cancelAll();
        // MainActivity.connection must already be set here, since it is dereferenced without a
        // check.
        updating_healths_requests = MainActivity.connection.makeRequestGroup("HealthScanner");
        start(timeout);
    }

    @Subscribe(tagged = Subscribe.Tags.Failed)
    public void onDisconnected(SessionAvailableEvent event) {
        Server server = event.server;
        Timber.tag(getClass().getSimpleName()).d("onDisconnected " + server.getName());
        // Unlike onRemoved, the handler stays in the map, so its last state survives until the
        // server connects again.
        serverConnections.remove(server.connectionKey());
        ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
        if (handler != null)
            handler.removeNotification();
        updating_healths_requests.removeRequest(server.connectionKey());
    }

    @Subscribe(tagged = Subscribe.Tags.Complete)
    public void onConnected(SessionAvailableEvent event) {
        Server server = event.server;
        Timber.tag(getClass().getSimpleName()).d("onConnected " + server.getName());

        // Cameras and the Cloud instance itself, matched by localId, get no health polling.
        if (server instanceof CloudCamera)
            return;
        if (server.localId == Cloud.getInstance().localId) {
            return;
        }
        // add returns false for a key already tracked, so repeated Complete events do not add a
        // second request; CloudTrassir servers pass anyway and get their request registered again.
        boolean should_processing = serverConnections.add(server.connectionKey()) || server instanceof CloudTrassir;
        if (should_processing) {
            ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
            if (handler == null) {
                handler = new ServerHealthHandler(server);
                server_health_handlers.put(server.connectionKey(), handler);
            }
            // Same sequence as in resume: a new request with this server's handler, registered in
            // the group under the connection key, then passed to updateHealth.
            Request request = server.makeRequest();
            request.addHandler(handler);
            updating_healths_requests.addRequest(server.connectionKey(), request);
            request.connectToStrongServer(false);
            server.updateHealth(request);
        }
    }

    @Subscribe(tagged = {Subscribe.Tags.Disable, Subscribe.Tags.Update})
    public void onDisable(SessionAvailableEvent event) {
        Server server = event.server;
        // Update events arrive here too, so only servers now disabled or inactive are torn down;
        // all others return at once.
        if (!server.isDisabledConnection() && !server.isInactiveConnection())
            return;
        Timber.tag(getClass().getSimpleName()).d("onDisable " + server.getName());
        serverConnections.remove(server.connectionKey());
        ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
        if (handler != null)
            handler.removeNotification();
        updating_healths_requests.removeRequest(server.connectionKey());
    }

    @Subscribe(tagged = Subscribe.Tags.Produced)
    public void onLoad(Server server) {
        // Re-enables a produced server only when its session can be renewed, a connection and
        // network exist, and its enable flag is set.
        if (server.isReadyForRenewSession() &&
            MainActivity.connection != null &&
            NetworkAvailability.isAvailable() &&
            server.enable)
            server.enable();
    }

    @Subscribe(tagged = Subscribe.Tags.Delete)
    public void onRemoved(Server server) {
        serverConnections.remove(server.connectionKey());
        // The handler is dropped as well, so a server added again starts from UNKNOWN with a new
        // notification id.
        ServerHealthHandler handler = server_health_handlers.remove(server.connectionKey());
        if (handler != null)
            handler.removeNotification();
        updating_healths_requests.removeRequest(server.connectionKey());
    }

    @Subscribe
    public void onChangeId(ChangeServerGuidEvent event) {
        // Without an old key nothing was tracked under the previous GUID.
        if (event.oldServerConnectionKey == null)
            return;
        serverConnections.remove(event.oldServerConnectionKey);
        ServerHealthHandler handler = server_health_handlers.get(event.oldServerConnectionKey);
        if (handler != null)
            handler.removeNotification();
        // The new key gets a fresh handler once onConnected sees it.
        server_health_handlers.remove(event.oldServerConnectionKey);
        updating_healths_requests.removeRequest(event.oldServerConnectionKey);
    }

    public void start(long timeout) {
        SubscriptionWindow.getRegistratorSubscription().subscribe(this);
        // Each call attaches another ServerReanimation to the current group, so start is meant to
        // run once per group.
        updating_healths_requests.addHandler(new ServerReanimation());
        updating_healths_requests.setPeriodTimeout(timeout);
        updating_healths_requests.execute();
    }

    /**
     * Unlike pause, this also cancels every notification and forgets all handlers, while
     * serverConnections keeps its keys.
     */
    public void stop() {
        SubscriptionWindow.getRegistratorSubscription().unsubscribe(this);
        updating_healths_requests.cancel();
        clearNotifications();
    }

    public void setTimeout(long timeout) {
        updating_healths_requests.setPeriodTimeout(timeout);
    }

    /**
     * Keeps handlers, their states and notifications, so resume can rebuild requests from
     * serverConnections.
     */
    public void pause() {
        SubscriptionWindow.getRegistratorSubscription().unsubscribe(this);
        updating_healths_requests.cancel();
    }

    public void resume() {
        // The period is read from the old group before the reference is replaced.
        long period_timeout = updating_healths_requests.period_timeout;
        updating_healths_requests = MainActivity.connection.makeRequestGroup("HealthScanner");
        updating_healths_requests.addHandler(new ServerReanimation());
        updating_healths_requests.setPeriodTimeout(period_timeout);
        // Iterating a synchronized set requires holding its lock for the whole loop.
        synchronized (serverConnections) {
            for (String server_id : serverConnections) {
                Server server = MainActivity.settings.getServerConnection(server_id);
                if (server == null || (server instanceof CloudCamera))
                    continue;
                ServerHealthHandler handler = server_health_handlers.get(server.connectionKey());
                if (handler == null) {
                    handler = new ServerHealthHandler(server);
                    server_health_handlers.put(server.connectionKey(), handler);
                }
                // Offline CloudTrassir servers get a re-enable attempt through onLoad instead of a
                // health request.
                if ((server instanceof CloudTrassir) && !server.isOnline()) {
                    onLoad(server);
                    continue;
                }
                Request request = server.makeRequest();
                request.addHandler(handler);
                updating_healths_requests.addRequest(server.connectionKey(), request);
                request.connectToStrongServer(false);
                server.updateHealth(request);
            }
        }
        // Events resume only after every tracked server has its request in the new group.
        SubscriptionWindow.getRegistratorSubscription().subscribe(this);
        updating_healths_requests.execute();
    }

    public void resetNotifications() {
        // The group is cancelled while states are reset to UNKNOWN, then rebuilt; the next GOOD or
        // BAD response differs from the stored state and notifies again, GOOD only when the level
        // is not only_bad.
        pause();
        for (Map.Entry<String, ServerHealthHandler> entry : server_health_handlers.entrySet()) {
            entry.getValue().resetServerHealthState();
        }
        resume();
    }

    /**
     * Afterwards a reconnecting server gets a new handler and notification id.
     */
    public void clearNotifications() {
        for (Map.Entry<String, ServerHealthHandler> entry : server_health_handlers.entrySet()) {
            entry.getValue().removeNotification();
        }
        server_health_handlers.clear();
    }

    /**
     * Turns each health response into at most one notification change for its server;
     * server_health holds the last computed state and id the notification slot.
     */
    private class ServerHealthHandler extends JsonResponseHandler {
        private ServerHealthState server_health = ServerHealthState.UNKNOWN;
        private Intent intent = null;
        /**
         * Each handler takes the next value of the shared counter, giving it its own notification
         * id and PendingIntent request code.
         */
        private int id = MainActivity.current_notify_id++;

        @Override
        public void complete(Response response) {
            String health_notification_level = MainActivity.settings.app.health_notification_level;
            // With notifications off the stored state is not updated either, so turning them on
            // later compares against the old state.
            if (health_notification_level.equals("off"))
                return;

            Server server = response.server;
            if (!(server instanceof Registrator))
                return;
            boolean is_cloud = server instanceof CloudTrassir;
            // Cloud servers that are no longer in the settings are ignored.
            if (is_cloud && !MainActivity.settings.isCloudTrassirAdded(server.id))
                return;
            ServerHealthState state = server_health;
            server_health = getServerHealthState(server);
            // Only changes are acted on; an unchanged state leaves any posted notification as it
            // is.
            if (server_health.equals(state))
                return;
            boolean is_bad = server_health.equals(ServerHealthState.BAD);
            // Trace: with level only_bad, GOOD to BAD posts and BAD to GOOD falls to the else
            // branch and cancels. With any other level both post, and a change to UNKNOWN returns
            // without cancelling.
            if (is_bad || !health_notification_level.equals("only_bad")) {
                if (server_health.equals(ServerHealthState.UNKNOWN))
                    return;
                Context context = notificationHelper.getBaseContext();
                // The id as request code keeps each server's PendingIntent apart, and
                // FLAG_UPDATE_CURRENT refreshes its extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                int stringId = is_bad ? R.string.notify_server_health_bad : R.string.notify_server_health_ok;
                String title = context.getResources().getString(stringId);
                Notification notification = notificationHelper.newHealthNotification(server.getName(), title, pendingIntent, is_cloud, is_bad);
                // Reusing tag and id replaces this server's previous notification instead of
                // adding one.
                notificationHelper.notify(NOTIFICATION_TAG, id, notification);
            } else {
                removeNotification();
            }
        }

        ServerHealthHandler(Server server) {
            // Tapping the notification opens MainActivity with a show_server command; cloud
            // servers are identified by connection key, others by id.
            intent = new Intent(notificationHelper.getBaseContext(), MainActivity.class);
            intent.setAction("com.trassir.SERVER_VIEW");
            intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_COMMAND, "show_server");
            boolean is_cloud = server instanceof CloudTrassir;
            if (is_cloud)
                intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_ID, server.connectionKey());
            else
                intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_ID, server.id);
            intent.putExtra(MainActivity.EXTRAS_ATTRIBUTE_SERVER_FROM_CLOUD, is_cloud);
        }

        private ServerHealthState getServerHealthState(Server server) {
            if (server == null)
                return ServerHealthState.UNKNOWN;
            Health host_health = MainActivity.settings.getServerHealth(server.connectionKey());
            if (host_health == null)
                return ServerHealthState.UNKNOWN;


            // BAD if CPU is above 95, any of disks, database, network or scripts is 0, or the
            // online and enabled camera counts differ. E.g. cpu 95 with 8 of 8 cameras and all
            // flags nonzero gives GOOD, while 7 of 8 cameras gives BAD.
            return (host_health.cpu > 95
                    || (host_health.disks == 0)
                    || (host_health.database == 0)
                    || (host_health.cameras_online != host_health.cameras_enabled)
                    || (host_health.network == 0)
                    || (host_health.scripts == 0)) ?
                    ServerHealthState.BAD : ServerHealthState.GOOD;
        }

        /**
         * Only the notification is cancelled; server_health is kept, so the same state does not
         * post again until it changes.
         */
        public void removeNotification() {
            notificationHelper.cancel(NOTIFICATION_TAG, id);
        }

        public void resetServerHealthState() {
            server_health = ServerHealthState.UNKNOWN;
        }
    }

    /**
     * Called through the group's running callback; walks every stored server and renews sessions
     * that are ready for it.
     */
    private class ServerReanimation extends BaseResponseHandler {
        @Override
        public void running(Request request) {
            HashSet<String> ids_keys = MainActivity.settings.getServerConnectionKeys();
            if (ids_keys != null) {
                for (String key : ids_keys) {
                    Server server = MainActivity.settings.getServerConnection(key);
                    if (server != null && server.isReadyForRenewSession()) {
                        if (server instanceof CloudTrassir) {
                            Cloud cloud = Cloud.getInstance();
                            // When the cloud is online with an updated device list that lacks this
                            // server, the server is marked as not in the list and an Update event
                            // is sent instead of renewing.
                            if (cloud.isOnline() && cloud.areUpdatedDevices &&
                                    cloud.getTrassirModel(server.connectionKey()) == null) {
                                server.setAvailabilty(Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST);
                                server.getEventSubscription().send(new SessionAvailableEvent(server), Subscribe.Tags.Update);
                                continue;
                            }
                        }
                        // Renewal also needs a connection and network; without them the server is
                        // left as it is.
                        if (MainActivity.connection != null &&
                                NetworkAvailability.isAvailable()) {
                            server.renewSession(null);
                        }
                    }
                }
            }
        }
    }
}
