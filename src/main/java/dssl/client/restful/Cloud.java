/*
 * Represents the cloud account as one server-like connection. It loads credentials from shared
 * preferences and signs in with either a stored password or a Google ID token exchanged at /oauth.
 * It then finds the account's home nodes through /home-find, opens a weblogin session on each node
 * and polls each node's /health to fill the camera and model maps. Two maps share one node key of
 * the form "node|account": homeNodeSessions holds a JSON record of flags per node and
 * homeNodeConnections holds a Server per node. The inner handler classes pass control to one
 * another in a fixed order: find homes, then weblogin on every node, then health, then marking
 * devices updated. Results reach listeners through SubscriptionWindow events and RxJava subjects.
 */
package dssl.client.restful;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.data.CameraRepository;
import dssl.client.data.CloudUserRepository;
import dssl.client.data.ServerRepository;
import dssl.client.db.MainDatabase;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudBalanceChanged;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.ConnectivityEvent;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.EnumerateCloudTrassirModels;
import dssl.client.events.ServiceEditEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.Subscription;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudCurrencies;
import dssl.client.models.CloudTariffs;
import dssl.client.models.OauthResponse;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.handlers.CompletableHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;
import dssl.client.util.StringUtils;
import dssl.client.util.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds two maps, cameras and models, each behind its own ReentrantLock. Many methods are also
 * synchronized on this object, and iteration always runs over a copy taken under the lock.
 * Availability state, session_id and the request groups come from Server, and the renew_session_*
 * fields are guarded by renew_session_guard.
 */
public class Cloud extends Server
{
    private static final String TAG = "Cloud";

    /**
     * Used to read the default shared preferences and string resources, and to build the Google
     * sign-in client.
     */
    @NonNull
    private Context context;
    /**
     * Built once in the constructor. disable and a failed Google sign-in call signOut on it.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Keeps the connectivity subscription from being registered twice. It only changes inside the
     * two synchronized methods that subscribe and unsubscribe.
     */
    private boolean subscribed;
    /**
     * When null or empty, renewSessionInternal treats the account as having no OAuth key; with the
     * UNKNOWN or GOOGLE method that leads to a silent Google sign-in. Every weblogin sends it as
     * oauth_key, as an empty value when it is null.
     */
    private  String oauthKey;

    /**
     * Returns the instance held by the application's component graph, so callers share one Cloud
     * instead of building their own.
     */
    @Deprecated
    public static Cloud getInstance()
    {
        return TrassirApp.getAppComponent().provideCloud();
    }

    /**
     * Keyed by the model's connection key. Read and write it only while holding modelsGuard;
     * iterate over copyOfTrassirModels instead.
     */
    private  HashMap<String, CloudTrassirModel> models = null;
    private  ReentrantLock modelsGuard = new ReentrantLock();

    /**
     * Keyed by connection key. Holds both real cameras and CloudCameraPlaceholder entries kept
     * from an earlier session, so code that needs only live cameras must filter with instanceof.
     */
    private  HashMap<String, CloudCamera> cameras = null;
    private  ReentrantLock camerasGuard = new ReentrantLock();

    /**
     * The field initializers, including userUpdates, run before this body, so the setUser call
     * below can already publish to the subject. The Google client is prepared first because it
     * only needs the context. The repositories then wrap DAOs from the shared MainDatabase, and
     * the remaining state is loaded from preferences.
     */
    private Cloud(@NonNull Context context)

    {
        this.context = context;
        prepareGoogleSignIn();
        final MainDatabase db = MainDatabase.getInstance();
        serverRepository = new ServerRepository(
                db.getCloudUsersDao(),
                db.getServersDao(),
                db.getChannelsDao(),
                db.getCloudServerOfflineCapabilitiesDao()
        );
        cameraRepository = new CameraRepository(db.getCamerasDao(), db.getChannelsDao());
        cloudUserRepository = new CloudUserRepository(db.getCloudUsersDao());
        homeNodeSessions = new JSONObject();
        homeNodeConnections = new ConcurrentHashMap<String, Server>();

        // A fixed id, so the whole cloud account appears as a single Server entry.
        id = "cloud";
        setSdkPort(443);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The cloud stays disabled until the user turns it on; the value is also pushed to
        // enableUpdates at the end of the constructor.
        enable = preferences.getBoolean("preference_key_cloud_enable", false);

        cloudAddressFromSettings(preferences);

        // Goes through setUser rather than assigning the field, so observers of getUserUpdates
        // receive the stored account name at once.
        setUser(preferences.getString("preference_key_cloud_account", context.getString(R.string.default_cloud_user)));

        password = preferences.getString("preference_key_cloud_password", context.getString(R.string.default_cloud_password));
        // The method is stored as its enum name by saveToPreferences. valueOf throws
        // IllegalArgumentException for text that is not a constant name, so the stored value must
        // stay in step with the enum.
        authenticationMethod = AuthenticationMethod.valueOf(preferences.getString("preference_key_cloud_auth_type", AuthenticationMethod.UNKNOWN.toString()));

        models = new HashMap<String, CloudTrassirModel>();
        cameras = new HashMap<String, CloudCamera>();
        streamingCameraChannels = new HashMap<String, Set<String>>();

        // Publishes the enable flag loaded from preferences.
        enableUpdates.onNext(this.enable);
    }

    private CameraRepository cameraRepository;
    private CloudUserRepository cloudUserRepository;

    private ServerRepository serverRepository;

    /**
     * Persists the current user record through the cloud user repository.
     */
    public void saveUser() {
        cloudUserRepository.saveUser(user);
    }

    /**
     * Starts true and logout resets it to true. After a successful OAuth response it becomes
     * false, so renewSessionInternal stops starting silent Google sign-in for the GOOGLE method.
     */
    private boolean silentLogin = true;


    /**
     * Sent as guest_key in every weblogin. logout sets it to null, and FindCloudHome starts
     * weblogins directly only while it is null.
     */
    public  String guestKey = "";
    public  boolean supportMultiaccount = false;
    /**
     * Host of the node that holds the user's own primary home. When it is set, makeRequest sends
     * cloud requests there instead of to redirect or address. A 404 from /home-find sets it to
     * address.
     */
    public  String primaryHome = null;

    /**
     * Region of the primary home found by /home-find. Each new renewal and clearInnerStates reset
     * it to null, and getPrimaryRegion falls back to address while it is null.
     */
    private String primaryRegion = null;

    /**
     * Paired with primaryHome to form the node key "primaryHome|primaryAccount" that
     * requestBalanceRefresh looks up.
     */
    public  String primaryAccount = null;
    /**
     * Set by FindCloudHome when a home entry has no node but does have a region. makeRequest uses
     * it only while primaryHome is null.
     */
    public  String redirect = null; // redirect on another region

    /**
     * One JSON record per node key "node|account", copied from the /home-find reply. The code adds
     * sid, startingWeblogin, finishWeblogin, updatingHealth and is_mine to each record, and the
     * helper methods below read those flags to decide when the login and health phases have
     * finished.
     */
    public JSONObject homeNodeSessions = null;

    public boolean regionRedirect = false;

    /**
     * True once every node's /health round has finished. isActiveConnectingNow reports false while
     * it is true, and the weblogin branch of renewSessionInternal runs only while it is false.
     */
    public boolean areUpdatedDevices = false;

    public boolean isLegalEntity = false;
    public  boolean partner = false;
    public boolean paySystemEnable = true;
    /**
     * When true at logout, cloud cameras and their channels are wiped from storage rather than
     * saved as offline placeholders. logout then resets it to false.
     */
    public  boolean isUserLogout = false;

    /**
     * A Server per node key, holding the session for that node. It is concurrent because handler
     * callbacks and UI calls reach it from different threads.
     */
    private ConcurrentHashMap<String, Server> homeNodeConnections = null;
    /**
     * True while a /home-find is running for a new renewal. renewSessionInternal does not start
     * node weblogins while it is set; the reset of FindCloudHome and of FindRegionNodes clears it.
     */
    private boolean homeFindNow = false;

    public boolean isUserLegalEntity() {
        return isLegalEntity;
    }

    /**
     * NONE stops renewSessionInternal from doing anything. UNKNOWN, and GOOGLE with silent login
     * on, lead to a silent Google sign-in whenever there is no OAuth key. EMAIL, and GOOGLE with a
     * key already present, go straight to finding homes and weblogin.
     */
    public enum AuthenticationMethod
    {
        NONE,
        UNKNOWN,
        EMAIL,
        GOOGLE
    }

    /**
     * Compares the current user, ignoring case, with one fixed account name.
     */
    public boolean isDemoAccount() {
        return user.equalsIgnoreCase("demo@cloud-vendor.example");
    }

    public boolean isSilentLogin() {
        return silentLogin;
    }

    public void setSilentLogin(boolean silentLogin) {
        this.silentLogin = silentLogin;
    }

    public boolean isPartner() {
        return partner;
    }

    public boolean isPaySystemEnable() {
        return paySystemEnable;
    }

    /**
     * Saved and restored as the enum constant name under the auth-type preference key.
     */
    private  AuthenticationMethod authenticationMethod = AuthenticationMethod.UNKNOWN;

    public GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return  authenticationMethod;
    }

    /**
     * A BehaviorSubject, so a new subscriber receives the latest account name straight away;
     * getUserUpdates delivers on the io scheduler.
     */
    private  Subject<String> userUpdates = BehaviorSubject.create();

    public  Observable<String> getUserUpdates() {
        return userUpdates.observeOn(Schedulers.io());
    }

    @Override
    public void setUser(String user) {
        super.setUser(user);
        userUpdates.onNext(this.user);
    }

    /**
     * A PublishSubject: subscribers only see events emitted after they subscribe. It fires once
     * every node has finished its health update and the devices are marked updated.
     */
    private  Subject<SessionAvailableEvent> cloudEvents = PublishSubject.create();

    public  Observable<SessionAvailableEvent> getSessionUpdates() {
        return cloudEvents.observeOn(Schedulers.io());
    }

    /**
     * The group of per-node /health requests. updateHealths runs it again while it is idle and
     * creates a new one when it is null; logout and renewSessionForNode cancel it.
     */
    private RequestGroup healthCloudHomeRequests = null;

    /**
     * Group holding the /home-find requests of one renewal. It is added to renew_session_requests
     * so the renewal waits for it.
     */
    private RequestGroup findCloudRegionRequests = null;
    /**
     * Group for the follow-up /home-find requests sent after a region redirect. FindRegionNodes
     * runs it once the first search completes, and WebloginAfterHomeFinded reacts when it
     * completes.
     */
    private RequestGroup regionCloudHomeRequests = null;

    //region Balance Info
    //------------

    private float balance = 0;
    /**
     * The debt limit the server reports beside the balance; set only through
     * setBalanceInformation.
     */
    private float negativeBalance = 0;

    /**
     * 3(RUB) letter code format
     */
    private String currency = "";

    /**
     * Works out whether to announce a change before overwriting the fields. Example: with balance
     * 10, calling with 12 and silent false sends one CloudBalanceChanged Update; the same call
     * with silent true sends nothing. An empty currency string also starts a /currencies fetch.
     */
    public void setBalanceInformation(float balance, float negativeBalance, String currency, boolean silent) {
        final boolean itsChanged = !silent && (this.balance != balance || this.negativeBalance != negativeBalance || !this.currency.equals(currency));
        this.balance = balance;
        this.currency = currency;
        this.negativeBalance = negativeBalance;

        if (itsChanged) {
            SubscriptionWindow.getCloudSubscription().send(new CloudBalanceChanged(), Subscribe.Tags.Update);
        }

        if (this.currency.isEmpty()) {
            Timber.d(TAG, "Fallback at balance information parsing: currency is empty");
            getCurrencies();
        }
    }

    /**
     * Both lists stay null until GetAvailableTimezones parses a non-empty reply. They are reset to
     * null on an empty or unreadable reply, so callers must handle null.
     */
    private List<String> timezoneNames = null;
    private List<String> timezoneUTCs = null;

    //------------
    //endregion


    public boolean isPrimaryHomeNode(JSONObject home) {
        // A home counts as the primary one only if is_primary is true and its account matches the
        // current user exactly, case included.
        return Utils.optBoolean(home, "is_primary", false) &&
                user.contentEquals(home.optString("account", ""));
    }

    /**
     * Used by updateHealths to skip polling while any node is in the middle of a weblogin.
     */
    private boolean isAnySessionStartingWeblogin() {
        Iterator<String> keys = homeNodeSessions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject home = homeNodeSessions.optJSONObject(key);
            if (home == null)
                continue;
            if (home.optBoolean("startingWeblogin", false))
                return true;
        }
        return false;
    }

    /**
     * The updatingHealth flag is true when a node's /health round has finished.
     * UpdateCloudHealth's constructor sets it to false, and its complete and failed methods set it
     * to true. The method returns false for an empty map. Example: nodes A true and B false give
     * false; once B's request completes, both are true and the result is true.
     */
    private boolean isAllSessionsUpdatingHealth() {
        synchronized (homeNodeSessions) {
            Iterator<String> keys = homeNodeSessions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject home = homeNodeSessions.optJSONObject(key);
                if (home == null || home.optBoolean("updatingHealth", false) == false) {
                    return false;
                }
            }

            return homeNodeSessions.length() > 0;
        }
    }

    /**
     * Same rule for finishWeblogin, which WebloginToCloud.reset sets. A node missing its record or
     * its flag makes the result false, and so does an empty map.
     */
    private boolean isAllSessionsCompleteWeblogin() {
        synchronized (homeNodeSessions) {
            Iterator<String> keys = homeNodeSessions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject home = homeNodeSessions.optJSONObject(key);
                if (home == null || home.optBoolean("finishWeblogin", false) == false) {
                    return false;
                }
            }

            return homeNodeSessions.length() > 0;
        }
    }

    /**
     * Called once a camera's channels are in place. If a stream was asked for this camera's guid
     * before the camera existed, the camera is enabled now and the guid is removed from the
     * waiting set.
     */
    public void enableWaitingStreamingCamera(CloudCamera cam)  {
        if (waitingStreamingCamera != null && waitingStreamingCamera.contains(cam.id))
        {
            waitingStreamingCamera.remove(cam.id);
            cam.enable();
        }
    }

    /**
     * Delegates to the private constructor, then attaches the connection.
     */
    public Cloud(@NonNull Context context, @NonNull Connection connection)
    {
        this(context);
        setConnection(connection);
        cloudAddressFromSettings(PreferenceManager.getDefaultSharedPreferences(context)); // setConnection cleared it
    }

    @Override
    public Subscription getEventSubscription()
    {
        return SubscriptionWindow.getCloudSubscription();
    }

    /**
     * Registers for connectivity events only once. renewSession calls it, so the first renewal
     * attempt starts listening.
     */
    private  synchronized void subscribeToEvents()
    {
        if (!subscribed) {
            subscribed = true;
            SubscriptionWindow.getConnectivitySubscription().subscribe(this);
        }
    }

    /**
     * Counterpart of subscribeToEvents, called from disable. Calling it while not subscribed does
     * nothing.
     */
    private  synchronized void unsubscribeFromEvents()
    {
        if (subscribed) {
            subscribed = false;
            SubscriptionWindow.getConnectivitySubscription().unsubscribe(this);
        }
    }

    /**
     * Any change of network restarts the cloud from scratch: shutdown clears sessions and
     * placeholder state, and enable starts a new connection.
     */
    @Subscribe(tagged = Subscribe.Tags.Update)
    public void onNetworkChange(ConnectivityEvent event)
    {
        shutdown();
        enable();
    }

    /**
     * Reconnects only when the new network is connected and the base class says a renewal may
     * start.
     */
    @Subscribe(tagged = Subscribe.Tags.Create)
    public void onNetworkConnected(ConnectivityEvent event)
    {
        if (event.getInfo().getState() == NetworkInfo.State.CONNECTED) {
            if (isReadyForRenewSession())
                enable();
        }
    }

    /**
     * A missing NetworkInfo is treated as a disconnect. A reported disconnect shuts the cloud down
     * only if it is currently online.
     */
    @Subscribe(tagged = Subscribe.Tags.Finish)
    public void onNetworkDisconnected(ConnectivityEvent event)
    {
        NetworkInfo info = event.getInfo();
        if (info == null || (info.getState() == NetworkInfo.State.DISCONNECTED && isOnline()))
            shutdown();
    }

    /**
     * Builds the sign-in options with an ID token request for the app's OAuth client, plus email
     * and profile. The ID token later becomes the body of the /oauth request.
     */
    private void prepareGoogleSignIn()
    {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();

        googleSignInClient = GoogleSignIn.getClient(context, gso);
    }

    /**
     * Writes the same keys the constructor reads, except that the host goes to the cloud_host key.
     * commit writes synchronously and blocks the calling thread until the file is saved.
     */
    public void saveToPreferences()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("preference_key_cloud_enable", enable);
        editor.putString("preference_key_cloud_host", address);
        editor.putString("preference_key_cloud_account", user);
        editor.putString("preference_key_cloud_password", password);
        editor.putString("preference_key_cloud_auth_type", authenticationMethod.toString());
        editor.commit();
    }

    /**
     * Switches to password login: the OAuth key is set to empty, so oauthIsEmpty returns true.
     */
    public void setCredentials(String cloudAccountName, String cloudAccountPassword)
    {
        setUser(cloudAccountName);
        password = cloudAccountPassword;
        oauthKey = "";
    }

    /**
     * Switches to OAuth login: the password is set to empty, and the key is sent as oauth_key in
     * later weblogins.
     */
    public void setOauthCredentials(String cloudAccountName, String oauthKey)
    {
        setUser(cloudAccountName);
        this.oauthKey = oauthKey;
        password = "";
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod)
    {
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * Returns the region found at sign-in, or the cloud host address while no region is known.
     */
    public String getPrimaryRegion() {
        if (primaryRegion != null) {
            return primaryRegion;
        }else{
            return address;
        }
    }

    @Override
    public String getName() {
        return getPrimaryRegion();
    }

    //region Models && Cameras
    //------------------------


    public  synchronized void addTrassirModel(CloudTrassirModel model)
    {
        // If a direct server connection with the same connection key exists, it takes the model's
        // name and node key so both entries show the same identity.
        final Server serverItem = MainActivity.settings.getServerConnection(model.getConnectionKey());
        if (null != serverItem) {
            serverItem.name = model.getName();
            serverItem.nodeKey = model.getNodeKey();
        }

        boolean containsCtmForConnectionKey = false;
        try {
            modelsGuard.lock();
            // put returns the previous value, so a non-null result means this key was already
            // known. That decides between the Update and Create events below.
            if (models.put(model.getConnectionKey(), model) != null) {
                containsCtmForConnectionKey = true;
            }
        }finally {
            modelsGuard.unlock();
        }

        if (containsCtmForConnectionKey)
        {
            SubscriptionWindow.getCloudSubscription().send(model, Subscribe.Tags.Update);
        }
        else
        {
            SubscriptionWindow.getCloudSubscription().send(model, Subscribe.Tags.Create);

            // Only for a newly seen model: an enabled but offline server with the same key is
            // restarted so it picks up the new node key.
            if (serverItem != null && serverItem.enable && !serverItem.isOnline())
            {
                serverItem.shutdown();
                serverItem.enable();
            }

            // New models are persisted with the current user as owner; updates of known models are
            // not saved again.
            serverRepository.saveServer(model, user);
        }
    }

    /**
     * Looks first for a model stored under the server's connection key. Otherwise it takes a model
     * whose guid equals the server id, and only if the server's key equals
     * createConnectionKey(guid, hub); in that case it rewrites the server's key to the model's key
     * so the next lookup matches directly. Returns null if neither test matches any model.
     */
    public  synchronized CloudTrassirModel findTrassirModel(Server serverItem)
    {
        CloudTrassirModel ctm = null;
        HashMap<String, CloudTrassirModel> counter = copyOfTrassirModels();
        Iterator<Map.Entry<String, CloudTrassirModel>> modelIter = counter.entrySet().iterator();
        while (modelIter.hasNext())
        {
            Map.Entry<String, CloudTrassirModel> entry = modelIter.next();
            ctm = entry.getValue();
            if (entry.getKey().contentEquals(serverItem.connectionKey())) {
                return ctm;
            }else if (ctm.getGuid().contentEquals(serverItem.id)) {
                String new_connection_key = Utils.createConnectionKey(ctm.getGuid(), ctm.getHub());
                if (serverItem.connectionKey().contentEquals(new_connection_key)) {
                    serverItem.setConnectionKey(ctm.getConnectionKey());
                    return ctm;
                }
            }
        }
        return null;
    }

    public synchronized CloudTrassirModel getTrassirModel(String connectionKey)
    {
        try {
            modelsGuard.lock();

            return models.get(connectionKey);
        }finally {
            modelsGuard.unlock();
        }
    }

    /**
     * Builds the final channel map for a camera. uniqChannels takes entries from both maps through
     * putAllByResourseType: one map with CHANNEL_LOST, the other with CHANNEL, and
     * removeNewChannels decides which map gets which type. The result is merged into newChannels,
     * which this method changes in place. The merged map is then stored as the camera's channels.
     */
    public void addOrReplaceCameraWithChannels(CloudCamera cam, Server.Channels oldChannels, Server.Channels newChannels, boolean removeNewChannels)
    {
        Server.Channels uniqChannels = new Server.Channels();
        if (removeNewChannels)
        {
            uniqChannels.putAllByResourseType(oldChannels, CloudResponseParser.ChannelResourceType.CHANNEL_LOST);
            uniqChannels.putAllByResourseType(newChannels, CloudResponseParser.ChannelResourceType.CHANNEL);
        }
        else
        {
            uniqChannels.putAllByResourseType(newChannels, CloudResponseParser.ChannelResourceType.CHANNEL_LOST);
            uniqChannels.putAllByResourseType(oldChannels, CloudResponseParser.ChannelResourceType.CHANNEL);
        }
        newChannels.putAll(uniqChannels);

        MainActivity.settings.setServerChannels(cam.id, newChannels);

        boolean cameraIsNew = addCamera(cam);
        // Sends the camera found under the guid, which is the instance already stored when
        // addCamera kept an existing entry.
        SubscriptionWindow.getCloudSubscription().send(getCameraByDeviceGuid(cam.id), Subscribe.Tags.Update);

        // создадим из оставшихся
        Iterator<Map.Entry<String,Channel>> iter3 = newChannels.entrySet().iterator();
        while (iter3.hasNext())
        {
            Map.Entry<String,Channel> entry = iter3.next();
            Channel ch = entry.getValue();
            // A channel already known from oldChannels gets an Update only when the camera itself
            // was new. A channel seen for the first time always gets a Create on both the camera
            // and the channel subscription.
            if (oldChannels != null && oldChannels.containsKey(entry.getKey())) {
                if (cameraIsNew) {
                    cam.getEventSubscription().send(ch, Subscribe.Tags.Update);
                    SubscriptionWindow.getChannelSubscription(ch.id).send(ch, Subscribe.Tags.Update);
                }
            }else{
                // параметры не заполнялись - создаем их
                cam.getEventSubscription().send(ch, Subscribe.Tags.Create);
                SubscriptionWindow.getChannelSubscription(ch.id).send(ch, Subscribe.Tags.Create);
            }
        }
        // Runs last, so a stream asked for before the camera existed starts only once its channels
        // are in place.
        enableWaitingStreamingCamera(cam);
    }

    /**
     * Overwrites the entry for the camera's connection key without sending any event.
     */
    public synchronized void replaceCamera(CloudCamera cam)
    {
        try {
            camerasGuard.lock();
            cameras.put(cam.connectionKey(), cam);
        }finally {
            camerasGuard.unlock();
        }
    }

    public synchronized void removeCameraByConnectionKey(String connectionKey)
    {
        try {
            camerasGuard.lock();
            cameras.remove(connectionKey);
        }finally {
            camerasGuard.unlock();
        }
    }

    /**
     * Returns false and sends Update when the connection key is already present, leaving the
     * stored camera unchanged. Otherwise it stores the camera, sends Create and returns true. The
     * check and the insert take the lock separately, but both run inside this synchronized method.
     */
    public synchronized boolean addCamera(CloudCamera cam)
    {
        boolean containsCamera = false;
        try
        {
            try {
                camerasGuard.lock();
                containsCamera = !cameras.isEmpty() && cameras.containsKey(cam.connectionKey());
            } finally {
                camerasGuard.unlock();
            }

            if (containsCamera) {
                SubscriptionWindow.getCloudSubscription().send(cam, Subscribe.Tags.Update);
                return false;
            } else {
                try {
                    camerasGuard.lock();
                    cameras.put(cam.connectionKey(), cam);
                }finally {
                    camerasGuard.unlock();
                }
                SubscriptionWindow.getCloudSubscription().send(cam, Subscribe.Tags.Create);
            }
        }
        catch(Exception exception)
        {
            Timber.e("Failed to add camera %s", cam);
        }
        return true;
    }

    /**
     * Skips the placeholder when any stored camera already has the same device guid. The check is
     * by id, not by connection key, so a live camera always beats a placeholder.
     */
    synchronized void addCameraPlaceholder(@NonNull CloudCameraPlaceholder placeholder)
    {
        if (getCameraByDeviceGuid(placeholder.id) != null) {
            return;
        } else {
            try{
                camerasGuard.lock();
                cameras.put(placeholder.connectionKey(), placeholder);
            }finally {
                camerasGuard.unlock();
            }

            SubscriptionWindow.getCloudSubscription().send(placeholder, Subscribe.Tags.Create);
        }
    }

    /**
     * Called after every node has reported health. Each placeholder left from the earlier session
     * is announced as deleted, its channels are shut down and removed from settings, and the entry
     * is dropped from the map. Live cameras are left alone.
     */
    private void removeCameraPlaceholders()
    {
        HashMap<String, CloudCamera> cams = copyOfCameras();
        Iterator<Map.Entry<String, CloudCamera>> it = cams.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, CloudCamera> mapElement = it.next();
            CloudCamera smallCam = mapElement.getValue();
            if (smallCam instanceof CloudCameraPlaceholder) {
                SubscriptionWindow.getCloudSubscription().send(smallCam, Subscribe.Tags.Delete);
                Server.Channels serverChannels = MainActivity.settings.getServerChannels(smallCam.id);
                SubscriptionWindow.getChannelSubscription().send(new CloudShutdownEvent(serverChannels), Subscribe.Tags.Delete);
                MainActivity.settings.removeServerChannels(smallCam);
                removeCameraByConnectionKey(mapElement.getKey());
            }
        }
    }

    public synchronized CloudCamera getCameraByConnectionKey(String connectionKey)
    {
        try {
            camerasGuard.lock();
            return cameras.get(connectionKey);
        }finally {
            camerasGuard.unlock();
        }
    }

    /**
     * Linear scan of a copy, returning the first camera whose id equals the guid. HashMap order is
     * unspecified, so if two entries share a guid, either may be returned.
     */
    public  CloudCamera getCameraByDeviceGuid(String deviceGuid)
    {
        HashMap<String, CloudCamera> cameras = copyOfCameras();
        Iterator<Map.Entry<String, CloudCamera>> cameraIter = cameras.entrySet().iterator();
        while (cameraIter.hasNext())
        {
            Map.Entry<String, CloudCamera> entry = cameraIter.next();
            if (entry.getValue().id.contentEquals(deviceGuid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * For a channel that has a non-empty tariff, returns the camera's vtrassir connection when one
     * exists; otherwise returns the camera itself. Returns null when no camera has the channel
     * id's server guid.
     */
    public  synchronized CloudCamera getCameraConnectionByChannelId(ChannelId cid)
    {
        CloudCamera cam = getCameraByDeviceGuid(cid.server);
        if (cam == null)
            return null;
        Channel ch = cam.getChannel(cid.channel);
        if (ch != null && ch.tariff != null && ch.tariff.length() > 0) {
            if (cam.vtrassir != null) {
                return cam.vtrassir;
            }else{
                return cam;
            }
        }else{
            return cam;
        }
    }

    /**
     * Counts placeholders as cameras too.
     */
    public boolean hasCameras() {
        try {
            camerasGuard.lock();

            return cameras.size() > 0;
        }finally {
            camerasGuard.unlock();
        }
    }

    /**
     * A shallow copy taken under the lock. Callers can iterate it while other threads add or
     * remove cameras, but the camera objects themselves are shared.
     */
    HashMap<String, CloudCamera> copyOfCameras()
    {
        try {
            camerasGuard.lock();

            return new HashMap<>(cameras);
        }finally {
            camerasGuard.unlock();
        }
    }

    /**
     * Same copy rule for models, used by every loop over models in this class.
     */
    HashMap<String, CloudTrassirModel> copyOfTrassirModels()
    {
        try {
            modelsGuard.lock();
            return new HashMap<>(models);
        }finally {
            modelsGuard.unlock();
        }
    }

    /**
     * A snapshot list of the current models; later changes to the map do not show in it.
     */
    public List<CloudTrassirModel> getTrassirModels()
    {
        try {
            modelsGuard.lock();
            return new ArrayList<>(models.values());
        }finally {
            modelsGuard.unlock();
        }
    }

    /**
     * Builds one service entry per channel with a non-empty tariff, only for the user's own
     * cameras (isShared false). A camera with no stored channels is skipped. The online flag
     * passed in is true only when the camera's health says CONNECTED.
     */
    public List<ServiceEntity> getCloudCameraServices() {
        List<ServiceEntity> services = new LinkedList<ServiceEntity>();
        CloudTariffs.Tariff[] tariffs = CloudTariffs.getTariffs();
        HashMap<String, CloudCamera> cameras = copyOfCameras();
        Iterator<Map.Entry<String, CloudCamera>> cameraIter = cameras.entrySet().iterator();
        while (cameraIter.hasNext()) {
            Map.Entry<String, CloudCamera> camEntry = cameraIter.next();
            CloudCamera cam = camEntry.getValue();
            if (cam != null && cam.isShared == false) {
                Server.Channels channels = MainActivity.settings.getServerChannels(cam.id);
                if (channels == null)
                    continue;
                Iterator<Map.Entry<String,Channel>> iter2 = channels.entrySet().iterator();
                while (iter2.hasNext()) {
                    Map.Entry<String,Channel> entry = iter2.next();
                    Channel ch = entry.getValue();
                    if (ch.tariff != null && !ch.tariff.isEmpty())
                        services.add(ServiceEntity.constructService(
                            ch,
                            cam.health != null && cam.health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED,
                            tariffs));
                }
            }
        }
        return services;
    }

    //------------------------
    //endregion

    public void logout() {

        // Tears down the session but keeps enough state to show cameras offline. Unless
        // isUserLogout is set, every live camera is turned into a placeholder (with a Create
        // event) and stored with its channels. With isUserLogout set, each camera's channels are
        // shut down and removed, and the stored placeholders are deleted. Session fields, both
        // maps and all pending request groups are then reset.
        appendErrorMessageToLog("-------LOGOUT-------");
        HashMap<String, CloudCamera> cams = copyOfCameras();
        HashMap<String, CloudCameraPlaceholder> placeholderCameras = new HashMap<>();
        List<Channel> placeholderCameraChannels = new ArrayList<>();

        Iterator<Map.Entry<String, CloudCamera>> it = cams.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<String, CloudCamera> mapElement = it.next();
            CloudCamera smallCam = mapElement.getValue();
            Server.Channels serverChannels =  MainActivity.settings.getServerChannels(smallCam.id);
            if (!isUserLogout) {
                CloudCameraPlaceholder placeholder = (smallCam instanceof CloudCameraPlaceholder)
                        ? (CloudCameraPlaceholder) smallCam : new CloudCameraPlaceholder(smallCam);

                if (!(smallCam instanceof CloudCameraPlaceholder)) {
                    getEventSubscription().send(placeholder, Subscribe.Tags.Create);
                }

                // Placeholders are keyed by their own connection key; the same map later replaces
                // the contents of cameras.
                placeholderCameras.put(placeholder.connectionKey(), placeholder);
                if (serverChannels != null) {
                    placeholderCameraChannels.addAll(serverChannels.values());
                }
            } else {
                SubscriptionWindow.getChannelSubscription().send(new CloudShutdownEvent(serverChannels), Subscribe.Tags.Delete);
                MainActivity.settings.removeServerChannels(smallCam);
            }
        }

        // The flag applies to one logout only and is reset here before the repository calls.
        if (isUserLogout) {
            isUserLogout = false;

            cameraRepository.deleteCloudCameraChannels();
            cameraRepository.deleteCameraPlaceholders();
        } else {
            cameraRepository.saveCameraPlaceholders(placeholderCameras.values());
            cameraRepository.saveCloudCameraChannels(placeholderCameraChannels);
        }

        areUpdatedDevices = false;

        primaryHome = null;
        session_id = "";
        guestKey = null;
        oauthKey = null;
        supportMultiaccount = false;
        homeNodeSessions = new JSONObject();
        // Node connections are dropped together with their session records, so a later renewal
        // rebuilds both from a fresh /home-find.
        homeNodeConnections.clear();

        try {
            camerasGuard.lock();

            cameras.clear();
            cameras.putAll(placeholderCameras);
        } finally {
            camerasGuard.unlock();
        }

        try {
            modelsGuard.lock();
            models.clear();
        } finally {
            modelsGuard.unlock();
        }

        attemptConnectionCount = 0;
        silentLogin = true;
        connection.cancelServerRequests(this);

        // The groups are read into locals and the fields set to null under the guard. The cancel
        // calls run after the lock is released.
        RequestGroup cloudFindServers = regionCloudHomeRequests;
        RequestGroup cloudFindRegions = findCloudRegionRequests;

        renew_session_guard.lock();
        if (renew_session_requests != null) {
            renew_session_requests.cancel();
            renew_session_requests = null;
        }


        findCloudRegionRequests = null;
        regionCloudHomeRequests = null;
        renew_session_guard.unlock();

        if (cloudFindRegions != null) {
            cloudFindRegions.cancel();
        }

        if (cloudFindServers != null) {
            cloudFindServers.cancel();
        }

        // The health group is cancelled and cleared outside the guard, like the search groups.
        if (healthCloudHomeRequests != null) {
            healthCloudHomeRequests.cancel();
        }
        healthCloudHomeRequests = null;

        isOnline = false;
        renew_session_guard.lock();
        renew_session_requests = null;
        renew_session_guard.unlock();

        // подготовка для произведения login
        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
        // The Update event lets listeners see NOT_AVAILABLE before the Finish shutdown events
        // below.
        SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Update);

        // Channel listeners get the shutdown first, then cloud listeners.
        SubscriptionWindow.getChannelSubscription().send(new CloudShutdownEvent(), Subscribe.Tags.Finish);
        SubscriptionWindow.getCloudSubscription().send(new CloudShutdownEvent(), Subscribe.Tags.Finish);
    }

    @Override
    public void connect()
    {
        // Clears the stored connection log so the new attempt starts a fresh log.
        lastConnectionLog = null;

        appendPositiveMessageToLog("-------ENABLE-------");

        // если уже запущен процесс соединения, то просто обновимся
        if (!isActiveConnectingNow()) {
            clearInnerStates();
            renewSessionInternal(new EnableAndConnect());
        }

        // Preferences are saved even when a connection is already running, and the address is read
        // again from settings afterwards.
        saveToPreferences();
        cloudAddressFromSettings(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * The default host wins unless the globaldb preference holds a non-empty, different value.
     * Example: "" gives the default host, the default host itself gives the default, and any other
     * host is used as given.
     */
    private void cloudAddressFromSettings(SharedPreferences preferences) {
        address = context.getString(R.string.default_cloud_host);
        String asd = preferences.getString("preference_key_cloud_globaldb", "");
        if (asd.contentEquals("") || asd.contentEquals(address)) {

        }else{
            address = asd;
        }
    }

    /**
     * The handler given to renewals started by connect, by the OAuth reply and by
     * renewSessionForNode. When the renewal group resets it only writes a log line.
     */
    private class EnableAndConnect extends JsonResponseHandler {
        @Override
        public void reset(Response response) {
            appendDebugMessageToLog("EnableAndConnect completed, update health now");
        }
    }

    /**
     * Resets everything tied to one connection attempt before renewSessionInternal starts a new
     * one. The request groups are only dropped here, not cancelled.
     */
    private void clearInnerStates() {
        primaryRegion = null;
        primaryHome = null;
        isOnline = false;
        homeNodeSessions = new JSONObject();
        homeNodeConnections.clear();
        healthCloudHomeRequests = null;
        last_error = null;
        redirect = null;
        oauthKey = null;
        renew_session_guard.lock();
        renew_session_requests = null;
        renew_session = null;
        regionCloudHomeRequests = null;
        findCloudRegionRequests = null;
        renew_session_guard.unlock();
    }

    /**
     * Returns at once while a connection is in progress, so repeated renewals do not start several
     * sign-ins. silentSignIn can give back a task that has already finished when cached
     * credentials exist; that case is handled on the spot, and other tasks finish through a
     * listener.
     */
    private void performSilentGoogleSignIn() {
        if (isActiveConnectingNow()) {
            return;
        }

        setAuthenticationMethod(AuthenticationMethod.GOOGLE);

        setAvailabilty(AvailabilityState.CONNECTING);
        // 1: Try silent sign in
        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        if (task.isSuccessful()) {
            handleGoogleSignIn(task);
        } else {
            task.addOnCompleteListener(this::handleGoogleSignIn);
        }
    }

    /**
     * getResult(ApiException.class) throws for a failed task. On success the ID token is wrapped
     * as {"token": ...} and sent to /oauth. On failure the Google account is signed out, the key
     * cleared and the method set to NONE; from then on renewSessionInternal does nothing until a
     * method is chosen again.
     */
    public void handleGoogleSignIn(@NonNull Task<GoogleSignInAccount> task) {
        last_error = null;
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            String idToken = account.getIdToken();
            Timber.tag("GMS").e("GoogleSignIn: successful");

            final JSONObject tokenBody = new JSONObject();
            try {
                tokenBody.put("token", idToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            makeCloudOauth(tokenBody);
        } catch (ApiException e) {
            String statusCodeString = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
            Timber.tag("GMS").e("GoogleSignIn: failed with code %s", statusCodeString);

            googleSignInClient.signOut();
            oauthKey = null;
            last_error = context.getString(R.string.google_auth_failed);
            setAuthenticationMethod(AuthenticationMethod.NONE);
            setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Failed);
        }
    }

    /**
     * A cloud that is already enabled is logged out first, so the new account starts from a clean
     * state. The body gains a type field and the locale from the country_code resource, then goes
     * to the /oauth endpoint.
     */
    private void makeCloudOauth(JSONObject body) {
        if (this.enable) {
            this.logout();
        }

        setAuthenticationMethod(AuthenticationMethod.GOOGLE);
        this.enable = true;
        try {
            body.put("type", "google_token");
            body.put("locale", context.getString(R.string.country_code));
        } catch (JSONException jsonException) {

        }

        cloudOauthConnection(new OauthLoginHandler(), body.toString());
    }

    /**
     * True for null or an empty string.
     */
    private  boolean oauthIsEmpty()
    {
        return  oauthKey == null || oauthKey.equals("");
    }

    /**
     * Clears the streaming bookkeeping before logout, so no pending 8-second check finds a stale
     * entry.
     */
    @Override
    public void shutdown() {
        streamingCameraChannels.clear();
        waitingStreamingCamera = null;
        this.logout();
    }

    /**
     * Unlike logout, this also stops connectivity listening, resets balance and currency, signs
     * out of Google and saves preferences. Delete events go out for every model and every live
     * camera, but the maps themselves are not cleared here. The Complete and Finish enumeration
     * events at the end let lists settle.
     */
    @Override
    public void disable( ) {
        // отключаемся от балабостика
        appendPositiveMessageToLog("-------DISABLE-------");

        unsubscribeFromEvents();
        super.disable();

        balance = 0;
        currency = "";
        googleSignInClient.signOut();
        oauthKey = null;
        saveToPreferences();

        // удалим callbcks
        {
            HashMap<String, CloudTrassirModel> counter = copyOfTrassirModels();
            Iterator<Map.Entry<String, CloudTrassirModel>> iter = counter.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, CloudTrassirModel> entry = iter.next();
                CloudTrassirModel model = entry.getValue();
                SubscriptionWindow.getCloudSubscription().send(model, Subscribe.Tags.Delete);
            }
        }
        {
            HashMap<String, CloudCamera> cams = copyOfCameras();
            Iterator<Map.Entry<String, CloudCamera>> it = cams.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, CloudCamera> mapElement = it.next();
                CloudCamera smallCam = mapElement.getValue();
                if (!(smallCam instanceof  CloudCameraPlaceholder)) {
                    SubscriptionWindow.getCloudSubscription().send(smallCam, Subscribe.Tags.Delete);
                }
            }
        }
        SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Complete);
        SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Finish);
    }

    /**
     * Maps a camera connection key to the set of channel ids that are streaming from it. A camera
     * is disabled once its set has stayed empty for 8 seconds.
     */
    private HashMap<String, Set<String>> streamingCameraChannels = null;
    /**
     * Device guids whose stream was asked for before the camera was known. The set is created on
     * first use and entries are taken out by enableWaitingStreamingCamera, by forgetCloudCamera
     * and by the delayed check that disables a camera.
     */
    private Set<String> waitingStreamingCamera = null;

    /**
     * Resolves the connection that will stream the channel, which may be the vtrassir one. An
     * unknown guid is remembered so the camera is enabled once it appears. A disabled or inactive
     * camera is set to NOT_AVAILABLE and enabled, and the channel id is added to that connection's
     * set.
     */
    public synchronized void willBeStartStreamCameraChannel(final ChannelId cid) {
        CloudCamera cam = getCameraConnectionByChannelId(cid);
        if (cam == null) {
            if (waitingStreamingCamera == null) {
                waitingStreamingCamera = new HashSet<>();
            }
            waitingStreamingCamera.add(cid.server);
            return;
        }
        AvailabilityState currAvailabiltyState = cam.getCurrentAvailability();
        if (!cam.enable || currAvailabiltyState == AvailabilityState.INACTIVE_CLOUD_CAMERA) {
            cam.setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            cam.enable();
        }

        final String cameraConnectionKey = cam.connectionKey();
        Set<String> channels;
        if (!streamingCameraChannels.containsKey(cameraConnectionKey)) {
            channels = new HashSet<>();
            streamingCameraChannels.put(cameraConnectionKey, channels);
        } else {
            channels = streamingCameraChannels.get(cameraConnectionKey);
        }

        if (!channels.contains(cid.getId())) {
            appendDebugMessageToLog("willBeStartStreamCameraChannel " + cid.hashCode() + " " + cid.toString());
        }
        channels.add(cid.getId());
    }

    /**
     * Removes the channel from its camera's set. If the camera is enabled, a check on a background
     * thread runs after 8000 ms. Example: channel A stops at 0 s and starts again at 3 s; at 8 s
     * the set still holds A, so the camera stays on.
     */
    public synchronized void didStopStreamCameraChannel(final ChannelId cid) {
        CloudCamera cam = getCameraConnectionByChannelId(cid);
        if (cam == null) {
            return;
        }

        final String itemId = cid.getId();
        final  String connectionKey = cam.connectionKey();
        if (!streamingCameraChannels.containsKey(connectionKey)) {
            appendDebugMessageToLog("didStopStreamCameraChannel not contain camera " + cid.hashCode() + " " + cid.toString());
            return;
        }

        Set<String> channels = streamingCameraChannels.get(connectionKey);
        if (channels != null && channels.remove(itemId)) {
            appendDebugMessageToLog("didStopStreamCameraChannel remove channel id " + cid.hashCode() + " " + cid.toString());
        }

        if (cam.enable) {
            appendDebugMessageToLog("didStopStreamCameraChannel starting timeout " + cid.hashCode() + " " + cid.toString());
            MainActivity.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                  // Runs under the Cloud monitor, the same lock as the synchronized start and stop
                  // methods, so the set cannot change during the check.
                  synchronized (Cloud.this) {

                    Map<String, Set<String>> channelIds = streamingCameraChannels;
                    appendDebugMessageToLog("didStopStreamCameraChannel run timeout " + cid.hashCode() + " " + cid.toString());

                    // The entry is gone when forgetCloudCamera removed it, or when an earlier
                    // delayed check already disabled this camera.
                    if (!channelIds.containsKey(connectionKey)) {
                        // being removed
                        appendDebugMessageToLog("didStopStreamCameraChannel timeout not contain camera " + cid.hashCode() + " " + cid.toString());
                        return;
                    }
                    Set<String> channels = channelIds.get(connectionKey);
                    if (channels != null) {
                        appendDebugMessageToLog("didStopStreamCameraChannel timeout channels " + channels.size() + " " + cid.hashCode() + " " + cid.toString());
                    }
                    // Disables the camera only if no channel was restarted during the delay, and
                    // then drops both the waiting guid and the empty set.
                    if (channels != null && channels.isEmpty()) {
                        CloudCamera cam = getCameraConnectionByChannelId(cid);
                        if (cam == null) {
                            return;
                        }
                        appendDebugMessageToLog("didStopStreamCameraChannel timeout disabling channel " + cid.hashCode() + " " + cid.toString());
                        cam.disable();
                        if (waitingStreamingCamera != null) {
                            waitingStreamingCamera.remove(cam.id);
                        }
                        channelIds.remove(connectionKey);
                    }
                  }
                }
            }, 8000);
        }
    }

    /**
     * The guards run in order and each returns early. With no session yet, a renewal starts and
     * health is polled again when it completes online. Polling is skipped while the first
     * connection has no nodes, while any node is in a weblogin, and while a health round is
     * already running.
     */
    public void updateHealths() {
        if (isDisabledConnection())
            return;

        if (session_id.length() == 0 && isReadyForRenewSession()) {
            appendDebugMessageToLog("renew session and update healths");
            // Calls itself again only if the renewal left the cloud online, so a failed renewal
            // does not loop.
            renewSessionInternal(new JsonResponseHandler() {
                @Override
                public void reset(Response response) {
                    appendDebugMessageToLog("update healths after renew session complete, isOnline: " + isOnline());
                    if (isOnline()) {
                        updateHealths();
                    }
                }
            });
            return;
        }
        else if(homeNodeSessions.length() == 0 && isActiveConnectingNow()) {
            appendDebugMessageToLog("ignore updating healths for not complete connect to cloud");
            return;
        }
        else if (isAnySessionStartingWeblogin()) {
            appendDebugMessageToLog("renew session is processing, ignore update healths");
            return;
        }
        else if (healthCloudHomeRequests != null && healthCloudHomeRequests.isExecuting() == true) {
            appendDebugMessageToLog("attempt already requests cloud healths");
            return;
        }
        else {
            appendDebugMessageToLog("update cloud healths");
            // An idle group from the last round is run again as it is, with the same per-node
            // requests.
            if (healthCloudHomeRequests != null && healthCloudHomeRequests.isExecuting() == false) {
                appendDebugMessageToLog("update cloud healths execute old");
                healthCloudHomeRequests.execute();
                return;
            }

            RequestGroup group = MainActivity.connection.makeRequestGroup("updateCloudHealths");
            // The group gets a 2000 ms start delay and a 30000 ms post delay.
            group.setStartDelay(2000);
            group.setPostDelay(30 * 1000);
            group.addHandler(new BaseResponseHandler(){
                @Override
                public void running(Request request) {
                    appendDebugMessageToLog("update cloud healths running");
                    // When the group starts, the cloud reports that it is waiting for devices.
                    setAvailabilty(AvailabilityState.WAIT_CLOUD_DEVICES);
                    SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Requested);
                    SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Running);
                }

                @Override
                public void complete(Response response) {
                    appendDebugMessageToLog("update cloud healths complete");

                    Cloud cloud = Cloud.this;
                    // AVAILABLE is set only when the round ends online with no recorded error; the
                    // Finish enumeration event is sent either way.
                    if (cloud.isOnline() && cloud.last_error == null)
                    {
                        cloud.setAvailabilty(AvailabilityState.AVAILABLE);
                        SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(cloud), Subscribe.Tags.Complete);
                    }

                    SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Finish);
                }
            });

            Iterator<String> keys = homeNodeSessions.keys();
            boolean loaded = false;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject home = homeNodeSessions.optJSONObject(key);
                if (home != null) {
                    Server server = homeNodeConnections.get(key);
                    // Nodes without a connection, or whose connection is offline, are left out of
                    // this round.
                    if (server == null || !server.isOnline()) {
                        continue;
                    }

                    HttpsRequest req = server.makeRequest();
                    req.ignoreOfflineServer(true);
                    req.renewExpiredSesion(false);
                    updateHealthForNode(req, key);
                    // The request name includes the node's account, so groups can tell the
                    // per-node requests apart.
                    group.addRequest("UpdateHealthFor:" + home.optString("account"), req);
                    loaded = true;
                }
            }

            // With no online node, the group is dropped rather than kept, so the next call builds
            // a new one.
            if (loaded) {
                appendDebugMessageToLog("update cloud healths execute");
                healthCloudHomeRequests = group;
                if (!group.isExecuting()) {
                    group.execute();
                }
            }
            else {
                healthCloudHomeRequests = null;
                appendDebugMessageToLog("update cloud healths not execute");
            }
        }
    }

    /**
     * Creating UpdateCloudHealth resets the node's updatingHealth flag. The request is marked for
     * manual execution, so the caller or the group that holds it starts it.
     */
    public void updateHealthForNode(Request req, String node) {
        req.addHandler(new UpdateCloudHealth(node));
        req.setManualExecuting();
        req.get("/health");
    }

    /**
     * Called after every node health reply. It targets only the primary node, keyed as
     * "primaryHome|primaryAccount"; for example primaryHome "h1" and primaryAccount "a1" give key
     * "h1|a1". It does nothing when that node is missing or offline.
     */
    public void requestBalanceRefresh() {
        appendDebugMessageToLog("requestBalanceRefresh");

        final Server homeServer = homeNodeConnections.get(primaryHome + "|" + primaryAccount);

        if (homeServer == null) {
            Timber.d(TAG, "Could not request balance: no home node");
            return;
        }

        if (!homeServer.isOnline()) {
            Timber.d(TAG, "Could not request balance: home node is offline");
            return;
        }

        final HttpsRequest request = homeServer.makeRequest();
        request.addHandler(new UpdateBalanceHandler());
        request.get("/balance");
    }

    /**
     * False for a null or empty currency code.
     */
    public boolean userHasDefinedCurrency() {
        return currency != null && !currency.isEmpty();
    }

    public String getUserCurrency() {
        return currency;
    }

    public float getUserBalance() {
        return balance;
    }

    public float getUserMaxNegativeBalance() {
        return negativeBalance;
    }

    @Override
    public void updateHealth(Request req) {
        updateHealthForNode(req, req.server.nodeKey);
    }

    /**
     * Forgets the camera when one is given, then always starts a health refresh.
     */
    public void deleteCloudCameraInformation(CloudCamera cam) {
        if (cam != null) {
            forgetCloudCamera(cam);
        }
        updateHealths();
    }

    /**
     * Only shared cameras owned by the given user are forgotten; the user's own cameras stay.
     */
    public void forgetCloudCamerasFromUser(String user) {
        HashMap<String, CloudCamera> cams = copyOfCameras();
        Iterator<Map.Entry<String, CloudCamera>> iter = cams.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, CloudCamera> entry = iter.next();
            CloudCamera cam = entry.getValue();
            if (cam != null && cam.isShared && cam.user.equals(user)) {
                forgetCloudCamera(cam);
            }
        }
        updateHealths();
    }

    /**
     * Announces deletion, shuts down and removes the camera's channels, clears its streaming
     * bookkeeping and disables it. The camera entry stays in the cameras map.
     */
    private void forgetCloudCamera(CloudCamera cam) {
        SubscriptionWindow.getCloudSubscription().send(cam, Subscribe.Tags.Delete);
        Server.Channels channels = MainActivity.settings.getServerChannels(cam.id);
        SubscriptionWindow.getChannelSubscription().send(new CloudShutdownEvent(channels), Subscribe.Tags.Delete);
        MainActivity.settings.removeServerChannels(cam);
        if (waitingStreamingCamera != null) {
            waitingStreamingCamera.remove(cam.id);
        }
        if (streamingCameraChannels != null) {
            streamingCameraChannels.remove(cam.connectionKey());
        }
        cam.disable();
    }

    /**
     * The request joins the current region search group when one exists, so the renewal waits for
     * it; it is executed straight away in either case.
     */
    public void createFindCloudHomeRequestForAccount(String account) {
        Request find_shared_home = findCloudHome(account, new FindSharedHome());
        find_shared_home.renewExpiredSesion(false);
        if (findCloudRegionRequests != null) {
            appendDebugMessageToLog("find-shared-cloud-home for " + account);
            findCloudRegionRequests.addRequest("find-shared-cloud-home", find_shared_home);
        }
        find_shared_home.execute();
    }

    /**
     * JSONObject.quote escapes the user name for the JSON body; for example a"b becomes "a\"b".
     * The request is marked for manual execution, so the caller must execute it or place it in a
     * group.
     */
    private  Request findCloudHome(String userName, ResponseHandler handler) {
        Request req = makeRequest();
        req.ignoreOfflineServer(false);
        req.renewExpiredSesion(false);
        req.addHandler(handler);
        req.json_encode_parameters = true;
        req.setManualExecuting();
        req.setQueueName("cloud");
        req.post("/home-find", "{\"user\" : " + JSONObject.quote(userName) + "}");
        return req;
    }

    private void webloginToCloud(Request req, ResponseHandler handler, String parameters)
    {
        req.ignoreOfflineServer(false);
        req.addHandler(handler);
        req.setQueueName("cloud");
        req.setManualExecuting();
        req.post("/weblogin", parameters);
    }

    /**
     * Builds form-style parameters shared by every weblogin. A null guest or OAuth key becomes an
     * empty value. Example with OAuth key K and account acc:
     * recaptcha=&client=...&guest_key=&oauth_key=K&login=acc.
     */
    private StringBuilder getCommonWebloginParams(String account)
    {
        StringBuilder params = new StringBuilder();
        final String oauth = oauthKey == null ? "" : oauthKey;
        final String guest = guestKey == null ? "" : guestKey;
        return params
                .append("recaptcha=")
                .append("&")
                .append("client=Mobile Trassir Client for Android")
                .append("&")
                .append("guest_key=").append(guest)
                .append("&")
                .append("oauth_key=").append(oauth)
                .append("&")
                .append("login=")
                .append(account);
    }

    private void webloginToPrimaryNode(Request req, ResponseHandler handler, String account)
    {
        StringBuilder builder = getCommonWebloginParams(account);

        // A null account leaves an empty segment in place of account_name, which gives two
        // ampersands in a row.
        final String nn = account == null ? "" : "account_name=" + account;
        final String password = this.password == null ? "" : this.password;
        final String user = this.user;

        // The primary-node weblogin adds the app version, the locale, the stored password and the
        // username to the common fields.
        builder
                .append("&")
                .append(nn)
                .append("&")
                .append("version=" + StringUtils.getVersionNameAsInt())
                .append("&")
                .append("locale=")
                .append(context.getString(R.string.country_code))
                .append("&")
                .append("password=")
                .append(password)
                .append("&")
                .append("username=")
                .append(user);

        final String params = builder.toString();
        webloginToCloud(req, handler, params);
    }

    /**
     * For nodes of other accounts only an empty password is added; the guest and OAuth keys come
     * from the common fields.
     */
    private void webloginToCloudNode(Request req, ResponseHandler handler, String account)
    {
        StringBuilder params = getCommonWebloginParams(account);
        params
                .append("&")
                .append("password=");

        webloginToCloud(req, handler, params.toString());
    }

    public void searchDevice(ResponseHandler handler, String body) {
        Request req = makeRequest();
        req.ignoreOfflineServer(false);
        req.renewExpiredSesion(false);
        req.addHandler(handler);
        req.get("/device-search", body);
    }

    public void addDeviceToCloud(ResponseHandler handler, String guid, String body) {
        Request req = makeRequest();
        req.ignoreOfflineServer(false);
        req.renewExpiredSesion(false);
        req.addHandler(handler);
        req.json_encode_parameters = true;
        // The guid is put straight after the question mark as the query string.
        req.post("/device-add?" + guid, body);
    }

    /**
     * Built from super.makeRequest so the primaryHome and redirect routing does not apply, and
     * then pointed at a fixed server, or at the cloud address that the settings give.
     */
    public void cloudOauthConnection(ResponseHandler handler, String body) {
        HttpsRequest req = super.makeRequest();
        req.renewExpiredSesion(false);
        // A fixed host is used when the address is still the default host; otherwise the host from
        // settings is used.
        req.setServerAddress("https://" + (address.contentEquals(context.getString(R.string.default_cloud_host)) ? "ru.cloud-vendor.example" : address));
        req.ignoreOfflineServer(false);
        req.renewExpiredSesion(false);
        req.addHandler(handler);
        Log.e(TAG, "cloudOauthConnection: " + this.address);
        req.json_encode_parameters = true;
        req.post("/oauth", body);
    }

    /**
     * Once all devices are updated, the connection no longer counts as in progress, even if the
     * base class still reports connecting.
     */
    @Override
    public boolean isActiveConnectingNow()
    {
        return super.isActiveConnectingNow() && !areUpdatedDevices;
    }

    /**
     * Does nothing for a disabled or inactive connection, or while a connection is in progress.
     * The attempt counter and the log reset apply only when the base class says a renewal may
     * start.
     */
    @Override
    public void renewSession(final JsonResponseHandler handler) {
        subscribeToEvents();

        if (isDisabledConnection() || isInactiveConnection() || isActiveConnectingNow())
        {
            appendDebugMessageToLog("renew session " + handler + " skip");
            return;
        }

        appendDebugMessageToLog("renew session " + handler);
        if (isReadyForRenewSession()) {
            lastConnectionLog = null;
            attemptConnectionCount++;
        }

        renewSessionInternal(handler);
    }

    /**
     * Either starts a new renewal or joins the one already running. The first caller creates
     * renew_session_requests and sends /home-find. A later caller adds its handler to that group
     * and, once home search is done, starts a weblogin on every known node.
     */
    public void renewSessionInternal(final JsonResponseHandler handler)
    {
        boolean newSessionRequested = false;

        // NONE means the user has no sign-in method, so nothing is sent and the handler is never
        // called.
        if (authenticationMethod == AuthenticationMethod.NONE) {
            return;
        } else {
            // With no OAuth key, the UNKNOWN method and the GOOGLE method with silent login both
            // go to Google first. A successful /oauth reply calls this method again with a key in
            // place, so the password path is not reached this time.
            if (oauthIsEmpty()                                                              // ключ пуст
                    && (authenticationMethod == AuthenticationMethod.UNKNOWN                // пустой аккаунт ИЛИ
                    || (authenticationMethod == AuthenticationMethod.GOOGLE && isSilentLogin()))   // гугл-аккаунт и включен режим "молчаливого входа" )
            )
            {
                performSilentGoogleSignIn();
                return;
            }
        }

        // Only the caller that finds no group creates one, so concurrent callers share a single
        // renewal group.
        renew_session_guard.lock();
        if (renew_session_requests == null) {
            areUpdatedDevices = false;

            setAvailabilty(AvailabilityState.CONNECTING);
            redirect = null;
            primaryRegion = null;
            newSessionRequested = true;
            getEventSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Running);
            renew_session_requests = connection.makeRequestGroup("Cloud renew session");
        }
        RequestGroup currentRenewSessionRequests = renew_session_requests;
        renew_session_guard.unlock();

        if (newSessionRequested) {
            // запускаем процесс соединения с нашим обожаемым дополнительным добавочком
            appendDebugMessageToLog("renew session internal for " + handler);
            RequestGroup cloudFindRegions = findCloudRegionRequests;
            boolean cloudFindHomeFirstRequest = false;

            // A region search group kept from earlier is reused and no new /home-find is added to
            // it.
            if (cloudFindRegions == null) {
                cloudFindHomeFirstRequest = true;
                cloudFindRegions = MainActivity.connection.makeRequestGroup("FindCloudRegion");

                renew_session_guard.lock(); // пробуем найти регионы
                findCloudRegionRequests = cloudFindRegions;
                renew_session_guard.unlock();

                currentRenewSessionRequests.addGroup("FindRegions", cloudFindRegions);
            }

            RequestGroup fullRenewSessionInternal = currentRenewSessionRequests; // основной запрос на рековери
            // Added before the caller's handler. It clears the group fields when the group ends
            // and schedules retries after a failure.
            fullRenewSessionInternal.addHandler(new AntispamRenewSession());
            homeFindNow = true;

            if (cloudFindHomeFirstRequest) {
                Request cloudHomeRegionFind = findCloudHome(user, new FindCloudHome());
                cloudHomeRegionFind.renewExpiredSesion(false);
                // FindRegionNodes runs the redirect group once this first search completes.
                cloudHomeRegionFind.addHandler(new FindRegionNodes());

                cloudFindRegions.putRequest("find-cloud-home-region", cloudHomeRegionFind);
                appendDebugMessageToLog("find-cloud-home-regions");
            } else {
                appendDebugMessageToLog("find-cloud-home-first");
            }
            fullRenewSessionInternal.addHandler(handler);
            fullRenewSessionInternal.execute();
        }
        else {
            RequestGroup renewSessionRequests = currentRenewSessionRequests;
            appendDebugMessageToLog("renew session internal add handler " + handler);
            renewSessionRequests.addHandler(handler);
            boolean activeConnectingNow = isActiveConnectingNow();
            appendDebugMessageToLog("renew session " + (renew_session == null ? " is null" : " not null") + " homeFindNow " + homeFindNow + " isActiveConnectingNow " + activeConnectingNow + " homeSessionLength " + this.homeNodeSessions.length());
            // Weblogins start only when no primary-node weblogin is in flight, the home search has
            // finished and devices are not yet updated. Otherwise this call only adds its handler
            // to the running group.
            if (renew_session == null && homeFindNow == false && areUpdatedDevices == false)
            { // делает сессии на всех нодах
                JSONObject homeSessions = homeNodeSessions;
                if (homeSessions.length() > 0) {
                    Iterator<String> keys = homeSessions.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject home = homeSessions.optJSONObject(key);
                        if (home != null) {
                            boolean primaryHomeSession = isPrimaryHomeNode(home);
                            Server server = homeNodeConnections.get(key);
                            if (server == null)
                                continue;
                            HttpsRequest webloginRequest = server.makeRequest();
                            webloginRequest.ignoreOfflineServer(true);
                            webloginRequest.renewExpiredSesion(false);
                            // An empty session id makes the node issue a new session.
                            webloginRequest.setServerSessionId("");
                            webloginToPrimaryNode(webloginRequest, new WebloginToCloud(key), home.optString("account"));
                            webloginRequest.addHandler(handler);
                            appendDebugMessageToLog("weblogin-to-cloud: " + key);
                            // The primary node's weblogin is kept as renew_session, which blocks a
                            // second round of weblogins until AntispamRenewSession clears it.
                            if (primaryHomeSession) {
                                renew_session_guard.lock();
                                renew_session = webloginRequest;
                                renew_session_guard.unlock();
                            }
                            // While the cloud is disabled the requests are built but never added
                            // or run.
                            if (enable) {
                                renewSessionRequests.addRequest("weblogin-to-cloud: " + key, webloginRequest);
                                webloginRequest.execute();
                            }
                        } else {
                            appendDebugMessageToLog("renew session internal uuuups home is null WTF?");
                        }
                    }
                } else {
                    appendDebugMessageToLog("renew session internal uuuups homeSessions length 0 " + handler);
                }
            }
            else {
                appendDebugMessageToLog("renew session internal uuuups " + handler);
            }
        }
    }

    /**
     * Returns null for an empty key, an unknown node or an empty sid, and never an empty string.
     */
    public String getNodeSid(String nodeKey)
    {
        if (!TextUtils.isEmpty(nodeKey))
        {
            JSONObject home = homeNodeSessions.optJSONObject(nodeKey);
            if (home != null)
            {
                String sid = home.optString("sid");
                if (!sid.isEmpty())
                {
                    return sid;
                }
            }
        }
        return null;
    }

    /**
     * Marking startingWeblogin first makes updateHealths skip polling while this node logs in
     * again. If the node belongs to the current user, the whole cloud session is torn down and
     * restarted. For another account's node, a node-level weblogin is prepared on that node's
     * connection.
     */
    public void renewSessionForNode(String node) {
        Server server = homeNodeConnections.get(node);
        if (server == null)
            return;
        JSONObject home = homeNodeSessions.optJSONObject(node);
        if (home == null)
            return;

        try {
            home.put("startingWeblogin", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setAvailabilty(AvailabilityState.WAIT_RECONNECTING_TIMEOUT);
        SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(this), Subscribe.Tags.Failed);

        HttpsRequest webloginRequest = server.makeRequest();
        webloginRequest.ignoreOfflineServer(true);
        webloginRequest.renewExpiredSesion(false);
        webloginRequest.setServerSessionId("");
        appendDebugMessageToLog("weblogin-to-cloud(renew session): " + node);

        final String account = home.optString("account");
        if (account.contentEquals(this.user)) {
            // если это никто иной, как мы сами, то просто пероплогинимся
            logout();
            // запустим процесс возобновления находки
            renewSessionInternal(new EnableAndConnect());
        }
        else {
            // иначе продолжаем
            webloginToCloudNode(webloginRequest, new WebloginToCloud(node), account);
        }
        webloginRequest.execute();
    }

    public boolean isHealthUpdating() {
        return healthCloudHomeRequests != null && healthCloudHomeRequests.isExecuting();
    }

    /**
     * Handles /user-tariffs. Success runs onSuccessCallback after the tariffs are stored. A parse
     * error or a failed request runs onErrorCallback. An empty body returns without calling
     * either.
     */
    private class UpdateCloudTariffs extends JsonResponseHandler {
        String requestDesc = "";
        Runnable onSuccessCallback = null;
        Runnable onErrorCallback = null;

        UpdateCloudTariffs(Runnable onSuccessCallback, Runnable onErrorCallback) {
            this.onSuccessCallback = onSuccessCallback;
            this.onErrorCallback = onErrorCallback;
        }

        @Override
        public void running(Request req) {
            requestDesc = req.getDescription();
            appendDebugMessageToLog(req.getDescription() + " update-cloud-tariffs-running");
        }

        @Override
        public void process(Response response) {
            appendDebugMessageToLog("update-cloud-tariffs-processing");
            try {
                if (response.received_string == null) {
                    return;
                }
                Log.i("request", response.received_string);
                appendInfoMessageToLog(response.received_string);

                JSONObject result = new JSONObject(response.received_string);
                CloudTariffs.consumeTariffsJson(result);

                if (onSuccessCallback != null) {
                    onSuccessCallback.run();
                }
            } catch (JSONException e) {
                if (onErrorCallback != null) {
                    onErrorCallback.run();
                }

                e.printStackTrace();
            }
        }

        @Override
        public void failed(Response response) {
            if (onErrorCallback != null) {
                onErrorCallback.run();
            }
            appendDebugMessageToLog("update-cloud-tariffs-failed " + response.error_result.toString());
        }

        @Override
        public void reset(Response response) {
            appendDebugMessageToLog("update-cloud-tariffs-reset\n" + requestDesc);
        }
    }

    /**
     * Returns false unconditionally.
     */
    public boolean isGoogleSignInAvailable() {
        return false;
    }

    /**
     * Passes the /currencies reply to CloudCurrencies; a parse error is only printed.
     */
    private class UpdateCloudCurrencies extends JsonResponseHandler {

        @Override
        public void process(Response response) {
            try {
                CloudCurrencies.consumeCurrenciesJson(new JSONObject(response.received_string));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles one node's /health request. The constructor, complete and failed keep the node's
     * updatingHealth flag correct. Only reset, once every node is done, removes placeholders and
     * marks devices updated.
     */
    private class UpdateCloudHealth extends JsonResponseHandler {
        private String node = "";

        /**
         * Resets the flag when the request is built, so the round counts this node as not yet
         * finished.
         */
        public UpdateCloudHealth(String node_key) {
            this.node = node_key;
            JSONObject home = homeNodeSessions.optJSONObject(this.node);
            if (home != null) {
                try {
                    home.put("updatingHealth", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void process(Response response) {
			// An empty body returns before the try block, so the balance refresh in finally does
			// not run in that case.
			if (response.received_string == null)
				return;

            long bp = System.currentTimeMillis();


            try {
                JSONObject result = new JSONObject(response.received_string);

                // A missing success field counts as success. On failure, error_code is read with
                // getString, which throws if the field is absent; the catch below handles that.
                int success = result.optInt("success", 1);
                if (success != 1) {
                    appendDebugMessageToLog(result.getString("error_code"));
                    return;
                }

                JSONArray devices = result.optJSONArray("devices");

                JSONObject home = homeNodeSessions.optJSONObject(node);
                if (home == null) {
                    return;
                }

                // Passes true for the last argument, unlike the available-resources reply, which
                // passes false.
                CloudResponseParser.parseCloudDevicesList(home, devices, node,true);

            } catch (JSONException e) {
                Timber.e(e);
                response.error_result = e;
            } finally {
                // Runs after every parsed reply, including the early returns inside the try.
                requestBalanceRefresh();
                appendDebugMessageToLog("process finish at " + (System.currentTimeMillis() - bp) + " ms");
            }
        }

        /**
         * Marks the node finished, then asks the same node for its available resources and its
         * trails.
         */
        @Override
        public void complete(Response response) {
            JSONObject home = homeNodeSessions.optJSONObject(node);
            if (home != null) {
                try {
                    home.put("updatingHealth", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Complete);
            getAvailableResoursesForNode(node);
            getCloudServerTrailsForNode(node);

            appendDebugMessageToLog("update cloud health complete " + (areUpdatedDevices ? " for all" : " not for all") );
        }

        /**
         * Once every node has finished, a node with no sid leads to a new node login. For the
         * user's own node only that node is checked. Otherwise every node of other accounts is
         * scanned. After that, placeholders are removed and devices are marked updated. Example:
         * with 3 nodes of which 2 are finished, nothing here runs and areUpdatedDevices ends
         * false.
         */
        @Override
        public void reset(Response response) {
            boolean allSessionHealthUpdate = Cloud.this.isAllSessionsUpdatingHealth();
            if (allSessionHealthUpdate) {
                JSONObject primaryNode = homeNodeSessions.optJSONObject(node);
                if (primaryNode != null && user.contentEquals(primaryNode.optString("account", ""))) {
                    String sid = primaryNode.optString("sid");
                    if (sid == null || sid.length() == 0) {
                        // контролим сессию
                        if (Cloud.this.healthCloudHomeRequests != null) {
                            Cloud.this.healthCloudHomeRequests.cancel();
                            Cloud.this.healthCloudHomeRequests = null;
                        }
                        Cloud.this.renewSessionForNode(node);
                    }
                }
                else {
                    // пройдемся по всем нодам, вдруг нет сессии?
                    Iterator<String> keys = Cloud.this.homeNodeSessions.keys();
                    while (keys.hasNext()) {
                        String ckey = keys.next();
                        JSONObject home = Cloud.this.homeNodeSessions.optJSONObject(ckey);
                        if (home == null)
                            continue;
                        if (!user.contentEquals(home.optString("account", ""))) {
                            String sid = home.optString("sid");
                            if (sid == null || sid.length() == 0) {
                                if (Cloud.this.healthCloudHomeRequests != null) {
                                    Cloud.this.healthCloudHomeRequests.cancel();
                                    Cloud.this.healthCloudHomeRequests = null;
                                }
                                Cloud.this.renewSessionForNode(ckey);
                            }
                        }
                    }
                }

                removeCameraPlaceholders();

                Cloud.this.areUpdatedDevices = true;
                SessionAvailableEvent e = new SessionAvailableEvent(Cloud.this);
                SubscriptionWindow.getCloudSubscription().send(e, Subscribe.Tags.Finish);
                cloudEvents.onNext(e);
            }

            // Set on every reset, so a round that ends with any node still unfinished clears the
            // flag that was set above.
            Cloud.this.areUpdatedDevices = allSessionHealthUpdate;
            SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Finish);
        }

        @Override
        public void failed(Response response) {
            // A failed node still counts as finished, so the round can complete without it.
            JSONObject home = homeNodeSessions.optJSONObject(node);
            if (home != null) {
                try {
                    home.put("updatingHealth", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @NonNull String error_msg = "";
            @NonNull String msg = "";
            if (response.error_result != null) {
                error_msg = response.error_result.toString();
                msg = response.error_result.getLocalizedMessage();
                if (msg == null)
                    msg = "";
                if (error_msg == null)
                    error_msg = "";
            }
            msg = convertErrorToHumanReadable(response.server, error_msg, msg);
            if (msg != null)
                appendErrorMessageToLog(msg);
            // A 401, or error text that marks an auth failure, clears the node's sid; once all
            // nodes are done, reset starts a new login for it. Other errors only send a Failed
            // event.
            if (response.status_code == 401 || error_msg.contains("FileNotFoundException") || error_msg.contains("No authentication challenges found")) {
                try {
                    home.put("sid", "");
                    homeNodeSessions.put(node, home);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Failed);
            }
        }
    }

    /**
     * Handles the /oauth reply. A successful reply stores the login and key, turns silent login
     * off, saves preferences and starts a renewal. For a new user the renewal waits 3000 ms on the
     * main thread; otherwise it starts at once.
     */
    private  class OauthLoginHandler extends JsonResponseHandler {

        @Override
        public void process(Response response) {
            final Gson gson = new Gson();
            try {
                final OauthResponse oauthResponse = gson.fromJson(response.received_string, OauthResponse.class);
                if (!oauthResponse.isSuccess()) {
                    failed(response);
                    return;
                }
                setOauthCredentials(oauthResponse.getLogin(), oauthResponse.getOauthKey().toString());
                setSilentLogin(false);
                saveToPreferences();

                if (oauthResponse.isNewUser()) {
                    MainActivity.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            renewSessionInternal(new EnableAndConnect());
                        }
                    }, 3000);
                }
                else {
                    renewSessionInternal(new EnableAndConnect());
                }
            }
            catch (JsonParseException ex) {
                Log.e(TAG, "process: " + ex.getMessage());
                failed(response);
            }
        }

        /**
         * Uses the exception text when there is one, otherwise the generic Google auth error, then
         * reports NOT_AVAILABLE before the base handler runs.
         */
        @Override
        public void failed(Response response) {
            last_error = response.error_result != null
                    ? response.error_result.getLocalizedMessage()
                    : context.getString(R.string.google_auth_failed);
            setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
            super.failed(response);
        }
    }

    /**
     * Handles a service change. A reply with success 1 starts a health request through
     * makeRequest, which sends a ServiceEditEvent Finish when it resets. Any other reply, or a
     * parse error, is stored in response.error_result.
     */
    private  class ServiceEdit extends JsonResponseHandler {

        @Override
        public void process(Response response) {
            try {
                JSONObject tmp = new JSONObject(response.received_string);
                int success = tmp.getInt("success");
                if (success == 1)
                {
                    // успешное изменение услуги - запуск обновления услуг на камере
                    Request req = makeRequest();
                    updateHealth(req);
                    req.addHandler(new BaseResponseHandler() {
                        @Override
                        public void reset(Response response) {
                            SubscriptionWindow.getCloudSubscription().send(new ServiceEditEvent(), Subscribe.Tags.Finish);
                        }
                    });
                    req.execute();
                }
                else
                {
                    throw new Exception("success != 1");
                }
            }
            catch(Exception e)
            {
                response.error_result = e;
            }
        }

        @Override
        public void failed(Response response) {
            SubscriptionWindow.getCloudSubscription().send(new ServiceEditEvent(), Subscribe.Tags.Failed);
        }
    }

    /**
     * Handles the weblogin of one node. waitWebloginToSharedNodes holds the value returned by
     * CloudResponseParser.parseWebloginToCloud. While it is true, complete does not report the
     * cloud available and reset polls only this node's health.
     */
    private class WebloginToCloud extends JsonResponseHandler {
        private String node = "";
        private boolean waitWebloginToSharedNodes = false;

        public WebloginToCloud(String node) {
            this.node = node;
        }

        @Override
        public void running(Request request) {
            super.running(request);
            appendDebugMessageToLog("weblogin-to: " + node);
            AvailabilityState availabilty = getCurrentAvailability();
            // Sends the Running event only on the first switch to REQUESTING_LOGIN, so several
            // node logins produce one event.
            if(availabilty != AvailabilityState.REQUESTING_LOGIN) {
                setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(request.response.server), Subscribe.Tags.Running);
            }
        }

        @Override
        public void process(Response response) {
            super.process(response);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(response.server), Subscribe.Tags.Processed);
            try {
                if (response.received_string == null)
                    return;
                Log.i("request", response.received_string);
                appendInfoMessageToLog(response.received_string);

                JSONObject result = new JSONObject(response.received_string);
                if (response.received_string != null) {
                    waitWebloginToSharedNodes = CloudResponseParser.parseWebloginToCloud(response, result, node);

                    // Timezones are fetched after each successful weblogin reply.
                    getAvailableTimezonesFromCloud();
                }
                else {
                    response.error_result = new Exception(result.optString("error_code"));
                }

            } catch (Exception e) {
                Timber.e(e);
                response.error_result = e;
            }
        }

        @Override
        public void complete(Response response)
        {
            response.server.last_error = null;
            final String item = response.server.session_id + " complete " + (isAllSessionsCompleteWeblogin() ? "isAllSessionsCompleteWeblogin" : "NOT AllSessionsCompleteWeblogin");
            appendDebugMessageToLog(item);

            // AVAILABLE requires every node to have finished its weblogin, which
            // WebloginToCloud.reset marks.
            if (!waitWebloginToSharedNodes && isAllSessionsCompleteWeblogin()) {
                Cloud.this.setAvailabilty(AvailabilityState.AVAILABLE);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Complete);
            }
        }

        @Override
        public void failed(Response response)
        {
            if (response.server == null)
                return;
            if (response.error_result == null)
                response.server.last_error = "failed to conect to " + response.server.address;
            else
                response.server.last_error = response.error_result.getMessage();

            String message = convertErrorToHumanReadable(response.server, response.server.last_error, response.server.last_error);
            appendErrorMessageToLog(message);

            // The exact text "bad username or password", compared ignoring case, marks the whole
            // cloud INACTIVE_CLOUD with a readable error; every other failure gives NOT_AVAILABLE.
            if (response.server.last_error != null && response.server.last_error.compareToIgnoreCase("bad username or password") == 0) {
                response.server.last_error = "invalid username or password";
                last_error = convertErrorToHumanReadable(Cloud.this, response.server.last_error, response.server.last_error);
                setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
            } else {
                setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            }

            response.server.last_error = convertErrorToHumanReadable(response.server, response.server.last_error, response.server.last_error);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(response.server), Subscribe.Tags.Failed);

            if (response.server != null) {
                if (response.server.last_error != null) {
                    appendDebugMessageToLog(response.server.last_error);
                }
            }
        }

        @Override
        public void reset(Response response) {
            try {
                // The flags are updated on every reset, success or not, so
                // isAllSessionsCompleteWeblogin can become true.
                JSONObject home = homeNodeSessions.optJSONObject(this.node);
                if (home != null) {
                    home.put("startingWeblogin", false);
                    home.put("finishWeblogin", true);
                    homeNodeSessions.put(this.node, home);
                }

                // When the last node finishes, the health of all nodes is polled together. Until
                // then each node's health is fetched on its own, straight away.
                if (!waitWebloginToSharedNodes && isAllSessionsCompleteWeblogin()) {
                    Cloud.this.updateHealths();
                }
                else
                {
                    Server server = homeNodeConnections.get(this.node);
                    if (server == null)
                        return;
                    if (!server.isOnline())
                        return;
                    Request req = server.makeRequest();
                    req.ignoreOfflineServer(true);
                    req.renewExpiredSesion(false);
                    updateHealthForNode(req, node);
                    req.execute();
                }
            } catch (Exception ignored) {}

            final String item = response.server.session_id + " reset " + (isAllSessionsCompleteWeblogin() ? "isAllSessionsCompleteWeblogin" : "NOT AllSessionsCompleteWeblogin");
            appendDebugMessageToLog(item);
        }
    }

    /**
     * Handles a /home-find reply. Each home entry with a node, or with no region, is registered as
     * a local node and gets a session record and a Server connection. The first entry without a
     * node but with a region becomes a redirect: a new search is queued against that region and
     * the loop stops.
     */
    private class FindCloudHome extends JsonResponseHandler {
        String requestDesc = "";

        @Override
        public void running(Request req) {
            requestDesc = req.getDescription();
            appendDebugMessageToLog(req.getDescription() + " find-cloud-home-running ");
        }

        @Override
        public void process(Response response) {
            try {
                if (response.received_string == null)
                    return;
                Log.i("request", response.received_string);
                appendInfoMessageToLog(response.received_string);
                JSONObject result = new JSONObject(response.received_string);
                String error = result.optString("error");
                // A non-empty error field ends the search. The bad-credentials text gives
                // INACTIVE_CLOUD, and any other error gives NOT_AVAILABLE.
                if (error.length() > 0) {
                    response.server.last_error = last_error = convertErrorToHumanReadable(response.server, error, error);
                    appendErrorMessageToLog(last_error);
                    if (error.compareToIgnoreCase("bad username or password") == 0) {
                        setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
                    } else {
                        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                    }
                    SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
                    return;
                }
                String username = result.optString("user");
                // Takes the server's spelling of the user name when it differs only in case; for
                // example "User@X" stored and "user@x" returned gives "user@x".
                if (username.length() > 0 && user.compareToIgnoreCase(username) == 0) {
                    setUser(username);
                }
                JSONArray homes = result.optJSONArray("homes");
                if (homes != null) {
                    for (int i = 0; i < homes.length(); ++i) {
                        JSONObject home = homes.getJSONObject(i);
                        String node = home.optString("node");
                        String account = home.optString("account");
                        String region = home.optString("region");
                        // Example: node "n1" with region "r1" is local, as is node "" with region
                        // "" (key "|account"); node "" with region "r2" is a redirect.
                        if (node.length() != 0 || region.length() <= 0) {
                            String key = node + "|" + account;

                            boolean primaryHomeSession = isPrimaryHomeNode(home);

                            home.put("sid", "");
                            home.put("startingWeblogin", true);
                            home.put("is_mine", primaryHomeSession);
                            homeNodeSessions.put(key, home);
                            // создаем серверные ноды для нашего пользователя
                            Server server = new Server(MainActivity.connection);
                            server.address = node;
                            server.setSdkPort(443);
                            server.setUser(account);
                            // Nodes of the user's own homes log in with the cloud password.
                            server.password = Cloud.this.password;
                            server.enable = true;
                            homeNodeConnections.put(key, server);

                            // Only the first primary home sets the primary fields, because
                            // primaryRegion is non-null after that.
                            if (primaryHomeSession && primaryRegion == null) {
                                primaryRegion = home.optString("region", null);
                                primaryHome = node;
                                primaryAccount = account;
                            }
                        } else {
                            redirect = region;
                            appendDebugMessageToLog("/request cloud region redirect");

                            RequestGroup cloudFindHomeFirstRequest = regionCloudHomeRequests;
                            if (cloudFindHomeFirstRequest == null) {
                                cloudFindHomeFirstRequest = MainActivity.connection.makeRequestGroup("FindCloudHomes");
                                cloudFindHomeFirstRequest.addHandler(new WebloginAfterHomeFinded());

                                // The new group is stored and joins the renewal only while a
                                // renewal group exists.
                                if (renew_session_requests != null) {
                                    renew_session_guard.lock();
                                    regionCloudHomeRequests = cloudFindHomeFirstRequest;
                                    renew_session_requests.addGroup("FindRegionNodes", cloudFindHomeFirstRequest);
                                    renew_session_guard.unlock();
                                }
                            }
                            if (cloudFindHomeFirstRequest != null) {
                                Request request = findCloudHome(user, new FindCloudHome());
                                request.renewExpiredSesion(false);
                                // putRequest queues the search without running it. FindRegionNodes
                                // executes the group when the first search completes, and
                                // makeRequest then sends it to redirect if primaryHome is still
                                // null.
                                cloudFindHomeFirstRequest.putRequest("find-cloud-home-for-node", request);
                            }
                            break;
                        }
                    }
                    // When the primary region is known, no guest key is set and the connection is
                    // still in progress, weblogins start at once, without waiting for a redirect
                    // group.
                    if (primaryRegion != null && guestKey == null && isActiveConnectingNow()) {
                        setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
                        homeFindNow = false;
                        renewSessionInternal(new WebloginToAllHomes());
                    }
                }
                else {
                    // A reply with no homes array leads to another /home-find, but only while a
                    // renewal is running; it is tracked in the region group when one exists.
                    renew_session_guard.lock();
                    if (renew_session_requests != null) {
                        appendDebugMessageToLog("make request home find 2 ");
                        Request req = findCloudHome(user, new FindCloudHome());
                        req.renewExpiredSesion(false);
                        if (findCloudRegionRequests != null) {
                            appendDebugMessageToLog("find-cloud-home-redirect");
                            findCloudRegionRequests.addRequest("find-cloud-home-redirect", req);
                        }
                        req.execute();
                    }
                    renew_session_guard.unlock();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failed(Response response)
        {
            if (response.server == null)
                return;
            // On 404 the cloud address itself becomes the primary home and the renewal continues
            // with weblogins against it.
            if (response.status_code == 404) {
                primaryHome = address; // на облако возлагаем надежду
                homeFindNow = false;
                appendDebugMessageToLog("find-cloud-home-failed-404");
                renewSessionInternal(new Failed404());
            }
            else {
                appendDebugMessageToLog("find-cloud-home-failed " + response.error_result.toString());
            }
        }

        @Override
        public void reset(Response response) {
            // Clears the flag on every reset, so later renewals may start weblogins.
            homeFindNow = false;
            appendDebugMessageToLog("find-cloud-home-reset\n" + requestDesc);
        }
    }

    /**
     * Adds no behavior; passed as the renewal handler after a 404 home search.
     */
    private class Failed404 extends JsonResponseHandler {
    }

    /**
     * Adds no behavior; passed as the renewal handler once the home list is known and weblogins
     * should start.
     */
    private class WebloginToAllHomes extends JsonResponseHandler {
    }

    private class RequestRegionRedirect extends JsonResponseHandler {

    }

    /**
     * Handles the /home-find reply for another account that shares cameras. Each home is stored as
     * neither mine nor primary and gets a connection with an empty password. A node-level weblogin
     * runs on it only while the cloud is enabled and a renewal group exists; otherwise the request
     * is built but not executed.
     */
    private class FindSharedHome extends JsonResponseHandler {
        String requestDesc = "";

        @Override
        public void running(Request req) {
            requestDesc = req.getDescription();
            appendDebugMessageToLog(req.getDescription() + " find-shared-cloud-home-running ");
        }

        @Override
        public void process(Response response) {
            try {
                if (response.received_string == null)
                    return;
                Log.i("request", response.received_string);
                appendInfoMessageToLog(response.received_string);
                JSONObject result = new JSONObject(response.received_string);
                String error = result.optString("error");
                if (error.length() > 0) {
                    response.server.last_error = last_error = convertErrorToHumanReadable(response.server, error, error);
                    appendErrorMessageToLog(last_error);
                    if (error.compareToIgnoreCase("bad username or password") == 0) {
                        setAvailabilty(AvailabilityState.INACTIVE_CLOUD);
                    } else {
                        setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                    }
                    SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
                    return;
                }

                JSONArray homes = result.optJSONArray("homes");
                if (homes != null) {
                    for (int i = 0; i < homes.length(); ++i) {
                        JSONObject home = homes.getJSONObject(i);
                        String node = home.optString("node");
                        String account = home.optString("account");

                        String key = node + "|" + account;

                        home.put("sid", "");
                        home.put("startingWeblogin", true);
                        home.put("is_mine",  false);
                        home.put("is_primary", false);
                        homeNodeSessions.put(key, home);
                        // создаем серверные ноды для нашего пользователя
                        Server server = new Server(MainActivity.connection);
                        server.address = node;
                        server.setSdkPort(443);
                        server.setUser(account);
                        server.password = "";
                        server.enable = true;
                        homeNodeConnections.put(key, server);

                        HttpsRequest req = server.makeRequest();
                        req.ignoreOfflineServer(true);
                        req.renewExpiredSesion(false);
                        req.setServerSessionId("");
                        webloginToCloudNode(req, new WebloginToCloud(key), account);
                        appendDebugMessageToLog("weblogin-to-shared-node: " + key);

                        RequestGroup renew_session_requests_messed_up = renew_session_requests;
                        if (enable && renew_session_requests_messed_up != null) {
                            renew_session_requests_messed_up.addRequest("weblogin-to-shared-node: " + key, req);
                            req.execute();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failed(Response response) {
            if (response.server == null)
                return;
            appendDebugMessageToLog("find-shared-cloud-home-failed " + response.error_result.toString());
        }

        @Override
        public void reset(Response response) {
            appendDebugMessageToLog("find-shared-cloud-home-reset\n" + requestDesc);
        }
    }

    /**
     * Handler of the redirect search group. When every queued search is done and nodes were found,
     * it starts the weblogins if the connection is still in progress.
     */
    private class WebloginAfterHomeFinded extends JsonResponseHandler {
        @Override
        public void running(Request req) {
            appendDebugMessageToLog(req.getDescription() + " waiting find-cloud-home-and-login-running ");
        }

        @Override
        public void complete(Response response) {
            if (homeNodeSessions.length() == 0) {
                appendDebugMessageToLog("waiting find-cloud-home-and-login complete without nodes");
            }
            else
            if (Cloud.this.isActiveConnectingNow()) {
                // если мы тут, после получения списка работаем и подключение активно
                // приступаем к веблогинам (ядро облака)
                setAvailabilty(AvailabilityState.REQUESTING_LOGIN);
                renewSessionInternal(new WebloginToAllHomes());
            }
            else {
                appendDebugMessageToLog("waiting find-cloud-home-and-login complete and !isActiveConnectingNow " + convertAvailabilityToDevelopString());
            }
        }

        @Override
        public void reset(Response response) {

        }
    }

    /**
     * complete starts the redirect group, whose searches were only queued. reset reports a failure
     * if an error was recorded and the cloud is not already INACTIVE_CLOUD.
     */
    private class FindRegionNodes extends BaseResponseHandler {
        @Override
        public void complete(Response response) {
            // запускаем группу найти все домашние сервера!
            appendDebugMessageToLog("find-cloud-region-nodes complete");
            if (regionCloudHomeRequests != null)
                regionCloudHomeRequests.execute();
        }

        @Override
        public void reset(Response response) {
            appendDebugMessageToLog("find-cloud-region-nodes reset");
            homeFindNow = false;
            if (last_error != null && getCurrentAvailability() != AvailabilityState.INACTIVE_CLOUD) {
                appendErrorMessageToLog(Cloud.this.last_error);
                setAvailabilty(AvailabilityState.NOT_AVAILABLE);
                SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
            }
        }
    }

    /**
     * Watches the whole renewal group. It clears the group fields when the group ends, retries at
     * once after a failure and restarts the cloud 4 seconds after a success that did not leave it
     * online.
     */
    private class AntispamRenewSession extends BaseResponseHandler {
        boolean iamCatchFailed = false;
        boolean iamCancelled = false;

        @Override
        public void reset(Response response) {

            // A cancelled group, for example from logout, neither clears fields nor retries.
            if (iamCancelled) {
                appendDebugMessageToLog("AntispamRenewSession cancelled");
                return;
            }

            // Ending offline with an error but no failure callback goes through failed. The method
            // then returns without clearing the group fields.
            if (iamCatchFailed == false && !isOnline() && last_error != null) {
                failed(response);
                return;
            }

            renew_session_guard.lock();
            renew_session_requests = null;
            renew_session = null;
            renew_session_guard.unlock();

            if (iamCatchFailed) {
                appendDebugMessageToLog("cloud renew session requests group iamCatchFailed");
                // перезапускаем запросы в случае ошибки, не ожидаем плохого результата
                renewSession(null);
            }
            else {
                appendDebugMessageToLog("cloud renew session requests group finish");
                // The 4000 ms check does nothing if the cloud was disabled in the meantime.
                MainActivity.runOnBackgroundThread(() -> {
                    if (!enable)
                        return;
                    if (!isOnline() || getCurrentAvailability() == AvailabilityState.WAIT_RECONNECTING_TIMEOUT) {
                        Cloud.this.shutdown();
                        Cloud.this.enable();
                    }
                }, 4000);
            }

        }

        @Override
        public void cancelled(Response response) {
            iamCancelled = true;
            appendDebugMessageToLog("cloud renew session requests group cancelled!");
        }

        /**
         * Spaces retries to at least 10 seconds after the start. Example: receiving_time 3000
         * gives a post delay of 7000 ms; 10000 or more sets no delay.
         */
        @Override
        public void failed(Response response) {
            iamCatchFailed = true;
            appendDebugMessageToLog("failed cloud renew session requests group");
            long delta = 10000 - response.receiving_time;

            renew_session_guard.lock();
            if (delta > 0 && renew_session_requests != null) {
                renew_session_requests.setPostDelay(delta);
            }
            renew_session_guard.unlock();

            setAvailabilty(AvailabilityState.NOT_AVAILABLE);
            SubscriptionWindow.getCloudSubscription().send(new SessionAvailableEvent(Cloud.this), Subscribe.Tags.Failed);
        }
    }

    @Override
    public String generatePasswordFromCloudSid() {
        return "CLOUDPLAINSID " + session_id;
    }

    /**
     * Every cloud request goes to primaryHome when it is known, otherwise to redirect, otherwise
     * to the base address. Expired-session renewal is turned off for all of them.
     */
    @Override
    public HttpsRequest makeRequest()
    {
        HttpsRequest req = super.makeRequest();
        req.renewExpiredSesion(false);
        if (primaryHome != null) {
            req.setServerAddress("https://" + primaryHome);
        } else
        if (redirect != null) {
            req.setServerAddress("https://" + redirect);
        }
        return req;
    }

    /**
     * Replays every known model as a Produced event inside a background request, between Running
     * and Finish events. It returns null, so nothing is produced directly.
     */
    @Produce
    public  CloudTrassirModel enumerateCloudTrassirModels()
    {
        Request request = MainActivity.connection.makeBackgroundRequest("enumerateCloudTrassirModels");
        request.addHandler(new BaseResponseHandler() {

            @Override
            public void running(Request request) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Running);
            }

            @Override
            public void process(Response response) {
                HashMap<String, CloudTrassirModel> counter = copyOfTrassirModels();
                Iterator<Map.Entry<String, CloudTrassirModel>> iter = counter.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String, CloudTrassirModel> entry = iter.next();
                    CloudTrassirModel model = entry.getValue();
                    SubscriptionWindow.getCloudSubscription().send(model, Subscribe.Tags.Produced);
                }
            }

            @Override
            public void reset(Response response) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudTrassirModels(), Subscribe.Tags.Finish);
            }
        });

        request.execute();
        return null;
    }

    /**
     * Same replay for cameras, placeholders included, with a Processed event before them; it also
     * returns null.
     */
    @Produce
    public  CloudCamera enumerateCloudCameras()
    {
        Request request = MainActivity.connection.makeBackgroundRequest("enumerateCloudCameras");
        request.addHandler(new BaseResponseHandler() {

            @Override
            public void running(Request request) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Running);
            }

            @Override
            public void process(Response response) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Processed);
                HashMap<String, CloudCamera> cams = copyOfCameras();
                Iterator<Map.Entry<String, CloudCamera>> it = cams.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry<String, CloudCamera> mapElement = it.next();
                    CloudCamera cam = mapElement.getValue();
                    SubscriptionWindow.getCloudSubscription().send(cam, Subscribe.Tags.Produced);
                }
            }

            @Override
            public void reset(Response response) {
                SubscriptionWindow.getCloudSubscription().send(new EnumerateCloudCameras(), Subscribe.Tags.Finish);
            }
        });

        request.execute();
        return null;
    }

    /**
     * Sends every channel of every stored camera to the given bus, synchronously on the calling
     * thread.
     */
    @Produce
    public  Channel enumerateCloudCameraChannels(final EventDispatcher bus)
    {
        HashMap<String, CloudCamera> cams = copyOfCameras();
        Iterator<Map.Entry<String, CloudCamera>> it = cams.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, CloudCamera> mapElement = it.next();
            CloudCamera cam = mapElement.getValue();
            cam.enumerateChannels(new Settings.Visitor() {
                @Override
                public void look(Channel channel) {
                    bus.dispatch(channel);

                }
            });
        }
        return null;
    }

    /**
     * Visits the channels of every stored camera, placeholders included, through a copy of the
     * map.
     */
    @Override
    public void enumerateChannels(Settings.Visitor visitor)
    {
        HashMap<String, CloudCamera> cams = copyOfCameras();
        Iterator<Map.Entry<String, CloudCamera>> it = cams.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, CloudCamera> mapElement = it.next();
            CloudCamera cam = mapElement.getValue();
            cam.enumerateChannels(visitor);
        }
    }

    @Override
    public void setAvailabilty(AvailabilityState newAvailabilityState) {
        AvailabilityState current = availability;
        if(newAvailabilityState == current) {
            return;
        }

        if(MainActivity.is_debug) {
            if(newAvailabilityState == AvailabilityState.CONNECTING) {
                appendDebugMessageToLog("newAvailabilityState == CONNECTING");
            }
        }

        super.setAvailabilty(newAvailabilityState);
    }

    /**
     * Requests the purchase ids for android through the cloud routing of makeRequest.
     */
    public void requestAvailableProducts(JsonResponseHandler handler) {
        sendGenericGetRequest("/mobile-purchase-ids", "type=android", handler);
    }

    public void requestConfirmBalanceReplenish(JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/confirm-google-play-purchase", body, handler);
    }

    /**
     * The Completable sends the request only when it is subscribed to, and CompletableHandler
     * finishes it from the response.
     */
    public Completable requestActivatePromo(JSONObject body) {
        return Completable.create(emitter -> {
            sendGenericPostRequest("/activate-special-code", body, new CompletableHandler(emitter));
        });
    }

    /**
     * Sent to the node that holds the camera, which sendGenericGetRequest looks up from the
     * camera's nodeKey.
     */
    public void updateDevParametersForDevice(CloudCamera camera) {
        sendGenericGetRequest("/device-parameters", "device_guid=" + camera.id, new CloudCamera.UpdateCameraDeviceParameters(camera), camera);
    }

    public List<String> getTimezonesNames() {
        return timezoneNames;
    }

    public List<String> getTimezonesUTCs() {
        return timezoneUTCs;
    }

    /**
     * Sent through makeRequest, so it goes to the primary home; the reply fills the two timezone
     * lists.
     */
    public void getAvailableTimezonesFromCloud() {
        Request timezones = makeRequest();
        timezones.ignoreOfflineServer(false);
        timezones.renewExpiredSesion(false);
        timezones.addHandler(new GetAvailableTimezones());

        timezones.get("/get-timezones");
    }

    public void getTariffs() {
        getTariffs(null, null);
    }

    /**
     * Either callback may be null; the language comes from the country_code resource.
     */
    public void getTariffs(Runnable onSuccess, Runnable onFailed) {
        Request req = makeRequest();
        req.addHandler(new UpdateCloudTariffs(onSuccess, onFailed));
        req.get("/user-tariffs" + "?lang=" + context.getString(R.string.country_code));
    }

    public void getCurrencies() {
        Request req = makeRequest();
        req.addHandler(new UpdateCloudCurrencies());
        req.get("/currencies");
    }

    /**
     * Default page: offset 0, limit 100.
     */
    public void getDeviceHealthHistory(ChannelId cid, JsonResponseHandler handler, CloudCamera camera) {
        getDeviceHealthHistory(cid, 0, 100, handler, camera);
    }

    public void getDeviceHealthHistory(ChannelId cid, int offset, int limit, JsonResponseHandler handler, CloudCamera camera) {
        // Every "-m" in the server id is removed before sending; for example "abc-m" becomes
        // "abc".
        sendGenericGetRequest("/indicator-history", "device_guid=" + cid.getServerId().replace("-m", "")
                        + "&offset=" + Integer.toString(offset)
                        +"&limit=" + Integer.toString(limit)
        , handler, camera);
    }

    /**
     * The health refresh starts right after the erase is sent, without waiting for its reply.
     */
    public void eraseDeviceFromCloud(ChannelId cid, JsonResponseHandler handler) {
        sendGenericGetRequest("/device-erase", "device_guid=" + cid.getServerId(), handler);
        updateHealths();
    }

    /**
     * If the body cannot be built, nothing is sent and the handler is never called.
     */
    public void getSharedCameraUsers(ChannelId cid, JsonResponseHandler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_guid", cid.getServerId());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendGenericPostRequest("/granted-shares-for-device", body, handler);
    }

    /**
     * Sent to the node's own connection; does nothing when that node has no connection.
     */
    private void getAvailableResoursesForNode(String nodeKey)
    {
        final Server server = homeNodeConnections.get(nodeKey);
        if (server == null) {
            Timber.i("Tried to retrieve available resources from node by key %s: empty connection", nodeKey);
            return;
        }
        sendGenericGetRequest("/available-resources", "", new AvailableResourcesResponseHandler(nodeKey), server);
    }

    /**
     * Fetches the node's server trails; the reply is saved through the server repository.
     */
    private void getCloudServerTrailsForNode(String nodeKey)
    {
        final Server server = homeNodeConnections.get(nodeKey);
        if (server == null) {
            Timber.i("Tried to retrieve trails from node by key %s: empty connection", nodeKey);
            return;
        }

        sendGenericGetRequest("/client-exchange", "", new ClientExchangeHandler(serverRepository), server);
    }

    /**
     * For each server entry that has both a server_guid and a trails array, stores the trails JSON
     * text for the current user and the server's fingerprint. optString gives an empty fingerprint
     * when the field is missing; entries lacking a guid or trails are skipped.
     */
    private class ClientExchangeHandler extends JsonResponseHandler
    {

        private ServerRepository serverRepository;

        ClientExchangeHandler(ServerRepository serverRepository) {
            this.serverRepository = serverRepository;
        }

        @Override
        public void process(Response response)
        {
            super.process(response);

            try {
                JSONObject object = new JSONObject(response.received_string);
                JSONArray array = object.getJSONArray("servers");

                for (int serverIndex = 0; serverIndex < array.length(); serverIndex++)
                {
                    JSONObject server = array.getJSONObject(serverIndex);
                    String serverGuid = server.optString("server_guid", null);
                    JSONArray trails = server.optJSONArray("trails");

                    if (serverGuid == null || trails == null) continue;

                    serverRepository.updateSerializedTrails(user, serverGuid, trails.toString());

                    Timber.d("SERVER %s TRAIL %s", server.optString("server_name"), trails);

                    serverRepository.updateFingerprint(serverGuid, server.optString("fingerprint"));
                }


            } catch (JSONException e) {

                Timber.i("Failed to client exchange (Reason: %s)", e.getMessage());
            }
        }
    }

    /**
     * Turns the values of the reply object into a device array and parses it with the last
     * argument false. If the node is no longer in homeNodeSessions, getJSONObject throws and the
     * outer catch handles it.
     */
    private class AvailableResourcesResponseHandler extends JsonResponseHandler
    {
        private String handlerNodeKey;

        public AvailableResourcesResponseHandler(String nodeKey) {
            this.handlerNodeKey = nodeKey;
        }

        @Override
        public void process(Response response) {
            super.process(response);
            try {
                JSONObject object = new JSONObject(response.received_string);
                final Iterator<String> keys = object.keys();
                JSONArray devices = new JSONArray();
                while (keys.hasNext()) {
                    devices.put(object.get(keys.next()));
                }

                final JSONObject home = homeNodeSessions.getJSONObject(handlerNodeKey);

                if (home == null)
                {
                    return;
                }

                try {
                    CloudResponseParser.parseCloudDevicesList(home, devices, handlerNodeKey,false);
                } catch (IllegalStateException e)
                {
                    // пока раскусываем проблему такого рода
                    // гуиды с одиннаковыми именами задублировались
                    Timber.d(TAG, "Equal device guids on different nodes. Currently we can not resolve that situation.");
                }

            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void failed(Response response) {
            super.failed(response);
        }
    }

    /**
     * The lists are built locally and published together only after the whole reply parses. An
     * empty reply or any error leaves both null.
     */
    private  class GetAvailableTimezones extends JsonResponseHandler
    {
        @Override
        public void process(Response response) {
            try {
                JSONArray result = new JSONArray(response.received_string);
                final List<String> timezoneNames = new LinkedList<>();
                final List<String> timezoneUTCs = new LinkedList<>();
                for (int i = 0; i < result.length(); ++i) {
                    JSONObject timezone = result.getJSONObject(i);
                    timezoneNames.add(timezone.getString("name"));
                    // The value is parsed as a double and truncated toward zero; positive results
                    // get a plus sign. Example: "3.5" gives "+3", "-5.0" gives "-5", "0" gives
                    // "0".
                    final int timezoneUTC = Double.valueOf(timezone.getString("value")).intValue();
                    String sTimezoneUTC = String.valueOf(timezoneUTC);
                    if (timezoneUTC > 0)
                        sTimezoneUTC = "+" + sTimezoneUTC;
                    timezoneUTCs.add(sTimezoneUTC);
                }
                Cloud.this.timezoneNames = timezoneNames;
                Cloud.this.timezoneUTCs = timezoneUTCs;

                if (Cloud.this.timezoneNames.isEmpty()) {
                    Cloud.this.timezoneNames = null;
                    Cloud.this.timezoneUTCs = null;
                }
            } catch (final Exception e) {
                response.error_result = e;

                Cloud.this.timezoneNames = null;
                Cloud.this.timezoneUTCs = null;
            }
        }
    }

    /**
     * Logs the /balance reply and hands it to CloudResponseParser.parseBalanceFromJson.
     */
    private  class UpdateBalanceHandler extends JsonResponseHandler
    {
        @Override
        public void process(Response response) {
            super.process(response);

            appendInfoMessageToLog(response.received_string);

            try {
                CloudResponseParser.parseBalanceFromJson(new JSONObject(response.received_string), false);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendGenericGetRequest(String path, String parameters, JsonResponseHandler handler) {
        sendGenericGetRequest(path, parameters, handler, null);
    }

    /**
     * Without a target, the request uses the cloud routing of makeRequest. A CloudCamera target is
     * swapped for its node's Server found by nodeKey; any other Server is used directly. When no
     * connection is found, the request is dropped with a log line.
     */
    private void sendGenericGetRequest(String path, String parameters, JsonResponseHandler handler, Server target) {
        final Request request;
        if (target == null) {
            request = makeRequest();
        } else {
            Server tmp = target;
            if (tmp instanceof CloudCamera) {
                tmp = homeNodeConnections.get(tmp.nodeKey);
            }
            if (tmp == null) {
                Timber.d(TAG, "Tried to send query to " + path + " to empty connection");
                return;
            }
            request = tmp.makeRequest();
        }
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        if (handler != null) {
            request.addHandler(handler);
        }
        request.get(path, parameters);
    }

    private void sendGenericPostRequest(String path, JSONObject parameters, JsonResponseHandler handler) {
        sendGenericPostRequest(path, parameters, handler, null);
    }

    private void sendGenericPostRequest(String path, String parameters, JsonResponseHandler handler) {
        sendGenericPostRequest(path, parameters, handler, null);
    }

    private void sendGenericPostRequest(String path, JSONObject parameters, JsonResponseHandler handler, CloudCamera target) {
        sendGenericPostRequest(path, parameters.toString(), handler, target);
    }

    /**
     * A camera target is sent through the node Server found by the camera's nodeKey; without a
     * target the cloud routing of makeRequest applies.
     */
    private void sendGenericPostRequest(String path, String parameters, JsonResponseHandler handler, CloudCamera target) {
        final Request request;
        if (target == null) {
            request = makeRequest();
        } else {
            request = homeNodeConnections.get(target.nodeKey).makeRequest();
        }
        request.json_encode_parameters = true;
        request.ignoreOfflineServer(false);
        request.renewExpiredSesion(false);
        if (handler != null) {
            request.addHandler(handler);
        }
        request.post(path, parameters);
    }

    public void requestEditDevice(ChannelId cid, JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/device-edit?device_guid=" + cid.getServerId(), body, handler);
    }

    public void requestPickCurrency(JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/set-currency", body, handler);
    }

    /**
     * device_guid is passed as the request path and the service array as the JSON body;
     * ServiceEdit refreshes health when the change succeeds.
     */
    public void serviceEdit(final JSONArray setsServiceArray, String device_guid, CloudCamera cam) {
        sendGenericPostRequest(device_guid, setsServiceArray.toString(), new ServiceEdit());
    }

    public void requestShareCamera(JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/share-create", body, handler);
    }

    public void requestCameraGuestUserRights(JSONObject body, final JsonResponseHandler handler) {
        sendGenericPostRequest("/role-edit", body, handler);
    }

    public void requestChangePassword(final ChannelId cid, JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/device-edit?device_guid=" + cid.getServerId(), body, handler);
    }

    /**
     * The health refresh starts right after the request is sent, without waiting for its reply.
     */
    public void blockUser(JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/blacklist-add", body, handler);
        updateHealths();
    }

    public void publishChannel(JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/tv-update", body, handler);
    }

    public void refreshPublishingDescription(JSONObject body, JsonResponseHandler handler) {
        sendGenericPostRequest("/tv-get", body, handler);
    }

    /**
     * Same text as getName: the primary region, or the cloud address.
     */
    public String getCloudLink()
    {
        return getName();
    }

    /**
     * False when no camera has the channel's server guid.
     */
    public boolean isSharedChannel(ChannelId cid)
    {
        final CloudCamera camera = this.getCameraByDeviceGuid(cid.server);
        return camera != null && camera.isShared;
    }
}
