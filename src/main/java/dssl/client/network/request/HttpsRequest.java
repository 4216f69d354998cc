/*
 * Performs one blocking HTTP(S) exchange for a Request. receive builds the URL from the host
 * override or the server address plus the path, adds the session id and GET parameters, and opens
 * a connection through any configured proxy. It then writes the POST body as UTF-8 text or raw
 * bytes and stores the status code, body bytes, content type and elapsed time in the Response.
 * Errors are recorded in response.error_result instead of being thrown. disconnect can be called
 * from elsewhere to tear down the connection of an exchange in progress.
 */
package dssl.client.network.request;

import android.util.Log;

import dssl.client.MainActivity;
import dssl.client.network.Response;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Server;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Set;

import timber.log.Timber;

public class HttpsRequest extends Request {
	private HttpURLConnection https = null;
	/**
	 * When set, replaces the address derived from the Server; it must hold scheme and host,
	 * because the path is appended directly to it.
	 */
	String serverHostAddress = null;

	public HttpsRequest(Server server) {
		super(server);
	}

	public HttpsRequest(Server server, Set<ResponseHandler> handlers) {
		super(server, handlers);
	}

	@Override
	public void disconnect() {
		if (https == null)
			return;
		try {
			// Disconnecting may block on network I/O, so on the main thread it runs on a new
			// thread. The local copy keeps that thread bound to this connection even if https is
			// reassigned later.
			if (MainActivity.isMainThread()) {
				final HttpURLConnection connection = https;
				new Thread(connection::disconnect).start();
			} else {
				https.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setServerAddress(String address) {
		serverHostAddress = address;
	}

	public void setServerSessionId(String sessionId) {
		this.serverSessionId = sessionId;
	}

	public void receive(Response response) {
		String data = getData();
		// With binary data, the string is replaced only for logging; the body written below is the
		// byte array.
		boolean is_bin_data = bindata_without_session != null;
		if (is_bin_data)
			data = "binary data";

		String complete_url = "";

		try {
			if (this.url_without_params != null) {
				boolean is_post_method = POST_METHOD.contentEquals(this.method);
				long time = System.currentTimeMillis();
				response.receiving_time = 0;

				String url = this.url_without_params;
				// data_with_session is rebuilt from data_without_session on each call, so a
				// repeated receive does not stack a second sid.
				if (serverSessionId != null)
					data_with_session = appendServerSession(serverSessionId, data_without_session);
				
				// GET parameters are appended only when data_with_session is set. For example,
				// "/api" with "a=1&sid=x" becomes "/api?a=1&sid=x".
				if(!is_post_method && data_with_session != null)
					url = appendUrlParameter(this.url_without_params, data_with_session);
				
				// A prebuilt url_with_session replaces the whole path built above when parameters
				// are JSON-encoded.
				if(json_encode_parameters && url_with_session != null)
					url = url_with_session;
				
				URL sdk_url = new URL((serverHostAddress != null ? serverHostAddress : getServerAddress(server)) + url);
				complete_url = sdk_url.toString();

				if (is_post_method)
					Timber.tag("request").d("[" + id + "] " + method + " " + sdk_url.toString() + "?" + (data == null ? "null" : data));
				else
					Timber.tag("request").d("[" + id + "] " + method + " " + sdk_url.toString());

				Proxy proxy = getHttpProxy();
				https = (HttpURLConnection) (proxy != null ? sdk_url.openConnection(proxy) : sdk_url.openConnection());
				https.setRequestMethod(this.method);
				https.setRequestProperty("Accept-Charset", "UTF-8");
				if (is_bin_data)
					https.setRequestProperty("Content-Type", "application/octet-stream");
				
				// Without keep-alive, API levels above 13 ask for the connection to be closed;
				// older levels send no Connection header at all.
				if (this.keep_alive_connection)
					https.setRequestProperty("Connection", "Keep-Alive");
				else if(MainActivity.currentAPI > 13)
					https.setRequestProperty("Connection", "close");

				// Keep-alive binary streaming uses the short limits (1 s connect, 0.5 s read)
				// instead of the normal 25 s and 38 s.
				if (keep_alive_connection && is_bin_data) {
					https.setConnectTimeout(STREAM_CONNECT_RESPONSE_TIMEOUT);
					https.setReadTimeout(STREAM_READ_RESPONSE_TIMEOUT);
				}
				else {
					https.setConnectTimeout(CONNECT_RESPONSE_TIMEOUT);
					https.setReadTimeout(READ_RESPONSE_TIMEOUT);
				}

				if (is_post_method) {
					https.setDoOutput(true);
					OutputStream os = https.getOutputStream();
					if(is_bin_data) {
						os.write(bindata_without_session);
						os.flush();
					} else {
						os.flush();
						if (data != null) {
							OutputStreamWriter streamWriter = new OutputStreamWriter(os, "UTF-8");
							streamWriter.write(data);
							streamWriter.flush();
						}
					}
				}

				// getResponseCode sends the request and reads the status. For 4xx/5xx statuses
				// getInputStream throws, so error_result is set while status_code is already
				// filled in.
				response.status_code = https.getResponseCode();
				response.received_bytes = convertToByteArray(https.getInputStream());

				response.content_type = https.getContentType();

				// The elapsed time is clamped to at least 1 ms, so a finished exchange never
				// reports the 0 set at the start.
				time = Math.max(1, System.currentTimeMillis() - time);
				response.receiving_time = time;

				if(keep_alive_connection && is_bin_data)
					https.getInputStream().close();
			}
		}
		catch (Exception e) {
			response.error_result = e;
		}
		finally {
			// The connection is dropped whenever one exists, keep-alive included; exceptions from
			// that are swallowed so they cannot replace the request's own result.
			try {
				if (https != null)
					https.disconnect();
			} catch (Exception e) { }

			if (response.error_result != null) {
				if(POST_METHOD.contentEquals(method))
					Log.e("request", "[" + id + "] " + method+ " "+ complete_url + "?" + (data == null ? "null" : data), response.error_result);
				else
					Log.e("request", "[" + id + "] " + method+ " "+ complete_url, response.error_result);
			}
		}
	}
}
