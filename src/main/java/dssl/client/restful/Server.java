/*
 * Represents one remote video server connection. It holds the server's credentials, address, port
 * sets, session id and a connection state, and it builds the HTTP requests and URL parameter
 * strings used to reach the server. Connecting starts in enable(), connect() or the tube callback
 * onConnected(), all of which lead to renewSession(). That method posts a login, and the
 * RenewSession handler then chains version, name, server-id and video-port requests whose handlers
 * fill the public fields and send events on this server's subscription. Within this class, state
 * changes go through setAvailabilty, which logs each transition and turns the reconnect-timeout
 * state into a retry scheduled 10 seconds later. The in-flight login fields are shared by request
 * creation and handler callbacks, so they are read and replaced only under renew_session_guard.
 */
package dssl.client.restful;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.audio.AudioReceiver;
import dssl.client.db.MainDatabase;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe.Tags;
import dssl.client.events.ChangeServerNameEvent;
import dssl.client.events.ChangeServerVersionEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.EventIndexable;
import dssl.client.events.RegistratorItemEvent;
import dssl.client.events.ServerShutdownEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateChannelsEvent;
import dssl.client.events.VideoPortAvailableEvent;
import dssl.client.network.Connection;
import dssl.client.network.MediaEventsService;
import dssl.client.network.NetworkAvailability;
import dssl.client.network.Response;
import dssl.client.network.SimpleHttpNetworking;
import dssl.client.network.TrassirApi;
import dssl.client.network.Tube;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.CompletableHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;
import dssl.client.restful.CloudResponseParser.ChannelResourceType;
import dssl.client.util.CalendarUtils;
import dssl.client.util.StringUtils;
import dssl.client.util.Utils;
import dssl.client.video.GpioControl;
import dssl.client.video.PtzControl;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds mutable connection state in public fields that handlers, subclasses and other classes read
 * and write directly. Subclass checks such as CloudCamera, CloudTrassir, Cloud and Registrator
 * change which requests are chained and which states are chosen.
 */
public class Server implements EventIndexable {

    /**
     * Prepended to the cloud node sid by generatePasswordFromCloudSid. The trailing space
     * separates the prefix from the sid in the resulting password string.
     */
    public static final String CLOUDPLAINSID_PREFIX = "CLOUDPLAINSID ";
    /**
     * Substring that CheckSessionExpired.failed looks for in an error message. When it matches,
     * the handler clears session_id so the next request needs a new login.
     */
    public static final String SESSION_EXPIRED_ERROR = "no session";
    public static final String OFFLINE_PREFIX = "OFFLINE ";

    /**
     * Query keys for channel and stream requests. Each one already ends in "=", so callers append
     * only the value and join pairs with "&".
     */
    private static final String CHANNEL_URL_PARAMETER = "channel=";
    private static final String CONTAINER_URL_PARAMETER = "container=";
    private static final String STREAM_URL_PARAMETER = "stream=";
    private static final String SCREENSHOT_TIMESTAMP_PARAMETER = "timestamp=";
    private static final String SERVER_URL_PARAMETER = "server=";
    private static final String CUSTOM_FPS_URL_PARAMETER = "framerate=";
    private static final String CUSTOM_QUALITY_URL_PARAMETER = "quality=";

    private static final String ATTRIBUTE_SERVER_NAME = "name";

    /**
     * JSON keys that UpdateServerChannels reads from a channel list reply: the local channels, the
     * remote channels and the lost (zombie) channels.
     */
    private static final String ATTRIBUTE_CHANNELS = "channels";
    private static final String ATTRIBUTE_REMOTE_CHANNELS = "remote_channels";
    private static final String ATTRIBUTE_ZOMBIES = "zombies";

    /**
     * Keys that UpdateServerVersion reads from the /version reply. Product name and major version
     * must both be usable before any version field is overwritten.
     */
    private static final String ATTRIBUTE_PRODUCT_NAME = "product_name";
    private static final String ATTRIBUTE_MAJOR_VERSION = "major_version";
    private static final String ATTRIBUTE_MINOR_VERSION = "minor_version";
    private static final String ATTRIBUTE_SDK_VERSION = "sdk_version";
    private static final String ATTRIBUTE_SP_LEVEL = "servicepack_level";
    private static final String ATTRIBUTE_GP_LEVEL = "grabberpack_level";

    /**
     * Archive start-time key, appended by renewArchiveToken only when the time string is
     * non-empty.
     */
    private static final String ARCHIVE_TIME_START = "arch_time_start=";

    /**
     * Combined with address by Utils.createConnectionKey to form the default connection key, which
     * keys this server's health in settings.
     */
    public int localId = Utils.generateLocalId();

    /**
     * User on/off switch. isReadyForRenewSession, isDisabledConnection and isActiveConnectingNow
     * all require or test it, and enable()/disable() publish it on enableUpdates.
     */
    public boolean enable = false;
    /**
     * Null means the last attempt had no error. A non-null value changes the text shown for
     * NOT_AVAILABLE, INACTIVE_CONNECTION and TUBE_ACCEPTOR_FINISH, and also the indicator weight
     * of TUBE_ACCEPTOR_FINISH.
     */
    public String last_error = null;
    public String name = "";
    public String id = "";
    public String version = "";
    /**
     * SDK level taken from the /version reply. 0 disables both hardware archive (needs at least 1)
     * and RTSP archive streams (needs at least 2).
     */
    public int versionSDK = 0;
    /**
     * Defaults stay in place until a /version reply with a major version above 0 replaces them.
     */
    public int versionMajor = 3;
    public int versionMinor = 1;
    public String sp_level = "";
    public String gp_level = "";
    public String user = "";
    /**
     * Includes "://" because URLs are built by joining scheme, address and port directly, as in
     * constructVoiceRequest and getMediaApi.
     */
    public String scheme = "https://";
    public String address = "";
    public String password = "";
    /**
     * Sid returned by /login. An empty value means no session; the microphone URL carries it as
     * the sid query value.
     */
    public String session_id = "";
    public String nodeKey = "";
    public String hub = "";
    /**
     * -1 is the value resetConnection restores.
     */
    public int acceptorId = -1;
    /**
     * When false, channels whose id is remote are neither announced on update nor on create by
     * UpdateServerChannels.
     */
    public boolean showNetworkChannels = true;
    public boolean useCloudLogin = false;

    /**
     * Null means connectionKey() derives the key from localId and address on every call without
     * storing it. setConnectionKey or renewConnectionKey pins a value.
     */
    private String connection_key = null;

    /**
     * Set by the tube side. isRelayConnection and isTrailConnection compare against it, and a
     * TRAIL connection lets onConnected log in after a single acceptor.
     */
    private TubeConnectionType tubeConnectionType;
    /**
     * Number of onAcceptorUp calls since the last resetConnectionPorts. onConnected starts the
     * login only when it reaches 2, unless the connection is TRAIL.
     */
    private int acceptorCount = 0;
    /**
     * Sorted sets of ports reported by acceptors. getSdkPort returns the highest entry and
     * getVideoPort the lowest, with 0 when a set is empty.
     */
    protected TreeSet<Integer> sdk_port = new TreeSet<>();
    protected TreeSet<Integer> video_server_port = new TreeSet<>();

    /**
     * Starts as NOT_AVAILABLE, which isReadyForRenewSession requires before a counted login
     * attempt.
     */
    protected AvailabilityState availability = AvailabilityState.NOT_AVAILABLE;
    /**
     * HTML-like connection log built by appendMessageToLog. Setting it to null makes the next
     * message start a new log whose header carries attemptConnectionCount.
     */
    public String lastConnectionLog = null;
    /**
     * Counts fresh login attempts for plain servers in renewSession. UpdateServerVersion resets it
     * to 0 when a cloud camera becomes available.
     */
    public long attemptConnectionCount = 0;
    public boolean support_archive_hq_feature = true;

    /**
     * Held while reading or replacing renew_session or renew_session_requests, because
     * renewSession, updateServerId, shutdown and the RenewSession handler all touch them.
     */
    protected ReentrantLock renew_session_guard = new ReentrantLock();
    /**
     * Login request currently in flight. While it is non-null, further renewSession calls only
     * attach their handler to it instead of posting a second /login. RenewSession clears it on
     * success and again in reset.
     */
    protected Request renew_session = null;
    //Requests grups for process renew_session in background
    protected RequestGroup renew_session_requests = null;

    /**
     * True once a login succeeds, or when CheckSessionExpired or UpdateServerId see a working
     * reply. RenewSession.running sets it to false for the duration of a login.
     */
    public boolean isOnline = false;
    /**
     * Result of the last TCP probe made by CheckVideoPort. It starts true and becomes false when
     * the connect throws.
     */
    public boolean videoport_connected = true;
    /**
     * Millisecond timestamp of the last channel update. A login resets it to 0, so the next
     * channel reply is past the 8-second window that gates deletions.
     */
    public long last_updating_channels = 0;

    /**
     * BehaviorSubject, so each new subscriber first receives the latest enable value and then
     * later changes.
     */
    protected Subject<Boolean> enableUpdates = BehaviorSubject.create();

    /**
     * Created lazily by getEventSubscription.
     */
    private Subscription serverEventSubscription = null;

    /**
     * Set by field injection, by the one-argument constructor or by setConnection. Requests are
     * built through makeRequest, which calls it.
     */
    @Inject
    protected Connection connection;

    public Server() {

    }

    public Server(Connection connection) {
        this.connection = connection;
    }

    /**
     * RELAY and TRAIL come from tubeConnectionType, which stays null until setTubeConnectionType
     * is called, so both checks are false before then.
     */
    public boolean isRelayConnection() {
        return tubeConnectionType == TubeConnectionType.RELAY;
    }

    public boolean isTrailConnection() {
        return tubeConnectionType == TubeConnectionType.TRAIL;
    }

    public void setTubeConnectionType(TubeConnectionType type) {
        this.tubeConnectionType = type;
    }

    public AvailabilityState getAvailability() {
        return availability;
    }

    /**
     * Builds the media API from scheme, address and the highest known SDK port, which is 0 when no
     * port has been reported.
     */
    public MediaEventsService getMediaApi() {
        return TrassirApi.getMediaApi(scheme, address, getSdkPort());
    }

    @Override

    public Subscription getEventSubscription() {
        if (serverEventSubscription == null)
            serverEventSubscription = new Subscription(this, getClass().getSimpleName() + "Events", id);
        return serverEventSubscription;
    }

    /**
     * Ids that contain any of the three markers are looked up as given. Any other id is scoped to
     * this server's id before the lookup.
     */
    public Channel getChannel(String id) {
        if (id.contains("@LSID-") || id.contains("@CCID-") || id.contains("@CSID-"))
            return MainActivity.settings.getChannel(new ChannelId(id));
        return MainActivity.settings.getChannel(new ChannelId(id, this.id));
    }

    /**
     * Calls the visitor once for each channel stored for this server id, in map order. Nothing
     * happens when settings hold no channels for it.
     */
    public void enumerateChannels(Settings.Visitor visitor) {
        Channels channels = MainActivity.settings.getServerChannels(id);
        if (channels == null)
            return;
        for (Map.Entry<String, Channel> c : channels.entrySet()) {
            Channel channel = c.getValue();
            visitor.look(channel);
        }

    }

    /**
     * Walks the lost channels from cloneServerZombies for this id and does nothing when that
     * returns null.
     */
    public void enumerateZombies(Settings.Visitor visitor) {
        LostChannels channels = MainActivity.settings.cloneServerZombies(id);
        if (channels == null)
            return;
        for (Map.Entry<String, LostChannel> c : channels.entrySet()) {
            LostChannel channel = c.getValue();
            visitor.look(channel);
        }
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Order matters: the flag is set and the state reset to NOT_AVAILABLE before connect(), so
     * that isReadyForRenewSession can be true and connect() may post the login.
     */
    public void enable() {
        this.enable = true;
        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
        enableUpdates.onNext(this.enable);
        connect();
    }

    /**
     * The Enable event is always sent. A login is posted only when the server is ready, the shared
     * connection exists and the network is reported available.
     */
    protected void connect() {
        getEventSubscription().send(new SessionAvailableEvent(this), Tags.Enable);
        if (isReadyForRenewSession() && MainActivity.connection != null) {
            if (NetworkAvailability.isAvailable()) {
                renewSession(null);
            }
        }
    }

    /**
     * Called when the tube reports an endpoint. It records the host and ports and, for example,
     * waits on the first acceptor call (count 1) and logs in on the second (count 2). Because the
     * state is now TUBE_ACCEPTOR_FINISH rather than NOT_AVAILABLE, renewSession does not count
     * this as a fresh attempt, but it still posts the login.
     */
    public void onConnected(String host, int sdkPort, int videoPort) {
        setAvailabilty(AvailabilityState.TUBE_ACCEPTOR_FINISH);
        address = host;
        last_error = null;

        onAcceptorUp(sdkPort, videoPort);

        Timber.d("TrassirConnect tube " + "onConnected");
        if (getAcceptorConnectionCount() == 2 || isTrailConnection()) {
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Finish);
            renewSession(null);
        }
    }

    /**
     * Drops session, version and health data and cancels queued requests, but leaves enable and
     * availability unchanged; callers set those themselves. The background login group is
     * cancelled and detached under the guard so no later request is added to it.
     */
    public void shutdown() {
        getEventSubscription().send(new ServerShutdownEvent(), Tags.Disable);

        isOnline = false;
        session_id = "";
        version = "";
        sp_level = "";
        gp_level = "";

        MainActivity.settings.removeServerHealths(this);
        connection.cancelServerRequests(this);

        renew_session_guard.lock();
        if (renew_session_requests != null) {
            renew_session_requests.cancel();
            renew_session_requests = null;
        }
        renew_session_guard.unlock();
    }

    /**
     * Publishes the false flag before shutdown so subscribers see the change first. The error is
     * then cleared, so the disabled state text does not show a failure.
     */
    public void disable() {
        enable = false;
        enableUpdates.onNext(this.enable);
        shutdown();
        last_error = null;
        // Both branches send the same Disable event and differ only in the state chosen for cloud
        // cameras.
        if (this instanceof CloudCamera) {
            setAvailabilty(AvailabilityState.INACTIVE_CLOUD_CAMERA);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Disable);
        } else {
            setAvailabilty(AvailabilityState.DISABLED_CONNECTION);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Disable);
        }
    }

    /**
     * Subscribers are notified on the io scheduler, not on the thread that called enable() or
     * disable().
     */
    public Observable<Boolean> getEnableUpdates() {
        return enableUpdates.observeOn(Schedulers.io());
    }

    public void setConnection(Connection connection) {
        // Clears address, session and ports first so nothing from the old connection is used with
        // the new one.
        resetConnection();
        this.connection = connection;
    }

    public void resetConnection() {
        address = "";
        acceptorId = -1;
        session_id = "";
        isOnline = false;
        // Also zeroes acceptorCount, so onConnected again needs two acceptors before it logs in.
        resetConnectionPorts();
    }

    public String getName() {
        // Falls back to the address when the server has not reported a name; this string also
        // names request queues and log tags.
        if (name.length() != 0)
            return name;
        else
            return address;
    }

    public HttpsRequest makeRequest() {
        return connection.makeJsonHttpsRequest(this);
    }

    public boolean isReadyForRenewSession() {
        // True only for an enabled, offline server in NOT_AVAILABLE. Every other state, including
        // REQUESTING_LOGIN, blocks a counted new attempt.
        return enable && !isOnline() && availability == AvailabilityState.NOT_AVAILABLE;
    }

    //Builds the microphone request URL for a voice command
    public String constructVoiceRequest(ChannelId id, VoiceCommand command) {
        String request = "";
        request += scheme + address + ":" + Integer.toString(getSdkPort()) + "/microphone?sid=" + session_id + "&";
        if (command == VoiceCommand.START) {
            //Start opens the microphone channel
            request += "open=1&samplerate=" + Integer.toString(8000) + "&channels=";
            request += "1&";
        } else if (command == VoiceCommand.STOP) {
            //Stop closes the microphone channel
            request += "close=1&";
        }
        request += makeChannelRequestingParams(id);

        return request;
    }

    //Sending voice packet
    public void sendVoice(AudioReceiver initiator, ChannelId id, byte[] data) {
        // SEND uses listeners bound to the initiator, so reply data and errors return to that
        // audio receiver. The last argument is false here and true for START and STOP.
        SimpleHttpNetworking.getInstance().sendVoice(data,
                constructVoiceRequest(id, VoiceCommand.SEND),
                new VoiceSuccessListener(initiator),
                new VoiceErrorListener(initiator),
                false);
    }

    //Stopping voice transmission
    public void stopVoice(ChannelId id, byte[] data) {
        // STOP uses dummy listeners, so its reply and any error are not passed back to an audio
        // receiver.
        SimpleHttpNetworking.getInstance().sendVoice(data,
                constructVoiceRequest(id, VoiceCommand.STOP),
                SimpleHttpNetworking.getDummySuccessJSONRequestListener(),
                SimpleHttpNetworking.getDummyErrorListener(),
                true);
    }

    //Initializing voice transmission
    public void startVoice(AudioReceiver initiator, ChannelId id, byte[] data) {
        // START sends the open request and reports the server's sample rate and channel count back
        // to the initiator through VoiceSuccessListener.
        SimpleHttpNetworking.getInstance().sendVoice(data,
                constructVoiceRequest(id, VoiceCommand.START),
                new VoiceSuccessListener(initiator),
                new VoiceErrorListener(initiator),
                true);
    }

    /**
     * Coalesces logins: the first caller creates and posts /login, and later callers attach
     * onComplete to the same in-flight request. Attempt counters and logs are reset only for plain
     * servers in the ready state, not for CloudTrassir or CloudCamera.
     */
    public void renewSession(JsonResponseHandler onComplete) {
        if (isReadyForRenewSession() && !(this instanceof CloudTrassir) && !(this instanceof CloudCamera)) {
            last_error = null;
            lastConnectionLog = null;
            ++attemptConnectionCount;
        }

        renew_session_guard.lock();
        Request r = renew_session;
        // The guard is released before post so that handler callbacks that take the same lock are
        // not blocked while the request is sent.
        if (r == null) {
            setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
            r = makeRequest();
            r.ignoreOfflineServer(false);
            renew_session = r;
            // When a background group exists, the login is registered under "login" so shutdown
            // can cancel it together with the group.
            if (renew_session_requests != null)
                renew_session_requests.addRequest("login", r);
            renew_session_guard.unlock();
            // RenewSession is added before the caller's handler.
            r.addHandler(new RenewSession());
            r.addHandler(onComplete);
            // Both values are encoded for a form body. The getters are used so subclasses can
            // supply other credentials.
            String params = "password=" + StringUtils.encodeForPost(getPassword()) +
                    "&username=" + StringUtils.encodeForPost(getUser());
            r.post("/login", params);
        } else {
            renew_session_guard.unlock();
            // Only logged when debug logging is on; the caller waits on the login that is already
            // running.
            appendDebugMessageToLog("renewSessionRequest addHandler");
            r.addHandler(onComplete);
        }
    }

    /**
     * Posts /settings/. Its UpdateServerId handler renames a Registrator whose reported id differs
     * and, for a plain server, is the step that sets AVAILABLE.
     */
    public void updateServerId() {
        setAvailabilty(AvailabilityState.REQUESTING_GUID);
        Request r = makeRequest();
        r.setQueueName("Connections " + getName());
        r.addHandler(new UpdateServerId());
        // Registered under "receive-registrator-id" in the background group, if one exists, so
        // shutdown can cancel it.
        renew_session_guard.lock();
        if (renew_session_requests != null)
            renew_session_requests.addRequest("receive-registrator-id", r);
        renew_session_guard.unlock();
        r.post("/settings/");
    }

    /**
     * The caller supplies the request, so it chooses the queue and background mode; this only
     * attaches the socket probe and runs it.
     */
    public void checkVideoPort(Request r) {
        r.addHandler(new CheckVideoPort());
        r.execute();
    }

    /**
     * Internal variants queue under "Connections <name>" and carry no caller handler. The public
     * variants below take an onComplete instead and use no queue name.
     */
    public void updateVideoPortInternal() {
        Request r = makeRequest();
        r.setQueueName("Connections " + getName());
        // UpdateVideoPort is added before CheckVideoPort, so the probe uses the newly stored port.
        r.addHandler(new UpdateVideoPort());
        r.addHandler(new CheckVideoPort());
        r.post("/settings/webserver/videoserver_port");
    }

    public void updateVideoPort(JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.addHandler(new UpdateVideoPort());
        r.addHandler(new CheckVideoPort());
        r.addHandler(onComplete);
        r.post("/settings/webserver/videoserver_port");
    }

    public void updateNameInternal() {
        Request r = makeRequest();
        r.setQueueName("Connections " + getName());
        r.addHandler(new UpdateServerName());
        r.post("/settings/name");
    }

    public void updateName(JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.addHandler(new UpdateServerName());
        r.addHandler(onComplete);
        r.post("/settings/name");
    }

    public void updateVersionInternal() {
        Request r = makeRequest();
        r.setQueueName("Connections " + getName());
        r.addHandler(new UpdateServerVersion());
        r.post("/version");
    }

    public void updateVersion(JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.addHandler(new UpdateServerVersion());
        r.addHandler(onComplete);
        r.post("/version");
    }

    public void updateChannelsInternal() {
        Request r = makeRequest();
        r.setQueueName("Connections " + getName());
        updateChannels(r);
    }

    /**
     * An account named "SDK" reads /objects/ and any other account reads /channels; both replies
     * go to UpdateServerChannels. The expired-session flag is set on the request.
     */
    public void updateChannels(Request r) {
        r.addHandler(new UpdateServerChannels());
        r.renewExpiredSesion(true);
        if (user.contentEquals("SDK"))
            r.post("/objects/");
        else
            r.post("/channels");
    }

    /**
     * Posts /health; UpdateServerHealth stores the result under connectionKey().
     */
    public void updateHealth(Request r) {
        r.addHandler(new UpdateServerHealth());
        r.renewExpiredSesion(true);
        r.post("/health");
    }

    /**
     * Thumbnail width is passed to the channel handler, and only the channel parameters are
     * posted.
     */
    public void updateThumbnail(ChannelId id, String width, Request r) {
        r.addHandler(new Channel.UpdateChannelThumbnail(id, width));
        r.post("/thumbnail", makeChannelRequestingParams(id));
    }

    /**
     * Each call replaces the channel's PtzControl. An unknown channel id is reported to onComplete
     * as an error through the connection.
     */
    public void openPtzControl(ChannelId id, JsonResponseHandler onComplete) {
        Channel channel = MainActivity.settings.getChannel(id);
        if (channel != null) {
            channel.ptz = new PtzControl(connection, this, id);
            channel.ptz.open(onComplete);
        } else {
            connection.sendErrorMessageToHandler(this, new Exception("Channel with id '" + id.getId() + "' not found."), onComplete);
        }
    }

    @NonNull
    public Completable rxOpenPtzControl(ChannelId id) {
        Channel channel = MainActivity.settings.getChannel(id);
        if (channel != null) {
            channel.ptz = new PtzControl(connection, this, id);
            return Completable.create(emitter -> channel.ptz.open(new CompletableHandler(emitter)));
        }
        return Completable.error(new Exception("Channel with id '" + id.getId() + "' not found."));
    }

    /**
     * Same shape as openPtzControl, but it replaces the channel's GpioControl.
     */
    public void openGpioControl(ChannelId id, JsonResponseHandler onComplete) {
        Channel channel = MainActivity.settings.getChannel(id);
        if (channel != null) {
            channel.gpio = new GpioControl(connection, this, id);
            channel.gpio.open(onComplete);
        } else {
            connection.sendErrorMessageToHandler(this, new Exception("Channel with id '" + id.getId() + "' not found."), onComplete);
        }
    }

    /**
     * Without a pinned key, the result follows the current address, so changing the address
     * changes the key under which health is stored.
     */
    public String connectionKey() {
        if (connection_key == null)
            return Utils.createConnectionKey(localId, address);
        return connection_key;
    }

    public void renewConnectionKey() {
        // Clearing first makes connectionKey() compute a fresh key from localId and address, which
        // is then pinned.
        connection_key = null;
        connection_key = connectionKey();
    }

    public void setConnectionKey(String k) {
        connection_key = k;
    }

    public boolean readyForConnect() {
        return !TextUtils.isEmpty(address);
    }

    /**
     * Does nothing for a disabled server or one without an address. The shared Tube is created on
     * first use and stored in MainActivity.tube for later servers.
     */
    public void connectWithTube() {
        if (isDisabledConnection() || !readyForConnect())
            return;
        try {
            Tube tube = MainActivity.tube;
            if (tube == null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                tube = MainActivity.tube = new Tube(Cloud.getInstance(), connectivityManager);
            }
            tube.connectToDevice(this);
        } catch (UnsatisfiedLinkError e) {
            last_error = e.getLocalizedMessage();
            // Falls back to a fixed message when the error carries no text, so last_error stays
            // non-null and the failure text is shown.
            if (last_error == null)
                last_error = "Cannot load tube library.";
            appendErrorMessageToLog(last_error);
            setAvailabilty(AvailabilityState.TUBE_ACCEPTOR_STOPPED);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Failed);
            e.printStackTrace();
        }
    }

    /**
     * Example body: "channel=C&server=S&stream=main&audio=pcmu&container=rtsp". The audio segment
     * carries its own trailing "&", so when audio is off the empty string keeps the joins valid.
     */
    public void renewRtspStreamToken(ChannelId id, String stream, JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.renewExpiredSesion(true);
        r.addHandler(new Channel.RenewStreamToken(id));
        r.addHandler(onComplete);
        String container = "rtsp";
        String param = MainActivity.settings.app.isRequestingAudio() ? "audio=pcmu&" : "";
        String params = makeChannelRequestingParams(id) +
                "&" + STREAM_URL_PARAMETER + stream +
                "&" + param +
                CONTAINER_URL_PARAMETER + container;
        r.post("/get_video", params);
    }

    public void renewMainStreamToken(ChannelId id, JsonResponseHandler onComplete) {
        renewRtspStreamToken(id, "main", onComplete);
    }

    public void renewSubStreamToken(ChannelId id, JsonResponseHandler onComplete) {
        renewRtspStreamToken(id, "sub", onComplete);
    }

    /**
     * Requests a JPEG stream limited by the app's frame rate. Quality is added only within 0..100;
     * for example 70 adds "&quality=70", while 150 or -1 adds nothing.
     */
    public void renewCustomStreamToken(ChannelId id, boolean isMainStream, JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.renewExpiredSesion(true);
        r.addHandler(new Channel.RenewStreamToken(id));
        r.addHandler(onComplete);
        String container = "jpeg";
        String stream = isMainStream ? "main" : "sub";
        long fps = MainActivity.settings.app.getFpsLimit();
        int quality = MainActivity.settings.app.getQualityLimit();
        String qualityStr = (quality >= 0 && quality <= 100) ? ("&" + CUSTOM_QUALITY_URL_PARAMETER + quality) : "";
        String params = makeChannelRequestingParams(id) +
                "&" + STREAM_URL_PARAMETER + stream +
                "&" + CONTAINER_URL_PARAMETER + container +
                "&" + CUSTOM_FPS_URL_PARAMETER + fps +
                qualityStr;
        r.post("/get_video", params);
    }

    /**
     * A stream such as "hardware_main" becomes "stream=main" plus "hw=true&". Channel parameters
     * are built with isVideo false, and arch_time_start is added only for a non-empty time.
     */
    public void renewArchiveToken(
            ChannelId id,
            String stream,
            String container,
            String time,
            Request request) {

        String hardwareParam = "";
        if (stream.contains("hardware_")) {
            hardwareParam = "hw=true&";
            stream = stream.replace("hardware_", "");
        }
        String audioParam = MainActivity.settings.app.isRequestingAudio() ? "audio=pcmu&" : "";
        request.renewExpiredSesion(true);
        String params = makeChannelRequestingParams(id, false) +
                "&" + STREAM_URL_PARAMETER + stream +
                "&" + hardwareParam + audioParam +
                CONTAINER_URL_PARAMETER + container +
                (!time.isEmpty() ? ("&" + ARCHIVE_TIME_START + time) : "");

        request.post("/get_video", params);
    }

    /**
     * Creates the request and attaches the caller's handler before the shared builder adds the
     * body and posts it.
     */
    public void renewArchiveToken(ChannelId id,
                                  String stream,
                                  String container,
                                  String time,
                                  JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.addHandler(onComplete);
        renewArchiveToken(id, stream, container, time, r);
    }

    /**
     * Sends GET /media/<token> with the ping value. The inline handler only logs the full URL in
     * prepare, before the caller's handler runs.
     */
    public void prolongTokenLive(String token, int ping, JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.renewExpiredSesion(true);
        r.addHandler(new JsonResponseHandler() {
            @Override
            public void prepare(Request request) {
                request.server.appendInfoMessageToLog(request.getDescriptionWithUrl());
            }
        });

        r.addHandler(onComplete);
        r.get("/media/" + token, "ping=" + ping);
    }

    /**
     * Live screenshot of a channel: the channel number goes into the path and the channel
     * parameters into the body.
     */
    public void screenshot(ChannelId id, JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.addHandler(onComplete);
        r.post("/screenshot/" + id.channel, makeChannelRequestingParams(id));
    }

    /**
     * Archive screenshot: uses isVideo false and adds the token and the timestamp to the channel
     * parameters.
     */
    public void screenshot(ChannelId id, String time, String token, JsonResponseHandler onComplete) {
        Request r = makeRequest();
        r.addHandler(onComplete);
        r.post("/screenshot/" + id.channel, makeChannelRequestingParams(id, false) +
                "&token=" + token + "&" +
                SCREENSHOT_TIMESTAMP_PARAMETER + time);
    }

    /**
     * Free cloud channels return without calling onComplete. Flip and rotate are sent as two
     * requests on one queue, and only rotate carries onComplete, so the caller is notified when
     * rotate finishes.
     */
    public void updateFliprotate(ChannelId id, JsonResponseHandler onComplete) {
        Channel channel = MainActivity.settings.getChannel(id);
        if (Channel.isFreeCloudChannel(channel, id))
            return;

        String tag = "Connections " + getName();

        Request flip = makeRequest();
        flip.setQueueName(tag);
        flip.addHandler(new Channel.UpdateFlipInfo(id));
        flip.post("/settings/channels/" + id.channel + "/flip");

        Request rotate = makeRequest();
        rotate.setQueueName(tag);
        rotate.addHandler(new Channel.UpdateRotateInfo(id));
        rotate.addHandler(onComplete);
        rotate.post("/settings/channels/" + id.channel + "/rotate");
    }

    /**
     * Same early return as updateFliprotate; a single aspect_ratio request carries both the
     * channel handler and onComplete.
     */
    public void updateRatio(ChannelId id, JsonResponseHandler onComplete) {
        Channel channel = MainActivity.settings.getChannel(id);
        if (Channel.isFreeCloudChannel(channel, id))
            return;

        String tag = "Connections " + getName();

        Request ratio = makeRequest();
        ratio.setQueueName(tag);
        ratio.addHandler(new Channel.UpdateRatioInfo(id));
        ratio.addHandler(onComplete);
        ratio.post("/settings/channels/" + id.channel + "/aspect_ratio");
    }

    /**
     * Builds the channel part of a query. For a cloud camera, "secure" means the channel has a
     * non-empty tariff. Without one, or with one but an inactive service while video is requested,
     * "server=p2p" is added unless the channel is lost. Otherwise, for example, channel 3 reached
     * through remote R gives "channel=3&server=R".
     */
    public String makeChannelRequestingParams(ChannelId id, boolean isVideo) {
        if (id.fromCloudCamera) {
            Channel cam = Cloud.getInstance().getChannel(id.getId());

            boolean secure = cam != null && cam.tariff != null && cam.tariff.length() > 0;
            // When secure is true, cam is non-null, so cam.isActiveService is read only for an
            // existing channel.
            if (!secure || (!cam.isActiveService && isVideo)) {
                //non-tariff live mode
                if (cam != null && cam.resource_type == ChannelResourceType.CHANNEL_LOST) {
                    return CHANNEL_URL_PARAMETER + id.channel;
                } else {
                    return CHANNEL_URL_PARAMETER + id.channel + "&" + SERVER_URL_PARAMETER + "p2p";
                }
            } else {
                //full live mode
                return CHANNEL_URL_PARAMETER + id.channel;
            }
        } else {
            // A remote id takes precedence. A cloud-server channel without a remote id sends no
            // server key, and an empty server id falls back to this server's id.
            String serverId = id.getServerId();
            if (id.remote.length() > 0) {
                serverId = id.remote;
            } else if (id.fromCloudTrassir) {
                return CHANNEL_URL_PARAMETER + id.channel;
            }
            if (serverId.length() == 0)
                serverId = this.id;

            return CHANNEL_URL_PARAMETER + id.channel + "&" + SERVER_URL_PARAMETER + serverId;
        }
    }

    public String makeChannelRequestingParams(ChannelId id) {
        return makeChannelRequestingParams(id, true);
    }

    @Produce
    public RegistratorItemEvent produceRegistratorItemEvent() {
        RegistratorItemEvent event = new RegistratorItemEvent();
        event.title = getName();
        event.health = MainActivity.settings.getServerHealth(connectionKey());
        return event;
    }

    @Produce
    public SessionAvailableEvent produceSessionAvailableEvent() {
        return new SessionAvailableEvent(this);
    }

    @Produce
    public Channel enumerateChannels(final EventDispatcher dispatcher) {
        final Request request = MainActivity.connection.makeBackgroundRequest("enumerateChannels");
        request.addHandler(new BaseResponseHandler() {
            private EnumerateChannels enumerateChannelEvent = new EnumerateChannels();

            @Override
            public void prepare(Request request) {
                SubscriptionWindow.getChannelSubscription()
                        .send(enumerateChannelEvent, Tags.Produced);
            }

            @Override
            public void running(Request request) {
                SubscriptionWindow.getChannelSubscription()
                        .send(enumerateChannelEvent, Tags.Running);
            }

            @Override
            public void process(Response response) {
                enumerateChannels(new Settings.Visitor() {
                    @Override
                    public void look(Channel channel) {
                        Timber.d("Server.enumerateChannels %s", channel.name);
                        dispatcher.dispatch(channel);
                    }
                });
                SubscriptionWindow.getChannelSubscription()
                        .send(enumerateChannelEvent, Tags.Processed);
            }

            @Override
            public void reset(Response response) {
                SubscriptionWindow.getChannelSubscription()
                        .send(enumerateChannelEvent, Tags.Finish);
            }
        });
        request.execute();
        return null;
    }

    public int getAcceptorConnectionCount() {
        return acceptorCount;
    }

    /**
     * Each acceptor adds one to the count and contributes its ports; duplicates collapse in the
     * sets.
     */
    public void onAcceptorUp(int sdk_port, int video_port) {
        ++acceptorCount;
        addSdkPort(sdk_port);
        addVideoPort(video_port);
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void addSdkPort(int port) {
        sdk_port.add(port);
    }

    private void resetSdkPort() {
        sdk_port.clear();
    }

    /**
     * Replaces all known SDK ports with the single given one.
     */
    public void setSdkPort(int port) {
        sdk_port.clear();
        sdk_port.add(port);
    }

    public void addVideoPort(int port) {
        video_server_port.add(port);
    }

    private void resetVideoPort() {
        video_server_port.clear();
    }

    /**
     * Replaces all known video ports; UpdateVideoPort uses this to store the port the server
     * reports.
     */
    public void setVideoPort(int port) {
        video_server_port.clear();
        video_server_port.add(port);
    }

    /**
     * Also zeroes acceptorCount, so the two-acceptor rule in onConnected starts over.
     */
    public void resetConnectionPorts() {
        acceptorCount = 0;
        resetSdkPort();
        resetVideoPort();
    }

    /**
     * Example: ports {8080, 8443} give 8443 here, while getVideoPort on the same set would give
     * 8080.
     */
    public int getSdkPort() {
        if (sdk_port != null && !sdk_port.isEmpty())
            return sdk_port.last();
        return 0;
    }

    public int getVideoPort() {
        if (video_server_port != null && !video_server_port.isEmpty())
            return video_server_port.first();
        return 0;
    }

    /**
     * Groups the three inactive states.
     */
    public boolean isInactiveConnection() {
        return availability == AvailabilityState.INACTIVE_CONNECTION
                || availability == AvailabilityState.INACTIVE_CLOUD
                || availability == AvailabilityState.INACTIVE_CLOUD_CAMERA;
    }

    public boolean isDisabledConnection() {
        // A server counts as disabled when its flag is off, whatever its state, or when it is in
        // either disabled state.
        return !enable
                || availability == AvailabilityState.DISABLED_CONNECTION
                || availability == AvailabilityState.DISABLED_CLOUD;
    }

    public boolean isActiveConnectingNow() {
        // True only while enabled and in an intermediate step such as CONNECTING, REQUESTING_LOGIN
        // or a tube starting or finishing state. Resting, inactive, disabled and tube stopping or
        // stopped states return false.
        return enable
                && availability != AvailabilityState.NOT_AVAILABLE
                && availability != AvailabilityState.AVAILABLE
                && availability != AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST
                && availability != AvailabilityState.DISABLED_CLOUD
                && availability != AvailabilityState.INACTIVE_CLOUD
                && availability != AvailabilityState.INACTIVE_CLOUD_CAMERA
                && availability != AvailabilityState.INACTIVE_CONNECTION
                && availability != AvailabilityState.DISABLED_CONNECTION
                && availability != AvailabilityState.TUBE_ACCEPTOR_STOPPING
                && availability != AvailabilityState.TUBE_ACCEPTOR_STOPPED;
    }

    /**
     * Only in debug builds: the message goes to Timber under the server name and into the
     * connection log with the debug style.
     */
    public void appendDebugMessageToLog(String s) {
        if (MainActivity.is_debug) {
            Timber.tag(getName()).d(s);
            s = "<span class='mainDebugTextColor'>" + s + "</span>";
            appendMessageToLog(s);
        }
    }

    public void appendPositiveMessageToLog(String s) {
        s = "<span class='mainSuccessTextColor'>" + s + "</span>";
        appendMessageToLog(s);
    }

    public void appendErrorMessageToLog(String s) {
        s = "<span class='mainErrorTextColor'>" + s + "</span>";
        appendMessageToLog(s);
    }

    public void appendInfoMessageToLog(String s) {
        s = "<span class='mainInfoTextColor'>" + s + "</span>";
        appendMessageToLog(s);
    }

    /**
     * Null messages are dropped. The first message after a reset writes a header paragraph with
     * the attempt count, and every message becomes a paragraph prefixed with a timestamp span.
     */
    public void appendMessageToLog(String s) {
        if (s == null)
            return;
        if (lastConnectionLog == null) {
            lastConnectionLog = "<p>" + MainActivity.context.getResources().getString(R.string.debug_start_connection_logging) + " " + attemptConnectionCount + "</p>";
        }

        lastConnectionLog += "<p><span class='mainTimestampTextColor'>" + CalendarUtils.getTimestampForLog() + "</span> " + s + "</p>";
    }

    /**
     * The first chain is first-match-wins and mirrors the cloud's state onto this server. The
     * final check runs independently, so WAITING_TUBE set above can move straight to the reconnect
     * timeout in the same call once the tube is ready.
     */
    public void updateAvailabiltyFromCloud() {
        Cloud cloud = Cloud.getInstance();
        // The state check avoids re-sending Update events while the server is already waiting for
        // the tube.
        if (cloud.isOnline() && (MainActivity.tube == null || !MainActivity.tube.readyForConnecting()) && getCurrentAvailability() != AvailabilityState.WAITING_TUBE) {
            setAvailabilty(AvailabilityState.WAITING_TUBE);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        } else if (cloud.isInactiveConnection()) {
            setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        } else if (cloud.isDisabledConnection()) {
            setAvailabilty(AvailabilityState.DISABLED_CLOUD);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        } else if (cloud.isActiveConnectingNow()) {
            setAvailabilty(AvailabilityState.WAIT_CLOUD_AVAILABLE);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        } else if (availability == AvailabilityState.WAIT_CLOUD_AVAILABLE &&
                cloud.isOnline()) {
            setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        }

        if (availability == AvailabilityState.WAITING_TUBE && MainActivity.tube != null && MainActivity.tube.readyForConnecting()) {
            setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
            getEventSubscription().send(new SessionAvailableEvent(this), Tags.Update);
        }
    }

    /**
     * Changes are ignored while this server is DISABLED_CLOUD and the cloud is still disabled, so
     * the state cannot leave it until the cloud is re-enabled.
     */
    public void setAvailabilty(AvailabilityState availabilty) {
        Cloud cloud = Cloud.getInstance();

        if (this.availability == AvailabilityState.DISABLED_CLOUD &&
                cloud.isDisabledConnection())
            return;


        String prevState = convertAvailabilityToHumanReadable();
        this.availability = availabilty;
        String currentState = convertAvailabilityToHumanReadable();
        Timber.d("%s.availability %s -> %s", getName(), prevState, currentState);

        String log = currentState;
        if (this.availability == AvailabilityState.AVAILABLE)
            log = "<span class='mainSuccessTextColor'>" + log + "</span>";

        // WAIT_RECONNECTING_TIMEOUT is never kept: a login retry is scheduled after 10000 ms and
        // the stored state becomes NOT_AVAILABLE, so isReadyForRenewSession can be true when the
        // timer fires. The log still shows the reconnecting text computed before the switch.
        if (this.availability == AvailabilityState.WAIT_RECONNECTING_TIMEOUT) {
            final Server server = Server.this;
            MainActivity.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the timer fires, so a server that was disabled, went
                    // online or moved to another state in the meantime is not logged in again.
                    if (server.isReadyForRenewSession()) {
                        server.renewSession(null);
                    }
                }
            }, 10000L);
            this.availability = AvailabilityState.NOT_AVAILABLE;
        }

        appendMessageToLog(log);
    }

    public AvailabilityState getCurrentAvailability() {
        return availability;
    }

    /**
     * Returns a per-state limit: for example 20000 while logging in, 5000 while requesting the id,
     * and 1000 for tube establish, start and stop steps. States not listed, including AVAILABLE
     * and NOT_AVAILABLE, fall through to 200.
     */
    public int convertAvailabilityToMicroSecondsLimit() {
        switch (availability) {
            case REQUESTING_GUID:
                return 5 * 1000;
            case REQUESTING_LOGIN:
                return 20 * 1000;

            case TUBE_ACCEPTOR_ESTABLISHED:
            case TUBE_ACCEPTOR_STARTING:
            case TUBE_ACCEPTOR_CONFIGURING:
            case TUBE_ACCEPTOR_STOPPING:
            case TUBE_ACCEPTOR_STOPPED:
                return 1 * 1000;

            case TUBE_ACCEPTOR_LOCAL:
            case TUBE_ACCEPTOR_REQUESTING:
            case WAIT_CLOUD_DEVICES:
            case WAITING_TUBE:
                return 4 * 1000;

            case CONNECTING:
            case WAIT_CLOUD_AVAILABLE:
                return 12 * 1000;

            case TUBE_ACCEPTOR_RELAY:
            case TUBE_ACCEPTOR_FINISH:
                return 10 * 1000;
        }
        return 200;
    }

    /**
     * Maps the state to a weight from 0 to 100 that rises with connection progress.
     * TUBE_ACCEPTOR_STOPPING, and TUBE_ACCEPTOR_FINISH after an error, return the caller's
     * default. TUBE_ACCEPTOR_STOPPED weighs 100 like AVAILABLE, and WAIT_RECONNECTING_TIMEOUT
     * falls through to 0.
     */
    public int convertAvailabilityToIndicatorWeight(int default_ret) {
        switch (availability) {
            case NOT_AVAILABLE:
            case DISABLED_CLOUD:
            case DISABLED_CONNECTION:
            case INACTIVE_CLOUD:
            case INACTIVE_CLOUD_CAMERA:
            case INACTIVE_CONNECTION:
            case CLOUD_DEVICE_NOT_IN_LIST:
                return 0;
            case CONNECTING:
                return 10;
            case WAIT_CLOUD_AVAILABLE:
                return 15;
            case WAIT_CLOUD_DEVICES:
                return 20;
            case WAITING_TUBE:
                return 25;
            case TUBE_ACCEPTOR_STARTING:
                return 32;
            case TUBE_ACCEPTOR_CONFIGURING:
                return 35;
            case TUBE_ACCEPTOR_STOPPING:
                return default_ret;
            case TUBE_ACCEPTOR_REQUESTING:
                return 40;
            case TUBE_ACCEPTOR_ESTABLISHED:
                return 62;
            case TUBE_ACCEPTOR_RELAY:
                return 55;
            case TUBE_ACCEPTOR_LOCAL:
                return 50;
            case TUBE_ACCEPTOR_FINISH:
                return (last_error == null) ? 65 : default_ret;
            case REQUESTING_LOGIN:
                return 85;
            case REQUESTING_GUID:
                return 90;
            case TUBE_ACCEPTOR_STOPPED:
            case AVAILABLE:
                return 100;
        }
        return 0;
    }

    public String convertAvailabilityToDevelopString() {
        return availability.toString();
    }

    /**
     * Resolves a localized label for the current state through the application context's
     * resources; unlisted states resolve to the unknown string.
     */
    public String convertAvailabilityToHumanReadable() {
        Resources resources = MainActivity.context.getResources();
        switch (availability) {
            case NOT_AVAILABLE:
                // Priority order: a recorded error wins, then the disabled flag, then the plain
                // not-connected text.
                return (last_error != null) ? resources.getString(R.string.connected_failed) : (!enable) ? resources.getString(R.string.availability_state_disabled) : resources.getString(R.string.availability_state_not_connected);
            case CONNECTING:
                return resources.getString(R.string.connecting);
            case DISABLED_CLOUD:
                return resources.getString(R.string.availability_state_cloud_disabled);
            case INACTIVE_CLOUD:
                return resources.getString(R.string.availability_state_cloud_inactive);
            case CLOUD_DEVICE_NOT_IN_LIST:
                return resources.getString(R.string.availability_state_device_not_found);
            case INACTIVE_CLOUD_CAMERA:
                return resources.getString(R.string.availability_state_cloud_camera_inactive);
            case INACTIVE_CONNECTION:
                return (last_error != null) ? resources.getString(R.string.connected_failed) : (!enable) ? resources.getString(R.string.availability_state_disabled) : resources.getString(R.string.availability_state_not_connected);
            case WAIT_CLOUD_AVAILABLE:
                return resources.getString(R.string.availability_state_cloud_connecting);
            case WAIT_CLOUD_DEVICES:
                return resources.getString(R.string.availability_state_updating_cloud_devices);
            case WAITING_TUBE:
                return resources.getString(R.string.availability_state_tube_starting);
            case WAIT_RECONNECTING_TIMEOUT:
                return resources.getString(R.string.availability_state_reconnecting);
            case TUBE_ACCEPTOR_REQUESTING:
                return resources.getString(R.string.availability_state_tube_cloud_connect);
            case TUBE_ACCEPTOR_ESTABLISHED:
                return resources.getString(R.string.availability_state_tube_connection_established);
            case TUBE_ACCEPTOR_RELAY:
                return resources.getString(R.string.availability_state_tube_connect_from_relay);
            case TUBE_ACCEPTOR_LOCAL:
                return resources.getString(R.string.availability_state_tube_connect_from_local);
            case TUBE_ACCEPTOR_STARTING:
                return resources.getString(R.string.availability_state_tube_acceptor_prepare);
            case TUBE_ACCEPTOR_CONFIGURING:
                return resources.getString(R.string.availability_state_tube_configuring);
            case TUBE_ACCEPTOR_STOPPING:
                return resources.getString(R.string.availability_state_tube_stopping);
            case TUBE_ACCEPTOR_FINISH:
                // The finish text depends on last_error, so the same state reads as success or
                // failure.
                return (last_error != null) ? resources.getString(R.string.availability_state_tube_finish_failed) : resources.getString(R.string.availability_state_tube_finish_success);
            case TUBE_ACCEPTOR_STOPPED:
                return resources.getString(R.string.availability_state_tube_stopped);
            case REQUESTING_LOGIN:
                return resources.getString(R.string.availability_state_request_login);
            case REQUESTING_GUID:
                return resources.getString(R.string.availability_state_request_guid);
            case AVAILABLE:
                return resources.getString(R.string.availability_state_connected);
            case DISABLED_CONNECTION:
                return resources.getString(R.string.availability_state_disabled);
        }
        return resources.getString(R.string.unknown);
    }

    /**
     * Returns null when the cloud has no sid for nodeKey. Otherwise the prefix and sid are joined,
     * for example "CLOUDPLAINSID " followed by the sid.
     */
    public String generatePasswordFromCloudSid() {
        String sid = null;
        Cloud cloud = Cloud.getInstance();
        sid = cloud.getNodeSid(nodeKey);
        if (sid == null)
            return null;
        return CLOUDPLAINSID_PREFIX + sid;
    }

    public boolean isSupportedHardwareArchive() {
        return versionSDK >= 1;
    }

    public boolean isSupportedRtspArchiveStream() {
        return versionSDK >= 2;
    }

    /**
     * Substring checks run in order and the first match wins. Because "failed to connect to" is
     * checked first, a message such as "failed to connect to h (timed out)" returns the default
     * rather than the timeout text. A null error returns the default without logging.
     */
    public static String convertErrorToHumanReadable(Server server, String error, String defaultMessage) {
        if (error == null)
            return defaultMessage;
        if (server != null)
            Log.e(server.connectionKey(), "convertErrorToHumanReadable: '" + error + "'");
        if (error.contains("failed to connect to"))
            return defaultMessage;
        if (error.contains("access denied"))
            return MainActivity.context.getResources().getString(R.string.server_error_sdk_not_access);
        if (error.contains("access to channel sound denied"))
            return MainActivity.context.getResources().getString(R.string.voice_access_to_sound_denied);
        if (error.contains("not logged in"))
            return MainActivity.context.getResources().getString(R.string.not_logged_in);
        if (error.contains("FileNotFoundException"))
            return MainActivity.context.getResources().getString(R.string.server_error_sdk_not_access);
        if (error.contains("invalid username or password"))
            return MainActivity.context.getResources().getString(R.string.server_error_login);
        if (error.contains("bad username or password"))
            return MainActivity.context.getResources().getString(R.string.server_error_account_not_found);
        if (error.contains("Server address empty."))
            return MainActivity.context.getResources().getString(R.string.server_error_empty_address);
        if (error.contains("timed out"))
            return MainActivity.context.getResources().getString(R.string.server_error_timeout);
        if (error.contains("channel is currently occupied by another client"))
            return MainActivity.context.getResources().getString(R.string.voice_channel_occupied);
        return defaultMessage;
    }

    /**
     * Kind of tube route; TRAIL lets onConnected log in after one acceptor, and RELAY is reported
     * by isRelayConnection.
     */
    public enum TubeConnectionType {
        LOCAL, RELAY, TRAIL
    }

    /**
     * Connection states grouped as plain, cloud, tube acceptor steps and the cloud camera state.
     * setAvailabilty never leaves WAIT_RECONNECTING_TIMEOUT stored.
     */
    public enum AvailabilityState {
        NOT_AVAILABLE,
        CONNECTING,
        INACTIVE_CONNECTION, DISABLED_CONNECTION, WAIT_RECONNECTING_TIMEOUT,
        REQUESTING_LOGIN, REQUESTING_GUID, AVAILABLE,
        DISABLED_CLOUD, INACTIVE_CLOUD, CLOUD_DEVICE_NOT_IN_LIST,
        WAIT_CLOUD_AVAILABLE, WAIT_CLOUD_DEVICES, WAITING_TUBE,
        TUBE_ACCEPTOR_STARTING, TUBE_ACCEPTOR_CONFIGURING, TUBE_ACCEPTOR_STOPPING, TUBE_ACCEPTOR_STOPPED,
        TUBE_ACCEPTOR_REQUESTING,
        TUBE_ACCEPTOR_ESTABLISHED, TUBE_ACCEPTOR_RELAY, TUBE_ACCEPTOR_LOCAL, TUBE_ACCEPTOR_FINISH,
        INACTIVE_CLOUD_CAMERA
    }

    /**
     * Selects which microphone query constructVoiceRequest builds; SEND adds no extra parameters.
     */
    public enum VoiceCommand {
        SEND, START, STOP
    }

    /**
     * Handles the /login reply. One instance is attached per login request, so its isConnected
     * field belongs to that request only.
     */
    private static class RenewSession extends JsonResponseHandler {
        private boolean isConnected = false;

        @Override
        public void running(Request request) {
            if (request.server == null)
                return;
            // Remembers whether a session was live before this login, so failed() can tell a lost
            // session from a first failure. The server is then marked offline until the reply
            // arrives.
            isConnected = request.server.isOnline;
            request.server.isOnline = false;
        }

        @Override
        public void prepare(Request request) {
            if (request.server == null)
                return;
            // When the app has no context or is in the background, the server returns to
            // NOT_AVAILABLE and the request's ignore flag is set.
            if (MainActivity.context == null ||
                    MainActivity.isInForegroundApp == false) {
                request.server.setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                request.ignore = true;
                return;
            }
        }

        @Override
        public void process(Response response) {
            Timber.d("request renew session");

            Server server = response.server;
            if (server == null)
                return;

            // A missing body becomes an error result, which the request's failure path then
            // reports.
            if (response.received_string == null) {
                response.error_result = new Exception("Received string is null");
                return;
            }

            server.appendInfoMessageToLog(response.received_string);

            try {
                JSONObject data = new JSONObject(response.received_string);
                // getInt throws when "success" is missing; the catch below turns that into the
                // error result.
                if (data.getInt("success") == 1) {
                    server.session_id = data.optString("sid", "");
                    if (server.session_id.length() > 0) {
                        Timber.d("Success complete renew session for %s", server.address);
                        server.isOnline = true;
                        server.last_error = null;
                        // Zeroing the timestamp makes the next channel update fall outside the
                        // 8-second window, so deletions and zombie changes are applied.
                        server.last_updating_channels = 0;

                        // Clearing the in-flight login under the guard lets a later renewSession
                        // post a fresh /login.
                        server.renew_session_guard.lock();
                        server.renew_session = null;
                        server.renew_session_guard.unlock();

                        if (server instanceof CloudTrassir && data.has("offline_password")) {
                            String offlinePass = data.optString("offline_password", null);
                            ((CloudTrassir) server).setOfflinePassword(offlinePass);
                        }
                    } else {
                        response.error_result = new Exception("Server session id is empty.");
                    }
                } else {
                    // A failed login stores the server's error code as the exception message;
                    // failed() matches it for the credentials case.
                    response.error_result = new Exception(data.optString("error_code"));
                }

            } catch (Exception e) {
                Timber.e(e);
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response) {
            Server server = response.server;
            if (server == null)
                return;

            server.updateVersionInternal();
            if (server instanceof CloudCamera) {
                server.updateChannelsInternal();
                return;
            } else {
                server.updateNameInternal();
                server.updateServerId();

                if (server.getVideoPort() == MainActivity.settings.defaultVideoPort) {
                    //the default port means the real video port is not known yet
                    server.updateVideoPortInternal();
                } else {
                    Request r = MainActivity.connection.makeBackgroundRequest("CheckVideoPortConnection", server);
                    r.setQueueName("Connections " + server.getName());
                    server.checkVideoPort(r);
                }
            }
            server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Finish);
        }

        @Override
        public void failed(Response response) {
            Server server = response.server;
            if (server == null)
                return;

            // Assumes error_result is set, as process() does for every error it detects.
            String error_string = response.error_result.getMessage();
            if (error_string != null && error_string.contains("invalid username or password")
                && !(server instanceof CloudCamera)) {
                server.setAvailabilty(AvailabilityState.INACTIVE_CONNECTION);
            } else {
                server.setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
            }
            server.last_error = response.error_result.getLocalizedMessage();
            server.appendErrorMessageToLog(Server.convertErrorToHumanReadable(server, server.last_error, server.last_error));

            // Only when a session was live before this login: health is cleared, and the server is
            // shut down only for the credentials case.
            if (isConnected) {
                isConnected = false;
                if (response.server.availability == AvailabilityState.INACTIVE_CONNECTION)
                    response.server.shutdown();
                MainActivity.settings.removeServerHealths(server);
            }

            server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Failed);
        }

        @Override
        public void reset(Response response) {
            Server server = response.server;
            if (server == null)
                return;

            server.renew_session_guard.lock();
            server.renew_session = null;
            server.renew_session_guard.unlock();

        }
    }

    /**
     * Handles the /version reply. "success" defaults to 1, so a reply without it is treated as
     * successful. For example, product "P" with major 4 and minor 2 gives version "P-4.2", while
     * major 0 keeps the old version fields.
     */
    private static class UpdateServerVersion extends JsonResponseHandler {

        @Override
        public void process(Response response) {

            if (response.server == null)
                return;

            try {
                JSONObject data = new JSONObject(response.received_string);
                Timber.d(response.received_string);
                if (data.optInt("success", 1) == 1) {

                    response.server.appendInfoMessageToLog(response.received_string);
                    String product_name = data.optString(ATTRIBUTE_PRODUCT_NAME, "Trassir");
                    int majorVersion = data.optInt(ATTRIBUTE_MAJOR_VERSION, 0);
                    int minorVersion = data.optInt(ATTRIBUTE_MINOR_VERSION, 0);
                    int sdkVersion = data.optInt(ATTRIBUTE_SDK_VERSION, 0);
                    if (product_name.length() > 0 && majorVersion > 0) {
                        response.server.versionMajor = majorVersion;
                        response.server.versionMinor = minorVersion;
                        response.server.versionSDK = sdkVersion;
                        response.server.version = product_name + "-" + majorVersion + "." + minorVersion;
                    }
                    // Service and grabber pack levels are overwritten on every successful reply;
                    // missing keys become empty strings.
                    response.server.sp_level = data.optString(ATTRIBUTE_SP_LEVEL);
                    response.server.gp_level = data.optString(ATTRIBUTE_GP_LEVEL);
                } else {
                    response.error_result = new Exception(data.getString("error_code"));
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        @Override
        public void complete(Response response) {
            if (response.server == null)
                return;
            if (response.server instanceof CloudCamera) {
                response.server.isOnline = true;
                response.server.last_error = null;
                response.server.attemptConnectionCount = 0;
                response.server.setAvailabilty(AvailabilityState.AVAILABLE);
                response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Complete);
            } else {
                response.server.getEventSubscription().send(new ChangeServerVersionEvent(), Tags.Update);
            }
        }

        @Override
        public void failed(Response response) {
            if (response.server == null)
                return;
            boolean serverVersionAndOld404 = response.server.isOnline && response.status_code == 404;
            response.server.version = serverVersionAndOld404 ? MainActivity.context.getResources().getString(R.string.server_version_is_old) : "";
            response.server.sp_level = "";
            response.server.gp_level = "";
            response.server.getEventSubscription().send(new ChangeServerVersionEvent(), Tags.Update);
        }
    }

    /**
     * Probes the video port with a plain TCP connect to the address and the lowest video port,
     * with an 8000 ms timeout. The result is stored in videoport_connected.
     */
    public static class CheckVideoPort extends BaseResponseHandler {
        @Override
        public void running(Request request) {
            if (request.server == null)
                return;
            request.server.getEventSubscription().send(new VideoPortAvailableEvent(request.server), Tags.Running);
        }

        @Override
        public void process(Response response) {
            if (response.server == null)
                return;

            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(response.server.address, response.server.getVideoPort()), 8000);
                response.server.videoport_connected = socket.isConnected();
                socket.close();
            } catch (IOException e) {
                response.server.videoport_connected = false;
            }
        }

        @Override
        public void reset(Response response) {
            if (response.server == null)
                return;
            response.server.getEventSubscription().send(new VideoPortAvailableEvent(response.server), Tags.Complete);
        }
    }

    /**
     * Stores the reply's "value" as the only video port. When the key is missing, the current
     * lowest port is kept and the others are dropped.
     */
    private static class UpdateVideoPort extends JsonResponseHandler {
        @Override
        public void process(Response response) {
            if (response.server == null)
                return;

            try {
                JSONObject data = new JSONObject(response.received_string);
                response.server.setVideoPort(data.optInt("value", response.server.getVideoPort()));
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        @Override
        public void complete(Response response) {
            if (response.server == null)
                return;

            response.server.getEventSubscription().send(new VideoPortAvailableEvent(response.server), Tags.Update);
        }
    }

    /**
     * Handles the /settings/name reply. wasChanged is reset for each reply, and an event is sent
     * only when the name actually differs.
     */
    private static class UpdateServerName extends JsonResponseHandler {

        boolean wasChanged;

        @Override
        public void process(Response response) {

            if (response.server == null)
                return;

            try {
                wasChanged = false;
                JSONObject data = new JSONObject(response.received_string);
                if (data.optInt("success", 1) == 1) {
                    String new_name = data.getString("value");
                    wasChanged = !new_name.contentEquals(response.server.name);
                    response.server.name = new_name;
                }
            } catch (Exception e) {
                Timber.e(e);
            }

        }

        @Override
        public void complete(Response response) {
            if (response.server == null)
                return;
            if (wasChanged)
                response.server.getEventSubscription().send(new ChangeServerNameEvent(), Tags.Update);
        }
    }

    /**
     * Handles the /settings/ reply, and only for Registrator servers. The reported "name" becomes
     * the server id. When it differs, settings are re-keyed and the subscription's child object is
     * updated before the assignment. The server is then marked online and AVAILABLE.
     */
    private static class UpdateServerId extends JsonResponseHandler {

        @Override
        public void process(Response response) {
            if (!(response.server instanceof Registrator))
                return;

            try {
                JSONObject data = new JSONObject(response.received_string);
                if (data.optInt("success", 1) == 1) {
                    String new_id = data.getString("name");
                    if (response.server.id != null && new_id != null && !response.server.id.equals(new_id)) {
                        MainActivity.settings.changeServerId((Registrator) response.server, new_id);
                        if (response.server.serverEventSubscription != null)
                            response.server.serverEventSubscription.setChildObject(new_id);
                    }
                    response.server.id = new_id;

                    response.server.isOnline = true;
                    response.server.last_error = null;
                    response.server.setAvailabilty(AvailabilityState.AVAILABLE);
                } else {
                    Timber.d(data.getString("error_code"));
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        @Override
        public void complete(Response response) {
            Timber.d("complete update server id");
            if (response.server == null)
                return;
            response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Complete);
        }

        @Override
        public void reset(Response response) {
            Timber.d("reset update server id");
            if (response.server == null)
                return;
            response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Finish);
        }
    }

    /**
     * Handles a channel list reply. The four lists carry results from process() to reset() and
     * complete(), and they are cleared at the start of each process() call so a repeated reply
     * starts clean.
     */
    private static class UpdateServerChannels extends JsonResponseHandler {
        private ArrayList<Channel> addedChannels = new ArrayList();
        private ArrayList<Channel> removedChannels = new ArrayList();
        private ArrayList<LostChannel> addedZombieChannels = new ArrayList();
        private ArrayList<LostChannel> removedZombieChannels = new ArrayList();


        @Override
        public void prepare(Request request) {
            request.server.appendInfoMessageToLog(request.getDescriptionWithUrl());
        }

        @Override
        public void process(Response response) {
            if (response.server == null) {
                return;
            }

            addedChannels.clear();
            removedChannels.clear();
            addedZombieChannels.clear();
            removedZombieChannels.clear();

            try {
                JSONObject data = new JSONObject(response.received_string);
                // An unsuccessful reply leaves all four lists empty, so reset() and complete()
                // change nothing.
                if (data.optInt("success", 1) != 1)
                    return;

                JSONArray channelsJSONArray = data.getJSONArray(ATTRIBUTE_CHANNELS);
                if (channelsJSONArray == null)
                    channelsJSONArray = new JSONArray(response.received_string);

                // The new channel map is built here. A CloudCamera starts from its stored map,
                // while other servers start empty, so their channels missing from the reply end up
                // removed.
                Channels oldChannels = null;

                //a cloud camera starts from its already known channels
                if (response.server instanceof CloudCamera) {
                    oldChannels = MainActivity.settings.getServerChannels(response.server.id);
                }
                if (oldChannels == null) {
                    oldChannels = new Channels();
                }

                for (int k = 0; k < channelsJSONArray.length(); ++k) {
                    JSONObject channelData = channelsJSONArray.optJSONObject(k);
                    if (channelData == null)
                        continue;

                    Channel ch = new Channel(channelData);
                    ch.id.server = response.server.id;
                    ch.id.fromCloudCamera = (response.server instanceof CloudCamera);
                    ch.id.fromCloudTrassir = (response.server instanceof CloudTrassir);
                    if (ch.id.fromCloudCamera) {
                        ch.parentDeviceName = response.server.user;
                    } else {
                        ch.parentDeviceName = response.server.getName();
                        // The number is the map size before insertion; for example the third
                        // channel added gets 2.
                        ch.resource_number = oldChannels.size();
                    }

                    Channel oldCh = MainActivity.settings.getChannel(ch.id);
                    if (!response.server.isSupportedHardwareArchive()) {
                        ch.have_hardware_archive = false;
                    }

                    // An existing channel object is updated in place, so code holding that object
                    // sees the new data.
                    if (oldCh != null) {
                        Server server = MainActivity.settings.getStrongServer(oldCh.id);
                        boolean isMobileCam = (server instanceof CloudCamera) &&
                                ((CloudCamera) server).vendor != null &&
                                "MobileCam".contentEquals(((CloudCamera) server).vendor);

                        oldCh.copyFrom(ch);

                        // For the camera vendor matched by the fixed string, the sub stream is
                        // always marked unavailable after the copy.
                        if (isMobileCam) {
                            oldCh.setSubStreamAvailable(false);
                        }
                    } else {
                        oldCh = ch;

                        // A new channel on a plain server is recorded as added. A CloudCamera
                        // channel unknown to settings is kept only if its key is already in the
                        // stored map.
                        if (!oldCh.id.fromCloudCamera) {
                            addedChannels.add(ch);
                        } else if (!oldChannels.containsKey(oldCh.id.getChannelId())) {
                            continue;
                        }
                    }
                    oldChannels.put(oldCh.id.getChannelId(), oldCh);
                }

                // Remote channels: on a plain server, keys already filled from the local list are
                // skipped, and an existing non-remote channel is never overwritten by a remote
                // entry.
                JSONArray remoteChannelsJSONArray = data.optJSONArray(ATTRIBUTE_REMOTE_CHANNELS);
                if (remoteChannelsJSONArray != null) {
                    for (int k = 0; k < remoteChannelsJSONArray.length(); ++k) {
                        JSONObject channelData = remoteChannelsJSONArray.optJSONObject(k);
                        if (channelData == null)
                            continue;
                        Channel ch = new Channel(channelData);
                        ch.id.server = response.server.id;
                        ch.id.fromCloudCamera = (response.server instanceof CloudCamera);
                        ch.id.fromCloudTrassir = (response.server instanceof CloudTrassir);

                        if (!ch.id.fromCloudCamera) {
                            if (oldChannels.containsKey(ch.id.getChannelId())) {
                                continue;
                            }
                            ch.resource_number = oldChannels.size();
                        }

                        if (!response.server.isSupportedHardwareArchive()) {
                            ch.have_hardware_archive = false;
                        }
                        Channel oldCh = MainActivity.settings.getChannel(ch.id);
                        if (oldCh != null) {
                            if (!ch.id.fromCloudCamera && !oldCh.id.isRemote()) {
                                continue;
                            }
                            oldCh.copyFromRemote(ch);

                            Server server = MainActivity.settings.getStrongServer(oldCh.id);
                            boolean isMobileCam = (server instanceof CloudCamera) &&
                                    ((CloudCamera) server).vendor != null &&
                                    "MobileCam".contentEquals(((CloudCamera) server).vendor);
                            if (isMobileCam) {
                                oldCh.setSubStreamAvailable(false);
                            }
                        } else {
                            oldCh = ch;
                            if (!oldCh.id.fromCloudCamera) {
                                addedChannels.add(ch);
                            } else if (!oldChannels.containsKey(oldCh.id.getChannelId())) {
                                continue;
                            }
                        }
                        oldChannels.put(oldCh.id.getChannelId(), oldCh);
                    }
                }

                // Without a server id, processing stops here: the new map is not stored, and
                // zombies and removals stay empty.
                if (response.server.id.length() == 0) {
                    return;
                }

                // Each reported zombie is removed from the cloned set, so whatever remains was not
                // reported and is queued for removal.
                LostChannels zombies = MainActivity.settings.cloneServerZombies(response.server.id);
                JSONArray zombiesJSONArray = data.optJSONArray(ATTRIBUTE_ZOMBIES);
                if (zombiesJSONArray != null) {
                    for (int k = 0; k < zombiesJSONArray.length(); ++k) {
                        JSONObject zombieData = zombiesJSONArray.getJSONObject(k);
                        if (zombieData == null)
                            continue;
                        LostChannel zombie = new LostChannel(zombieData);
                        zombie.id.server = response.server.id;
                        addedZombieChannels.add(zombie);
                        if (zombies != null)
                            zombies.remove(zombie.id.getId());
                    }
                }
                if (zombies != null)
                    removedZombieChannels.addAll(zombies.values());

                // Stored channels whose key is absent from the new map are queued for deletion.
                Channels channels = MainActivity.settings.getServerChannels(response.server.id);
                if (channels != null) {
                    for (Map.Entry<String, Channel> channel : channels.entrySet()) {
                        if (!oldChannels.containsKey(channel.getKey())) {
                            removedChannels.add(channel.getValue());
                        }
                    }
                }

                MainActivity.settings.setServerChannels(response.server.id, oldChannels);

                if (response.server instanceof CloudCamera) {
                    SubscriptionWindow.getCloudSubscription().send(
                            Cloud.getInstance().getCameraByDeviceGuid(response.server.id),
                            Tags.Update);
                }

                for (Map.Entry<String, Channel> c : oldChannels.entrySet()) {
                    Channel channel = c.getValue();
                    if (channel == null) {
                        continue;
                    }

                    // Every kept channel is announced, but remote ones only when network channels
                    // are shown.
                    if (response.server.showNetworkChannels || !channel.id.isRemote()) {
                        Timber.d("server channelDidChanged " +
                                channel.name +
                                (channel.isMainStreamAvailable() ? " main" : "") +
                                (channel.isSubStreamAvailable() ? "/sub" : ""));
                        SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Tags.Update);
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        @Override
        public void reset(Response response) {
            if (response.server == null)
                return;
            for (Channel channel : addedChannels) {
                if (response.server.showNetworkChannels || !channel.id.isRemote()) {
                    SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Tags.Create);
                }
            }
            if (!(response.server instanceof CloudCamera)) {
                long time = System.currentTimeMillis() - response.server.last_updating_channels;
                if (time > 8 * 1000) {
                    for (Channel channel : removedChannels) {
                        SubscriptionWindow.getChannelSubscription(channel.id).send(channel, Tags.Delete);
                        MainActivity.settings.addRemovedChannel(channel);
                    }
                    for (LostChannel channel : addedZombieChannels) {
                        MainActivity.settings.addZombieChannel(channel);
                    }
                    for (LostChannel channel : removedZombieChannels) {
                        MainActivity.settings.removeZombieChannel(channel.id);
                    }
                }
            }
            // Stored after the check above so that the next reply measures from this update.
            response.server.last_updating_channels = System.currentTimeMillis();
            response.server.getEventSubscription().send(new UpdateChannelsEvent(), Tags.Complete);
        }

        @Override
        public void failed(Response response) {
            Timber.w(response.error_result, "Failed to update channels");
        }

        @Override
        public void complete(Response response) {
            List<String> resourceIds = new ArrayList<>(removedZombieChannels.size());
            for (LostChannel channel : removedZombieChannels) {
                resourceIds.add(channel.id.getChannelId());
            }
            MainDatabase.getInstance().getChannelsDao().remove(response.server.id, resourceIds.toArray(new String[0]));

            List models = new ArrayList<>(addedChannels.size() + removedChannels.size() + addedZombieChannels.size());
            for (Channel channel : addedChannels) {
                models.add(channel.toModel());
            }
            for (Channel channel : removedChannels) {
                LostChannel lostChannel = new LostChannel(channel);
                lostChannel.setRemoved(true);
                models.add(lostChannel.toModel());
            }
            for (LostChannel channel : addedZombieChannels) {
                models.add(channel.toModel());
            }
            MainDatabase.getInstance().getChannelsDao().insert(models);
        }
    }

    /**
     * Handles the /health reply. A parsed Health is stored under connectionKey() and sent, and a
     * parse error becomes the error result.
     */
    private static class UpdateServerHealth extends JsonResponseHandler {
        @Override
        public void prepare(Request request) {
            request.server.appendInfoMessageToLog(request.getDescriptionWithUrl());
        }

        @Override
        public void process(Response response) {
            if (response.server == null)
                return;

            try {
                JSONObject data = new JSONObject(response.received_string);
                Health health = new Health(data);
                MainActivity.settings.setServerHealth(response.server.connectionKey(), health);
                response.server.getEventSubscription().send(health, Tags.Update);
            } catch (Exception e) {
                response.error_result = e;
                Timber.e(e);
            }
        }

        @Override
        public void reset(Response response) {
            if (response.server == null)
                return;

            RegistratorItemEvent event = new RegistratorItemEvent();
            event.title = response.server.getName();
            event.health = MainActivity.settings.getServerHealth(response.server.connectionKey());
            response.server.getEventSubscription().send(event, Tags.Update);
        }

        @Override
        public void failed(Response response) {
            String msg = response.error_result.getMessage();
            if (msg != null && msg.contains("access denied")) {
                Health health = Health.createUnknownHealth();
                health.access_denied = true;
                MainActivity.settings.setServerHealth(response.server.connectionKey(), health);
                response.server.getEventSubscription().send(health, Tags.Update);
            } else {
                Timber.d("failed receive health");
            }
        }
    }

    /**
     * Shared handler that tracks session health from ordinary requests. request_desc is captured
     * in prepare so failures can be logged with the request description.
     */
    public static class CheckSessionExpired extends JsonResponseHandler {
        String request_desc = "";

        @Override
        public void prepare(Request request) {
            request_desc = request.getDescription();
        }

        @Override
        public void complete(Response response) {
            if (response.server != null &&
                    !response.server.isOnline) {
                response.server.isOnline = true;
                response.server.setAvailabilty(AvailabilityState.AVAILABLE);
                response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Complete);
            }
        }

        @Override
        public void failed(Response response) {
            if (response.error_result != null &&
                    response.server != null) {
                // FileNotFoundException is ignored here; convertErrorToHumanReadable maps that
                // text to an access message.
                if (response.error_result instanceof FileNotFoundException)
                    return;
                String error_string = response.error_result.getMessage();
                if (error_string != null) {
                    // An IOException other than "Read timed out" or "unexpected end of stream"
                    // counts as a lost connection. A Cloud keeps its object but drops its session,
                    // other servers are shut down, a new strong server is chosen and a retry is
                    // scheduled. A read timeout falls to the else branch, which only clears the
                    // session on "no session".
                    if (response.error_result instanceof IOException &&
                            !error_string.equals("Read timed out")
                            && !error_string.equals("unexpected end of stream")) {
                        Log.e(getClass().getName(), error_string + " for request " + request_desc);
                        response.server.last_error = error_string;
                        response.server.appendErrorMessageToLog(error_string);
                        if (response.server instanceof Cloud) {
                            response.server.isOnline = false;
                            response.server.session_id = "";
                        } else {
                            response.server.shutdown();
                        }
                        MainActivity.settings.selectNewStrongServer(response.server);
                        response.server.setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
                        response.server.getEventSubscription().send(new SessionAvailableEvent(response), Tags.Failed);
                    } else {
                        if (error_string.contains(SESSION_EXPIRED_ERROR)) {
                            response.server.session_id = "";
                            response.server.appendErrorMessageToLog(Server.convertErrorToHumanReadable(response.server, error_string, error_string));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the microphone reply. On success the sample rate defaults to 22050 and the channel
     * count to 2; a count of 1 maps to mono input and any other value to stereo. A missing
     * "success" throws and is reported with an empty message.
     */
    private static class VoiceSuccessListener implements Listener<JSONObject> {
        AudioReceiver initiator = null;

        VoiceSuccessListener(AudioReceiver initiator) {
            this.initiator = initiator;
        }

        @Override
        public void onResponse(JSONObject data) {
            try {
                if (data.getInt("success") == 1) {
                    int samplingRate = data.optInt("samplerate", 22050);
                    int channelsCount = data.optInt("channels", 2);
                    int channelConfig = channelsCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                    initiator.renewServerResponse(samplingRate, channelConfig);
                } else {
                    String error_code = data.optString("error_code", "");
                    initiator.parseErrorAndReact(error_code);
                }
            } catch (JSONException e) {
                initiator.failWithMessage("");
                e.printStackTrace();
            }
        }
    }

    /**
     * Every transport error is reported to the initiator as a server response timeout.
     */
    private static class VoiceErrorListener implements ErrorListener {
        AudioReceiver initiator = null;

        VoiceErrorListener(AudioReceiver initiator) {
            this.initiator = initiator;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            initiator.gotServerResponseTimeout();
        }
    }

    /**
     * Lost channels keyed by string id; settings clone this per server for zombie bookkeeping.
     */
    public static class LostChannels extends HashMap<String, LostChannel> {
    }

    public static class Channels extends HashMap<String, Channel> {

        /**
         * Copies only entries whose resource type matches, keeping their keys. A null source adds
         * nothing, and matching keys overwrite existing entries.
         */
        public void putAllByResourseType(Channels channels, ChannelResourceType type) {
            if (channels != null) {
                for (Map.Entry<String, Channel> entry : channels.entrySet()) {
                    if (entry.getValue().resource_type == type) {
                        put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
