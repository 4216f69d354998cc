/*
 * Represents a camera reached through the cloud service, built on Server. While the camera has no
 * direct address, makeRequest() parks new requests in the waitTubeConnectionAvailable group.
 * connect() and renewSession() start connectWithTube() on a background thread while the
 * WaitTubeConnection subscriber listens for SessionAvailableEvent. A Complete event executes the
 * parked group and unsubscribes; a Failed event only unsubscribes. The class also builds cloud
 * thumbnail requests, parses their base64 replies and stores device details read from cloud
 * responses.
 */
package dssl.client.restful;

import android.util.Base64;

import dssl.client.MainActivity;
import dssl.client.eventbus.EventDispatcher;
import dssl.client.eventbus.Produce;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.HttpsRequest;
import dssl.client.network.request.Request;
import dssl.client.network.request.RequestGroup;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CloudCamera extends Server {

	public String model = null;
	public String vendor = null;
	public String destiny = null;
	public DeviceHealth health = null;
	public boolean relayConnection = true;
	public CloudCamera vtrassir = null;
	public String parentConnectionKey = null;
    public String coordinates = "";
    public String deviceId = "";
    public String timezoneFromHealth = "";
    public String dev_login = "";
    public String dev_ip_address = "";
    public boolean isShared = false;
    public JSONObject json_device = null;
    /**
     * Requests made before an address is known, keyed by connectionKey(); executed together once
     * the session becomes available.
     */
    private RequestGroup waitTubeConnectionAvailable = null;
    /**
     * Created on the first connect(); subscribed while a tube connection is pending.
     */
    private WaitTubeConnection waitTubeConnection = null;
    public int requestingStreamCounter = 0;

    /**
     * Unsubscribes itself on failure or completion, so each subscription covers one connection
     * attempt.
     */
    private class WaitTubeConnection{
        @Subscribe(tagged = Subscribe.Tags.Running)
        public void cloudSessionRun(SessionAvailableEvent message){
            Timber.d("CloudCamera-Tube", "renewSession SessionRun");
        }

        @Subscribe(tagged = Subscribe.Tags.Failed)
        public void cloudSessionNotAvailable(SessionAvailableEvent message){
            // Parked requests are left unexecuted on failure.
            getEventSubscription().unsubscribe(waitTubeConnection);
        }

        @Subscribe(tagged = Subscribe.Tags.Complete)
        public void cloudSessionAvailable(SessionAvailableEvent message){
            // The tube session now exists, so the parked requests can run.
            if(waitTubeConnectionAvailable != null)
                waitTubeConnectionAvailable.execute();
            getEventSubscription().unsubscribe(waitTubeConnection);
        }
    }
	/**
	 * Registers with MainActivity.connection and resets ports before storing the key; the waiting
	 * group comes from connection.makeRequestGroup.
	 */
	public CloudCamera (String connection_key) {
	    super(MainActivity.connection);
		resetConnectionPorts();
		this.connectionKey = connection_key;
        waitTubeConnectionAvailable = connection.makeRequestGroup("WaitingCloudCameraTubeConnection");
	}
	
    /**
     * Only a negative acceptorId starts a tube connection; otherwise connect() only makes sure the
     * subscriber exists. The subscription is made before connectWithTube() is posted, so its
     * events reach the subscriber.
     */
    @Override
    public void connect(){
        if(waitTubeConnection == null)
            waitTubeConnection = new WaitTubeConnection();
        if(acceptorId < 0) {
            updateAvailabiltyFromCloud();
            appendDebugMessageToLog("subscribe WaitTubeConnection in enable function");
            getEventSubscription().subscribe(waitTubeConnection);
            MainActivity.runOnBackgroundThread(this::connectWithTube, "Tube");
        }
    }
    @Override
    public void onConnected(String host, int port, int attempts){
        // Set before the base call so super.onConnected works with the plain http scheme.
        scheme = "http://";
        super.onConnected(host, port, attempts);
    }
    
    
    /**
     * Base disable first; then the tube, if one exists, drops this device.
     */
    @Override
    public void disable(){
        super.disable();
        if(MainActivity.tube != null) {
            MainActivity.tube.disconnectFromDevice(this);
        }
    }
    
    @Override
    public HttpsRequest makeRequest() {
        HttpsRequest request = super.makeRequest();
        // With no address the request is marked manual and parked under connectionKey();
        // addRequest replaces any request parked earlier under that key, so only the latest one
        // waits.
        if (address == null || address.length() == 0) {
            updateAvailabiltyFromCloud();
            request.setManualExecuting();
            waitTubeConnectionAvailable.addRequest(connectionKey(), request);
        }
        return request;
    }


    /**
     * The user comes from the Cloud singleton, not from this server.
     */
    @Override
    public String getUser() {
        return Cloud.getInstance().getUser();
    }
    
    
    
	/**
	 * A positive acceptorId with a known address reuses the direct connection through
	 * super.renewSession. A negative one with no connection in progress starts a new tube attempt.
	 * Any other state, such as acceptorId 0 or a positive id with no address, does nothing.
	 */
	@Override
	public void renewSession(JsonResponseHandler handler) {
		password = generatePasswordFromCloudSid();
		// The password is derived from the cloud sid; without one no renewal is attempted.
		if (password == null) {
			return;
		}
		Timber.d("CloudCamera-Tube", "password generated");

		// Важно! Если устанавливалось прямое соединение, тогда при RenewSession можно использовать созранённый адрес прямого соединения.
		// Иначе не получится его использовать, подпишемся в ожидание, пока в очередь на исполнение попадет до которой дойдет очередь, запустится туннелирование и всё пройдет нормально.
		if(address != null && address.length() > 0 && acceptorId > 0){
			super.renewSession(handler);
		}
		else if(acceptorId < 0 && !isActiveConnectingNow()) {

            Timber.d("CloudCamera-Tube", "renewSession without acceptorId");

            // Clears the previous error and log and counts one more attempt before connecting.
            last_error = null;
            lastConnectionLog = null;
            ++attemptConnectionCount;
            appendDebugMessageToLog("subscribe WaitTubeConnection in renewsession function");
            getEventSubscription().subscribe(waitTubeConnection);
            MainActivity.runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    connectWithTube();
                }
            }, "Tube");
        }
	}
    @Override
    public String connectionKey() {
        return connectionKey;
    }
    /**
     * Renewal also requires the cloud to be online.
     */
    @Override
    public boolean isReadyForRenewSession() {
        return super.isReadyForRenewSession() && readyForConnect();
    }

    @Override
    public boolean readyForConnect() {
        return Cloud.getInstance().isOnline();
    }

    /**
     * Builds {"thumbnails":[{"device_guid":server
     * id,"resource_guids":[channel],"utc_timestamp":last update}]} and posts it to /thumbnail_get.
     * Returns without posting when settings have no such channel.
     */
    @Override
    public void updateThumbnail(ChannelId id, String preferences_folder, Request request) {
        try {
            Channel channel = MainActivity.settings.getChannel(id);
            if(channel == null)
                return;
            JSONObject thumbnail_request = new JSONObject();
            thumbnail_request.put("device_guid", id.getServerId());
            JSONArray resources = new JSONArray();
            resources.put(id.channel);
            thumbnail_request.put("resource_guids", resources);
            // Sends the timestamp of the last thumbnail received; UpdateCameraThumbnail replaces
            // it from the reply.
            thumbnail_request.put("utc_timestamp", channel.last_update_thumbnail);
            JSONObject parameters = new JSONObject();
            JSONArray thumbnails = new JSONArray();
            thumbnails.put(thumbnail_request);
            parameters.put("thumbnails", thumbnails);
            // Attached before post so the handler sees the response.
            request.addHandler(new UpdateCameraThumbnail(channel, preferences_folder));
            request.json_encode_parameters = true;
            Timber.d(getClass().getSimpleName(), parameters.toString());
            request.post("/thumbnail_get", parameters.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches every channel of this camera to dispatcher and returns null rather than a
     * channel.
     */
    @Produce
    public Channel enumerateCloudCameraChannels(EventDispatcher dispatcher) {
        enumerateChannels(new Settings.Visitor() {
            @Override
            public void look(Channel channel) {
                dispatcher.dispatch(channel);
            }
        });
        return null;
    }

    /**
     * Fills dev_ip_address and dev_login; missing keys become empty strings, and a parse failure
     * is stored in response.error_result.
     */
    public static class UpdateCameraDeviceParameters extends JsonResponseHandler{
        /**
         * Weak so a pending response does not keep the camera reachable; once it is collected,
         * process() returns without changes.
         */
        WeakReference<CloudCamera> weakReceptor;
        UpdateCameraDeviceParameters(CloudCamera camera){
            weakReceptor = new WeakReference<>(camera);
        }
        @Override
        public void process(Response response) {
            CloudCamera camera = weakReceptor.get();
            if(camera == null)
                return;
            try {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                camera.dev_ip_address = jsonResponse.optString("dev_ip_address", "");
                camera.dev_login = jsonResponse.optString("dev_login", "");
            } catch (Exception e) {
                response.error_result = e;
            }
        }
    }

    public static class UpdateCameraThumbnail extends Channel.UpdateChannelThumbnail{

        private Channel channel;
        public UpdateCameraThumbnail(Channel channel, String preferences_folder){
            super(channel.id, preferences_folder);
            this.channel = channel;
        }

        /**
         * A missing "thumbnails" array ends processing; entries that are not objects or carry a
         * non-empty "error" are skipped.
         */
        @Override
        public void process(Response response) {
            try {
                JSONObject jsonResponse = new JSONObject(response.received_string);
                Timber.d(response.received_string);
                JSONArray thumbnails = jsonResponse.optJSONArray("thumbnails");
                if(thumbnails == null)
                    return;
                for(int index = 0; index < thumbnails.length(); index++){
                    JSONObject thumbnail = thumbnails.optJSONObject(index);
                    if(thumbnail == null)
                        continue;
                    String error = thumbnail.optString("error");
                    if(error.length() != 0){
                        Timber.e(error);
                        continue;
                    }

                    String thumbnail_64 = thumbnail.optString("content");
                    boolean have_last_modified = thumbnail.has("utc_timestamp");
                    // The timestamp is saved even when the content is empty, so the next request
                    // sends it.
                    if(have_last_modified){
                        channel.last_update_thumbnail = thumbnail.optLong("utc_timestamp");
                    }
                    // Empty content means no image; otherwise the decoded bytes go to
                    // processBitmapBytes with their length.
                    if(thumbnail_64.length() != 0) {
                        byte[] data = Base64.decode(thumbnail_64, Base64.DEFAULT);
                        processBitmapBytes(channel, data, data.length);
                    }
                }

            } catch (Exception e) {
                // Any exception, including invalid JSON or base64, is recorded in
                // response.error_result instead of thrown.
                response.error_result = e;
            }
        }

    }

    /**
     * Set in the constructor, returned by connectionKey() and used as the id for parked requests
     * in makeRequest().
     */
    private String connectionKey;
}
