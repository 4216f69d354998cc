/*
 * Logs every lifecycle callback of a request through Timber under one tag, at info level except
 * for failures, which are logged as errors with the exception message appended when there is one.
 * The tag starts as the description given to the constructor and is widened once, on the first
 * prepare, with the request's id and hash code. After that, every later event from the same logger
 * carries that prefix.
 */
package dssl.client.network.handlers;

import dssl.client.network.Response;
import dssl.client.network.request.Request;

import timber.log.Timber;

public class StateLogger extends ShadowResponseHandler {
    /**
     * -1 means no request has been seen yet, and so the tag is still the bare description.
     */
    private long request_id = -1;
    private String name = null;

    public StateLogger(String description) {
        this.name = description;
    }

    @Override
    public void running(Request request) {
        Timber.tag(name).i("Running");
    }

    @Override
    public void complete(Response response) {
        Timber.tag(name).i("Complete");
    }

    @Override
    public void failed(Response response) {
        String description = "";
        if (response.error_result != null) {
            String str = response.error_result.getMessage();
            if (str != null) description = " " + str;
        }
        Timber.tag(name).e("Failed " + description);
    }

    @Override
    public void prepare(Request request) {
        // Only the first prepare rewrites the tag, so the prefix never stacks. For example,
        // description "load" with request id 7 becomes "[7] <hashCode> load" for this and all
        // later log lines.
        if (request_id == -1) {
            request_id = request.id;
            name = "[" + request_id + "] " + request.hashCode() + " " + name;
        }
        Timber.tag(name).i("Prepare " + request.getDescription());
    }

    @Override
    public void process(Response response) {
        Timber.tag(name).i("Process");
    }

    @Override
    public void scheduled(Response response) {
        Timber.tag(name).i("Scheduled");
    }

    @Override
    public void waiting(Response response) {
        Timber.tag(name).i("Waiting");
    }

    @Override
    public void cancelled(Response response) {
        Timber.tag(name).i("Cancelled");
    }

    @Override
    public void reset(Response response) {
        Timber.tag(name).i("Finish");
    }

    @Override
    public void restart(Response response) {
        Timber.tag(name).i("Restart");
    }
}
