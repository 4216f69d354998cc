/*
 * Bridges cloud-registered devices to a native tunnel library. resume() builds a JSON config and
 * runs a background request that uses this object as its handler; the handler callbacks start the
 * native tube and drive its loop. connectToDevice() allocates a native acceptor id per Server,
 * records it in devices and asks the native side to connect; status callbacks keyed by that id
 * look the Server up, update its availability and post SessionAvailableEvent messages. Devices
 * requested while the tube is starting or stopping wait in waitingTubeDevices until
 * onTubeAvailable or a restart from onTubeFinish. Devices whose connection data is not ready wait
 * on a cloud session subscription. The tube state, the devices map and the start timestamp are
 * shared by all these paths, and many callbacks lock on this instance.
 */
package dssl.client.network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import dssl.client.MainActivity;
import dssl.client.data.Trail;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.Server;
import dssl.client.util.Utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Tube extends BaseResponseHandler {

    /**
     * JSON config built by resume() and handed to the native start; it stays null until the first
     * resume(), so running() does nothing before then.
     */
    private String tubeconfig = null;
    private Cloud cloud;
    private ConnectivityManager connectivityMgr;

    /**
     * Milliseconds timestamp of the last start or stop attempt, used by
     * ensureTubeStopAfterTimeout; zero disables that timeout, and onTubeAvailable clears it once
     * the tube reports ready.
     */
    private long tubeStartDilapidationTime = 0;

    private enum TubeState {TUBE_UNKNOWN, TUBE_STOPPING, TUBE_STOPPED, TUBE_RUNNING, TUBE_READY_FOR_CONNECTION}

    /**
     * Moves from UNKNOWN to RUNNING in resume(), to READY_FOR_CONNECTION in onTubeAvailable, to
     * STOPPING in stopTubeWithoutConnections and to STOPPED in onTubeFinish; connectToDevice
     * branches on it.
     */
    private TubeState tubeAvailable = TubeState.TUBE_UNKNOWN;

    /**
     * Set when stopTubeWithoutConnections drops the cloud subscription, so the next resume()
     * subscribes again instead of subscribing twice.
     */
    private boolean cloudUnsubscribed = false;

    private Request tubeloop = null;
    /**
     * Acceptor id to Server map for live connections; replaced with an empty map by resume() and
     * set to null by onTubeFinish, which is why most callbacks check it for null first.
     */
    private SparseArray<Server> devices = null;
    /**
     * Servers queued while the tube is starting or stopping; they are connected and the set
     * cleared in onTubeAvailable, and a non-empty set makes onTubeFinish restart the tube.
     */
    private Set<Server> waitingTubeDevices = null;
    /**
     * Holds trail verification subscriptions so that stopping the tube can dispose any still
     * pending.
     */
    private CompositeDisposable verifyDisposables = null;
    public static final int REQUIRED_ACCEPTOR_CONNECTIONS_COUNT = 2;
    /**
     * Used both as the control address in the tube config and as the connect address reported for
     * relay and local connections.
     */
    private static final String LOOPBACK = "127.0.0.1";
    public static final String HTTP_SCHEME = "http://";

    /**
     * Subscribes at once so onCloudShutdown receives cloud shutdown events from construction on.
     */
    public Tube(Cloud cloud, ConnectivityManager connectivityMgr) {
        super();
        this.cloud = cloud;
        this.connectivityMgr = connectivityMgr;
        SubscriptionWindow.getCloudSubscription().subscribe(this);
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onCloudShutdown(CloudShutdownEvent data) {
        // A fully disabled cloud connection drops every connection and may stop the tube;
        // otherwise only connections not carried over a trail are dropped and trail ones are kept.
        if (cloud.isDisabledConnection()) {
            suspendAll();
        } else {
            suspendIfNotTrailed();
        }
    }

    @Override
    public void running(Request request) {
        // tubeconfig is null until resume() has run, so a request that runs earlier does not start
        // the native tube.
        if (tubeconfig != null) {
            start(connectivityMgr, tubeconfig);
        }
    }

    @Override
    public void process(Response response) {
        // Each response advances the native loop by one step.
        loop();
    }

    @Override
    public void reset(Response r) {
        super.reset(r);
        // Restarts the stop timer when a reset arrives while stopping, so
        // ensureTubeStopAfterTimeout counts its 4 seconds from this point.
        if (tubeAvailable == TubeState.TUBE_STOPPING)
            tubeStartDilapidationTime = System.currentTimeMillis();
    }

    // Treat the tube as finished if it has been starting or stopping for more than 4 seconds
    private void ensureTubeStopAfterTimeout() {
        // The timestamp must be non-zero, so the timeout only applies after resume() or a reset
        // during stopping set it. Example: resume() at time T and still RUNNING at T+4001 ms gives
        // a difference over 4000, so the state is forced to STOPPED through onTubeFinish.
        if ((tubeAvailable == TubeState.TUBE_STOPPING || tubeAvailable == TubeState.TUBE_RUNNING) && tubeStartDilapidationTime > 0 && System.currentTimeMillis() - tubeStartDilapidationTime > 4000) {
            tubeStartDilapidationTime = 0;
            onTubeFinish();
        }
    }

    @SuppressLint("HardwareIds")
    public void resume() {
        // A tube already starting, stopping or ready is not started again unless the 4-second
        // timeout has just forced it to STOPPED.
        if (tubeAvailable == TubeState.TUBE_STOPPING || tubeAvailable == TubeState.TUBE_RUNNING || tubeAvailable == TubeState.TUBE_READY_FOR_CONNECTION) {
            ensureTubeStopAfterTimeout();
            if (tubeAvailable != TubeState.TUBE_STOPPED) {
                cloud.appendDebugMessageToLog("tube resume are ignored");
                return;
            }
        }

        // Marking RUNNING before the request starts makes connectToDevice queue devices in
        // waitingTubeDevices instead of calling resume() again.
        tubeAvailable = TubeState.TUBE_RUNNING;
        tubeStartDilapidationTime = System.currentTimeMillis();

        String androidId = Settings.Secure.getString(MainActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to a fixed name when the device id is unavailable, so the discovery prefix is
        // never left empty.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "android";
        }

        JSONObject tubeconfig_obj = new JSONObject();
        try {
            tubeconfig_obj.put("cc", LOOPBACK);
            tubeconfig_obj.put("whoami", "mobile");
            tubeconfig_obj.put("cc_mode", "auto");
            tubeconfig_obj.put("cc_port", 443);
            tubeconfig_obj.put("verbosity", 2);
            tubeconfig_obj.put("upnp_discovery_enabled", 1);
            tubeconfig_obj.put("upnp_prefix", "dssl.client:" + androidId);
        } catch (JSONException e) {
            e.printStackTrace();
            cloud.appendDebugMessageToLog("cannot create tube config");
            return;
        }

        if (cloudUnsubscribed) {
            SubscriptionWindow.getCloudSubscription().subscribe(this);
            cloudUnsubscribed = false;
        }
        // Fresh containers for this run: the previous disposables were disposed and set to null on
        // stop, and devices was set to null on finish.
        verifyDisposables = new CompositeDisposable();
        devices = new SparseArray<>();

        tubeconfig = tubeconfig_obj.toString();
        // The request gets this object as handler, so its running() and process() callbacks start
        // and drive the native tube with the config stored just above.
        tubeloop = MainActivity.connection.makeBackgroundRequest("DsslTube");
        tubeloop.addHandler(this);
        tubeloop.execute();
    }

    public boolean readyForConnecting() {
        return tubeAvailable == TubeState.TUBE_READY_FOR_CONNECTION;
    }

    public void suspendAll() {
        disconnectAllConnections();
        stopTubeWithoutConnections();
    }

    /**
     * Returns null for anything other than a CloudTrassir, when no trail has an address, an SDK
     * port and a video port, or when JSON building fails. Example: one complete trail with
     * priority 1, SDK port 3080 and video port 555 gives
     * {"trails":[{"address":…,"priority":1,"ports":{"sdk":3080,"video":555}}],"timeout":5}; trails
     * missing any of the three fields are skipped.
     */
    private String makeTrailsConfig(Server entry) {
        if (!(entry instanceof CloudTrassir)) {
            return null;
        }
        try {
            JSONArray arr = new JSONArray();
            for (Trail trail : ((CloudTrassir) entry).getTrails()) {
                if (!trail.hasAddress() || !trail.hasSdkPort() || !trail.hasVideoPort())
                    continue;
                arr.put(new JSONObject()
                        .put("address", trail.getAddress())
                        .put("priority", trail.getPriority())
                        .put("ports", new JSONObject()
                                .put("sdk", trail.getSdkPort())
                                .put("video", trail.getVideoPort()))
                );
            }
            if (arr.length() != 0)
                return new JSONObject()
                        .put("trails", arr)
                        .put("timeout", 5)
                        .toString();
        } catch (JSONException e) {
            cloud.appendDebugMessageToLog("cannot create trails config");
        }
        return null;
    }

    /**
     * Collects servers that asked to connect before their connection data was ready, keyed by
     * connection key so the same server is held once, and connects them when the cloud session
     * becomes available.
     */
    private class WaitCloudSessionAvailable {
        HashMap<String, Server> devices = new HashMap<>();

        @Subscribe
        public void cloudConnectionAvailable(SessionAvailableEvent data) {
            // Any state other than AVAILABLE only refreshes each waiting server's availability and
            // keeps this waiter subscribed.
            if (data.serverAvailabilityState != Server.AvailabilityState.AVAILABLE) {
                for (Map.Entry<String, Server> pair : devices.entrySet()) {
                    Server restfulBase = pair.getValue();
                    restfulBase.updateAvailabiltyFromCloud();
                }
                return;
            }
            Cloud cloud = Cloud.getInstance();
            // An available session is not enough: the waiter stays subscribed until the cloud
            // device list has been updated too.
            if (cloud.areUpdatedDevices) {
                SubscriptionWindow.getCloudSubscription().unsubscribe(waitCloudSession);
                cloud.appendDebugMessageToLog("complete waiting cloud session");

                for (Map.Entry<String, Server> startSessionPair : devices.entrySet()) {
                    startSessionPair.getValue().appendDebugMessageToLog("WaitCloudSessionAvailable Available");
                    connectToDevice(startSessionPair.getValue());
                }

                // Clearing the field lets the next not-ready server in connectToDevice create a
                // new waiter.
                waitCloudSession = null;
            }
        }
    }

    private WaitCloudSessionAvailable waitCloudSession = null;

    /**
     * Queues the server, starts the tube or waits for the cloud when the tube is not ready;
     * otherwise it resolves hub, node key and session data, picks the service name, registers a
     * new acceptor id and calls the native connect.
     */
    public void connectToDevice(Server entry) {
        if (waitingTubeDevices == null) {
            waitingTubeDevices = new HashSet<>();
        }
        // A server with an id already assigned and still connecting is left alone, so repeated
        // calls do not open a second acceptor.
        if (entry.acceptorId > 0 && entry.isActiveConnectingNow()) {
            entry.appendDebugMessageToLog("attempt connecting, waiting for tube connection " + entry.acceptorId);
            return;
        }
        entry.appendDebugMessageToLog("devices " + (devices == null ? "is null " : " not null") + " tube available " + tubeAvailable.toString() + " cloud is online " + cloud.isOnline());
        ensureTubeStopAfterTimeout();
        // This whole branch covers every case except READY_FOR_CONNECTION with a non-null devices
        // map; each path in it returns without connecting.
        if ((tubeAvailable == TubeState.TUBE_STOPPING || tubeAvailable == TubeState.TUBE_RUNNING) || (devices == null || tubeAvailable == TubeState.TUBE_UNKNOWN || tubeAvailable == TubeState.TUBE_STOPPED)) {
            if (tubeAvailable == TubeState.TUBE_STOPPING || tubeAvailable == TubeState.TUBE_RUNNING) {
                entry.appendDebugMessageToLog("add to waiting tube devices");
                entry.updateAvailabiltyFromCloud();
                waitingTubeDevices.add(entry);
                return;
            }
            if (devices == null) {
                devices = new SparseArray<>();
            }
            // A ready server is queued and the tube started; resume() returns early if the tube is
            // already starting, and the queue is drained in onTubeAvailable.
            if (entry.readyForConnect()) {
                entry.appendDebugMessageToLog("add to waiting tube devices");
                waitingTubeDevices.add(entry);
                resume();
                Timber.d("wait tube start loop");
            } else if (waitCloudSession == null) {
                Timber.d("wait cloud session create");
                entry.appendDebugMessageToLog("wait cloud session create");
                waitCloudSession = new WaitCloudSessionAvailable();
                waitCloudSession.devices.put(entry.connectionKey(), entry);
                SubscriptionWindow.getCloudSubscription().subscribe(waitCloudSession);
            } else {
                String message = "wait cloud session for " + entry.getName();
                if (waitCloudSession.devices.containsKey(entry.connectionKey())) {
                    message += " attempt already add " + entry.acceptorId;
                } else {
                    waitCloudSession.devices.put(entry.connectionKey(), entry);
                    message += " add with id " + entry.acceptorId;
                }
                Timber.d(message);
                entry.appendDebugMessageToLog(message);
            }
            return;
        }
        if (entry.isDisabledConnection()) {
            return;
        }

        if (entry instanceof CloudTrassir) {
            CloudTrassirModel model = cloud.findTrassirModel(entry);

            // Without a model, the server is marked as missing from the cloud list only when the
            // cloud is online and its device list is up to date; otherwise the connect continues
            // with whatever hub and node key it already holds.
            if (model != null) {
                entry.hub = model.getHub();
                entry.nodeKey = model.getNodeKey();
            } else {
                if (cloud.isOnline() && cloud.areUpdatedDevices) {
                    entry.setAvailabilty(Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST);
                    entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Update);
                    return;
                }
            }
        } else if (entry instanceof CloudCamera) {
            CloudCamera cam = cloud.getCameraByDeviceGuid(entry.id);
            if (cam != null) {
                entry.hub = cam.hub;
                entry.nodeKey = cam.nodeKey;
            }
        }
        // Session data comes from the cloud's home node sessions under the server's node key; a
        // missing key leaves node, sid and account empty.
        JSONObject h = null;
        if (entry.nodeKey != null && entry.nodeKey.length() > 0) {
            h = cloud.homeNodeSessions.optJSONObject(entry.nodeKey);
        }
        String node = "";
        String sid = "";
        String account = "";
        if (h != null) {
            node = h.optString("node", "");
            sid = h.optString("sid", "");
            account = h.optString("account", "");
            // A node value containing "globaldb" is replaced by the cloud's own address.
            if (node.contains("globaldb"))
                node = cloud.address;
        }
        // Waits when there is no session, no sid or the cloud is offline, but a server reporting
        // readyForConnect connects anyway with whatever values were found.
        boolean wait = (h == null || sid.length() == 0 || !cloud.isOnline()) && !entry.readyForConnect();
        if (wait) {
            Timber.d("wait cloud update devices");
            entry.setAvailabilty(Server.AvailabilityState.WAIT_CLOUD_AVAILABLE);
            entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Update);
            return;
        }

        // The service name defaults to the server id; cameras instead use "t1relay" or "vtrassir",
        // depending on relayConnection.
        String service = entry.id;
        if (entry instanceof CloudCamera) {
            CloudCamera cam = (CloudCamera) entry;
            String key = cam.parentConnectionKey;
            if (TextUtils.isEmpty(key)) {
                key = entry.connectionKey();
            }
            // A camera whose parent, or its own key when it has no parent, is absent from the
            // cloud is marked missing if the device list is up to date, or waiting if not.
            if (cloud.getCameraByConnectionKey(key) == null) {
                entry.setAvailabilty(cloud.areUpdatedDevices ?
                        Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST :
                        Server.AvailabilityState.WAIT_CLOUD_AVAILABLE
                );
                entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Update);
                return;
            }
            service = cam.relayConnection ? "t1relay" : "vtrassir";
        } else if (cloud.isOnline() && cloud.areUpdatedDevices) {
            CloudTrassirModel model = cloud.getTrassirModel(entry.connectionKey());
            if (model == null) {
                entry.setAvailabilty(Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST);
                entry.appendMessageToLog("cannot find connection key " + entry.connectionKey());
                entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Update);
                return;
            }
        }

        Timber.d("connect to device %s", entry.id);
        int acceptorId = makeConnectionIndex();
        // The id and the map entry are set together under the lock so callbacks that look the id
        // up in findDevice see a matching acceptorId.
        synchronized (this) {
            entry.acceptorId = acceptorId;
            devices.put(acceptorId, entry);
        }
        entry.appendDebugMessageToLog("Tube connect for device.id = " + entry.id + " acceptor id " + acceptorId);
        entry.setAvailabilty(Server.AvailabilityState.TUBE_ACCEPTOR_STARTING);
        entry.appendInfoMessageToLog(tubeconfig);
        entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Update);
        // The trails config may be null, which happens for any server without complete trails.
        connect(acceptorId, node, sid, service, entry.hub, account, makeTrailsConfig(entry));
    }

    /**
     * A server with no acceptor id assigned (zero or less) has nothing to disconnect.
     */
    public synchronized void disconnectFromDevice(Server entry) {
        if (entry.acceptorId > 0) {
            disconnect(entry.acceptorId);
        }
    }

    /**
     * Relay and local connections are reported on the loopback address with the local ports given;
     * only trail connections carry a remote address.
     */
    private synchronized void onConnectedFromRelay(int acceptorId, int connectedSdkPort, int connectedVideoPort) {
        Timber.d("onConnectedFromRelay %d with sdk port %d and video port %d", acceptorId, connectedSdkPort, connectedVideoPort);
        onConnected(acceptorId, LOOPBACK, connectedSdkPort, connectedVideoPort, Server.TubeConnectionType.RELAY);
    }

    private synchronized void onConnectedFromLocal(int acceptorId, int connectedSdkPort, int connectedVideoPort) {
        Timber.d("onConnectedFromLocal %d with sdk port %d and video port %d", acceptorId, connectedSdkPort, connectedVideoPort);
        onConnected(acceptorId, LOOPBACK, connectedSdkPort, connectedVideoPort, Server.TubeConnectionType.LOCAL);
    }

    private synchronized void onConnectedFromTrail(int acceptorId, String address, int connectedSdkPort, int connectedVideoPort) {
        Timber.d("onConnectedFromTrail %d with address %s, sdk port %d and video port %d", acceptorId, address, connectedSdkPort, connectedVideoPort);
        onConnected(acceptorId, address, connectedSdkPort, connectedVideoPort, Server.TubeConnectionType.TRAIL);
    }

    /**
     * Draining the queue after switching to READY_FOR_CONNECTION lets connectToDevice go straight
     * to the connect path for each queued server.
     */
    private void onTubeAvailable() {
        cloud.appendDebugMessageToLog("onTubeAvailable");
        tubeAvailable = TubeState.TUBE_READY_FOR_CONNECTION;
        tubeStartDilapidationTime = 0;
        if (waitingTubeDevices == null) {
            return;
        }
        for (Server restfulBase : waitingTubeDevices) {
            restfulBase.appendDebugMessageToLog("onTubeAvailable");
            connectToDevice(restfulBase);
        }
        waitingTubeDevices.clear();
    }

    /**
     * Forgets all connections. The tube restarts only if MainActivity still holds a tube and
     * servers are queued; otherwise MainActivity's reference is cleared.
     */
    private void onTubeFinish() {
        cloud.appendDebugMessageToLog("onTubeFinish");
        tubeAvailable = TubeState.TUBE_STOPPED;
        devices = null;
        if (MainActivity.tube != null && !Utils.isEmpty(waitingTubeDevices)) {
            cloud.appendDebugMessageToLog("restarting tube.");
            resume();
        } else {
            MainActivity.tube = null;
        }
    }

    /**
     * A CloudTrassir server is checked against its fingerprint on the io scheduler and the result
     * is passed back to the native side; any other or unknown server is reported as unverified at
     * once.
     */
    private void onTrailVerify(int acceptorId, String address, int connectedSdkPort, int connectedVideoPort, int trailId) {
        Timber.d("onTrailVerify %d with address %s, sdk port %d and video port %d for trail %d", acceptorId, address, connectedSdkPort, connectedVideoPort, trailId);
        Server entry = findDevice(acceptorId);
        if (entry != null && (entry instanceof CloudTrassir)) {
            verifyDisposables.add(TrassirVerificationApi
                    .verify(address, connectedSdkPort, ((CloudTrassir) entry).getFingerprint())
                    .subscribeOn(Schedulers.io())
                    .subscribe(verified -> trailVerified(acceptorId, trailId, verified)));
        } else {
            trailVerified(acceptorId, trailId, false);
        }
    }

    private synchronized void onAttemptLocalConnection(int acceptorId) {
        cloud.appendDebugMessageToLog("onAttemptLocalConnection for " + acceptorId);
        Server entry = findDevice(acceptorId);
        if (entry != null) {
            entry.setTubeConnectionType(Server.TubeConnectionType.LOCAL);
        }
        // Called even when no server is found; setDeviceAvailability ignores a null entry.
        setDeviceAvailability(entry, Server.AvailabilityState.TUBE_ACCEPTOR_LOCAL);
    }

    private synchronized void onAttemptRelayConnection(int acceptorId) {
        cloud.appendDebugMessageToLog("onAttemptRelayConnection for " + acceptorId);
        Server entry = findDevice(acceptorId);
        if (entry != null) {
            entry.setTubeConnectionType(Server.TubeConnectionType.RELAY);
        }
        setDeviceAvailability(entry, Server.AvailabilityState.TUBE_ACCEPTOR_RELAY);
    }

    private void onAcceptorConfiguring(int acceptorId) {
        cloud.appendDebugMessageToLog("onAcceptorConfiguring for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_CONFIGURING);
    }

    private void onAcceptorStopping(int acceptorId) {
        cloud.appendDebugMessageToLog("onAcceptorStopping for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_STOPPING);
    }

    private void onAcceptorStopped(int acceptorId) {
        cloud.appendDebugMessageToLog("onAcceptorStopped for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_STOPPED);
    }

    private void onRequestingInstructions(int acceptorId) {
        cloud.appendDebugMessageToLog("onRequestingInstructions for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_REQUESTING);
    }

    private void onAcceptorEstablished(int acceptorId) {
        cloud.appendDebugMessageToLog("onAcceptorEstablished for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_ESTABLISHED);
    }

    private void onAcceptorReady(int acceptorId) {
        cloud.appendDebugMessageToLog("onAcceptorReady for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_FINISH);
    }

    private void onAcceptorError(int acceptorId) {
        cloud.appendDebugMessageToLog("onAcceptorError for " + acceptorId);
        setDeviceAvailability(acceptorId, Server.AvailabilityState.TUBE_ACCEPTOR_FINISH);
    }

    private synchronized void onInfoFromTube(int acceptorId, String message) {
        Server entry = findDevice(acceptorId);
        if (entry != null) {
            entry.appendInfoMessageToLog(message);
        }
    }

    /**
     * Removes the mapping and resets the server before anything else, so later callbacks for this
     * id find nothing. A disabled server stops here. Trail failure messages are logged but do not
     * overwrite last_error.
     */
    private synchronized void onDisconnect(int acceptorId, String message) {
        cloud.appendDebugMessageToLog("onDisconnect " + acceptorId + " error " + message);
        if (devices == null) {
            return;
        }
        Server entry = findDevice(acceptorId, true);
        if (entry == null) {
            return;
        }
        devices.remove(acceptorId);
        entry.resetConnection();
        entry.appendErrorMessageToLog(message);
        if (!entry.enable) {
            return;
        }
        if (!message.contains("Trail connection failed")) {
            entry.last_error = message;
        }
        entry.setAvailabilty(Server.AvailabilityState.TUBE_ACCEPTOR_FINISH);
        entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Finish);
        // Both follow-up states can be posted in turn: DISABLED_CLOUD when the cloud connection is
        // disabled, then WAIT_RECONNECTING_TIMEOUT with the Restarting tag when the cloud is
        // enabled.
        if (cloud.isDisabledConnection()) {
            entry.setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD);
            entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Finish);
        }
        if (cloud.enable) {
            entry.setAvailabilty(Server.AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
            entry.getEventSubscription().send(new SessionAvailableEvent(entry, Server.AvailabilityState.WAIT_RECONNECTING_TIMEOUT), Subscribe.Tags.Restarting);
        }
    }

    /**
     * A clean stop clears last_error and marks the server NOT_AVAILABLE, unlike onDisconnect,
     * which keeps or sets the error.
     */
    private synchronized void onStopped(int acceptorId) {
        cloud.appendDebugMessageToLog("onStopped " + acceptorId);
        if (devices == null) {
            return;
        }
        Server entry = findDevice(acceptorId, true);
        if (entry == null) {
            return;
        }
        devices.remove(acceptorId);
        entry.resetConnection();
        entry.last_error = null;
        entry.appendDebugMessageToLog("onStopped");
        entry.setAvailabilty(Server.AvailabilityState.NOT_AVAILABLE);
        entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Finish);
    }

    private synchronized void onConnected(int acceptorId, String ipaddr, int sdkPort, int videoPort, Server.TubeConnectionType trailTubeConnectionType) {
        Server entry = findDevice(acceptorId);
        if (entry == null) {
            return;
        }

        entry.setTubeConnectionType(trailTubeConnectionType);
        entry.onConnected(ipaddr, sdkPort, videoPort);
    }

    /**
     * A null or disabled server is ignored. When the cloud connection is disabled, the state just
     * posted is immediately followed by DISABLED_CLOUD with the Finish tag.
     */
    private void setDeviceAvailability(Server entry, Server.AvailabilityState state) {
        if (entry == null || !entry.enable) {
            return;
        }

        entry.setAvailabilty(state);
        entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Update);
        if (cloud.isDisabledConnection()) {
            entry.setAvailabilty(Server.AvailabilityState.DISABLED_CLOUD);
            entry.getEventSubscription().send(new SessionAvailableEvent(entry), Subscribe.Tags.Finish);
        }
    }

    private synchronized void setDeviceAvailability(int acceptorId, Server.AvailabilityState state) {
        // Lookups for stopping and stopped states do not disconnect an unknown id, so teardown
        // callbacks for already removed servers do not trigger another disconnect.
        setDeviceAvailability(findDevice(acceptorId, state == Server.AvailabilityState.TUBE_ACCEPTOR_STOPPING || state == Server.AvailabilityState.TUBE_ACCEPTOR_STOPPED), state);
    }

    private synchronized void disconnectAllConnections() {
        if (devices == null) {
            return;
        }
        for (int i = 0; i < devices.size(); i++) {
            disconnect(devices.keyAt(i));
        }
    }

    private synchronized void suspendIfNotTrailed() {
        if (devices == null) {
            return;
        }
        // Only servers whose connection is not a trail connection are disconnected; the keys are
        // read by index from the live map.
        for (int i = 0; i < devices.size(); i++) {
            Server entry = devices.valueAt(i);
            if (entry.isTrailConnection()) {
                continue;
            }
            disconnect(devices.keyAt(i));
        }
    }

    private void stopTubeWithoutConnections() {
        // Stops only when nothing is queued or connected and the loop request is still executing.
        // It cancels the loop, unsubscribes from cloud events and disposes pending verifications.
        if (Utils.isEmpty(waitingTubeDevices) && Utils.isEmpty(devices) && tubeloop != null && tubeloop.isExecuting()) {
            tubeAvailable = TubeState.TUBE_STOPPING;
            stop();
            tubeloop.cancel();
            SubscriptionWindow.getCloudSubscription().unsubscribe(this);
            cloudUnsubscribed = true;
            if (verifyDisposables != null) {
                verifyDisposables.dispose();
                verifyDisposables = null;
            }
        }
    }

    /**
     * An entry whose acceptorId no longer matches was reconnected under a new id, so its stale
     * mapping is dropped. Unless told to ignore, an id with no matching server is disconnected on
     * the native side.
     */
    private synchronized Server findDevice(int acceptorId, boolean ignore_if_not_found) {
        Server entry = devices.get(acceptorId);
        if (entry != null) {
            if (entry.acceptorId == acceptorId) {
                return entry;
            }
            devices.remove(acceptorId);
        }
        if (!ignore_if_not_found) {
            disconnect(acceptorId);
        }
        return null;
    }

    private Server findDevice(int acceptorId) {
        return findDevice(acceptorId, false);
    }

    static {
        // Loads the native libraries when the class is initialised so the native methods below can
        // be linked; a missing library fails with UnsatisfiedLinkError.
        System.loadLibrary("upnpc");
        System.loadLibrary("jansson");
        System.loadLibrary("axtls");
        System.loadLibrary("ifaddrs");
        System.loadLibrary("tube");
    }

    private native void start(ConnectivityManager connectivityMgr, String tubeconfig);

    private native void loop();

    private native void stop();

    /**
     * Supplies the acceptor id used as the devices key and stored on the Server.
     */
    private native int makeConnectionIndex();

    @SuppressWarnings("JniMissingFunction")
    private native void disconnect(int acceptorId);

    /**
     * The trails config may be null for servers without complete trails.
     */
    private native void connect(int acceptorId, String node, String sid, String service, String hub, String account, String trailsConfig);

    private native void trailVerified(int acceptorId, int trailId, boolean verified);
}
