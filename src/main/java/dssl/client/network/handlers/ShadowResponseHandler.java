/*
 * Dispatches each event code that reaches handle to the ResponseHandler method named for that
 * event, so a subclass overrides only the events it needs and inherits empty bodies for the rest.
 */
package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.Request;

/**
 * Turns event codes into method calls; every method does nothing until overridden. Handlers run
 * on the thread of the request's task.
 */
public abstract class ShadowResponseHandler implements ResponseHandler {

    @Override
    public void handle(int event, Request request) {
        // The response is read once up front: RUNNING and PREPARE receive the request itself, and
        // the other eight events receive this response.
        Response response = request.response;
        switch (event) {
            case RUNNING: running(request); break;
            case FAILED: failed(response); break;
            case COMPLETE: complete(response); break;
            case PROCESS: process(response); break;
            case CANCELLED: cancelled(response); break;
            case RESET: reset(response); break;
            case WAITING: waiting(response); break;
            case SCHEDULED: scheduled(response); break;
            case RESTART: restart(response); break;
            case PREPARE: prepare(request); break;
            // Codes other than these ten are ignored, so a new event code reaches no method until
            // a case is added here.
            default: break;
        }
    }

    @Override
    public void running(Request request) { }

    @Override
    public void prepare(Request request) { }

    @Override
    public void process(Response response) { }

    @Override
    public void complete(Response response) { }

    @Override
    public void failed(Response response) { }

    @Override
    public void cancelled(Response response) { }

    @Override
    public void reset(Response response) { }

    @Override
    public void waiting(Response response) { }

    @Override
    public void scheduled(Response response) { }

    @Override
    public void restart(Response response) { }
}
