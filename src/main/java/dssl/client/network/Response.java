package dssl.client.network;

import android.os.Handler;
import android.os.Looper;

import dssl.client.restful.Server;

import java.io.ByteArrayOutputStream;

/**
 * The result of one request run: the server it went to, the body as bytes (and as text once a
 * JSON handler has decoded it), content type, HTTP status, time taken, or the error that ended it.
 */
public class Response {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Server server;
    public Exception error_result = null;
    public ByteArrayOutputStream received_bytes = null;
    public String received_string = null;
    public String content_type = null;
    public int status_code = 0;
    public long receiving_time = 0;

    public Response(Server server) {
        this.server = server;
    }

    public Response(Server server, Exception error) {
        this.server = server;
        this.error_result = error;
    }

    /**
     * Runs the runnable on the main thread.
     */
    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
