/*
 * Chains a POST after another request. Attached as a handler to a first request, it records that
 * request in prepare. When the first request completes, it detaches itself and posts url and data,
 * either on the supplied Request or on a new JSON HTTPS request made from the Connection and
 * server. The first request's running, failed and reset events are passed on to the given
 * handlers.
 */
package dssl.client.network.request;

import dssl.client.network.Connection;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.handlers.ResponseHandler;
import dssl.client.restful.Server;

import java.util.Set;

public class PostponeSendRequest extends JsonResponseHandler {
	private Connection connection;
	private Server server;
	private Set<ResponseHandler> handlers;
	private Request postpone_request = null;
	private Request previous_request = null;
	private String url, data;

	public PostponeSendRequest(Connection connection, Server server, String url, String data, Set<ResponseHandler> handlers) {
		this.connection = connection;
		this.server = server;
		this.handlers = handlers;
		this.url = url;
		this.data = data;
	}

	public PostponeSendRequest(Request postponeRequest, String url, String data, Set<ResponseHandler> handlers) {
		this.postpone_request = postponeRequest;
		this.handlers = handlers;
		this.url = url;
		this.data = data;
	}

	@Override
	public void prepare(Request request) {
		previous_request = request;
	}

	@Override
	public void running(Request request) { for (ResponseHandler handler: handlers) handler.running(request); }

	@Override
	public void complete(Response response) {
		// Detaching first stops a later completion of the same request, for example after a
		// restart, from posting a second time.
		if (previous_request != null)
			previous_request.removeHandler(this);

		// The Request-based constructor leaves connection and server null, so that path must use
		// postpone_request.
		if (postpone_request != null)
			postpone_request.post(url, data);
		else
			connection.makeJsonHttpsRequest(server, handlers).post(url, data);
	}

	@Override
	public void failed(Response response) {
		for (ResponseHandler handler: handlers) handler.failed(response);
	}

	@Override
	public void reset(Response response) {
		for (ResponseHandler handler: handlers) handler.reset(response);
	}
}
