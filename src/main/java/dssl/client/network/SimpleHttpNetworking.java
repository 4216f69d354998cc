package dssl.client.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import dssl.client.MainActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's one Volley queue, for requests outside the request executor: camera descriptions
 * during discovery and talk-back voice packets.
 */
public class SimpleHttpNetworking {
    private static SimpleHttpNetworking instance = null;

    private final RequestQueue defaultRequestQueue;

    private static final Response.Listener<JSONObject> dummySuccessListener = response -> { };
    private static final Response.ErrorListener dummyErrorListener = error -> { };

    private SimpleHttpNetworking() {
        defaultRequestQueue = Volley.newRequestQueue(MainActivity.context.getApplicationContext());
    }

    public static synchronized SimpleHttpNetworking getInstance() {
        if (instance == null)
            instance = new SimpleHttpNetworking();
        return instance;
    }

    public static Response.Listener<JSONObject> getDummySuccessJSONRequestListener() {
        return dummySuccessListener;
    }

    public static Response.ErrorListener getDummyErrorListener() {
        return dummyErrorListener;
    }

    public <T> void addToDefaultRequestQueue(Request<T> request) {
        defaultRequestQueue.add(request);
    }

    public void cancelDefaultRequestQueue(RequestQueue.RequestFilter filter) {
        defaultRequestQueue.cancelAll(filter);
    }

    /**
     * POSTs the voice bytes to the microphone URL; the JSON reply goes to the listener. Opening
     * and closing (important) go before the packets queued in between.
     */
    public void sendVoice(byte[] data, String url, Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener, boolean important) {
        VoiceRequest request = new VoiceRequest(url, data, listener, errorListener,
                important ? Request.Priority.HIGH : Request.Priority.NORMAL);
        request.setShouldCache(false);
        defaultRequestQueue.add(request);
    }

    private static class VoiceRequest extends Request<JSONObject> {
        private final byte[] data;
        private final Response.Listener<JSONObject> listener;
        private final Priority priority;

        VoiceRequest(String url, byte[] data, Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener, Priority priority) {
            super(Method.POST, url, errorListener);
            this.data = data;
            this.listener = listener;
            this.priority = priority;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        @Override
        public String getBodyContentType() {
            return "application/octet-stream";
        }

        @Override
        public byte[] getBody() {
            return data;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String text = new String(response.data, StandardCharsets.UTF_8);
                return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            listener.onResponse(response);
        }
    }
}
