package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.Request;

/**
 * Receives the life-cycle events of a request. Request and RequestExecutor send the event codes
 * below through handle(), which calls the matching method.
 */
public interface ResponseHandler {
    int RUNNING = 0;
    int FAILED = 1;
    int COMPLETE = 2;
    int PROCESS = 3;
    int CANCELLED = 4;
    int RESET = 5;
    int WAITING = 6;
    int SCHEDULED = 7;
    int RESTART = 8;
    int PREPARE = 9;

    void handle(int event, Request request);

    /** The request has started (or is running when the handler is added). */
    void running(Request request);

    /** Sent just before the request does its I/O; a handler may set request.ignore. */
    void prepare(Request request);

    /** The body has arrived without an error. */
    void process(Response response);

    /** Sent after process when the request produced a body and no error. */
    void complete(Response response);

    void failed(Response response);

    void cancelled(Response response);

    /** The request has finished its run, whatever the outcome. */
    void reset(Response response);

    /** The request waits out a delay. */
    void waiting(Response response);

    /** The request was put in a waiting queue instead of being started. */
    void scheduled(Response response);

    void restart(Response response);
}
