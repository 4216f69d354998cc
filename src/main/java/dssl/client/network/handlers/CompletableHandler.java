/*
 * Bridges a JSON response to an RxJava CompletableEmitter: process completes it when the body is a
 * non-empty JSON array or an object whose "success" is 1, and otherwise signals an error carrying
 * the object's error_code or the parse exception's message. failed forwards the transport error as
 * it is.
 */
package dssl.client.network.handlers;

import dssl.client.network.Response;

import io.reactivex.CompletableEmitter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompletableHandler extends JsonResponseHandler {
	private final CompletableEmitter emitter;

	public CompletableHandler(CompletableEmitter emitter) {
		this.emitter = emitter;
	}

	@Override
	public void process(Response response) {
		boolean success = false;
		String error_code = "Unknown reason";
		try {
			JSONObject result = null;

			JSONArray array = null;
			// The return still runs the finally block, so an empty array ends as an error with
			// "Unknown reason". A blank body makes charAt(0) throw, and that exception's message
			// becomes the error.
			if (response.received_string.trim().charAt(0) == '[') {
				array = new JSONArray(response.received_string);
				success = (array.length() != 0);
				return;
			} else {
				result = new JSONObject(response.received_string);
				success = result.optInt("success", 0) == 1;
			}

			error_code = result.optString("error_code");
		}
		catch (Exception e) {
			error_code = e.getMessage();
		}
		finally {
			if (success) {
				emitter.onComplete();
			} else  {
				if (!emitter.isDisposed())
					emitter.onError(new Exception(error_code));
			}
		}
	}

	@Override
	public void failed(Response response) {
		if (!emitter.isDisposed())
			emitter.onError(response.error_result);
	}
}
