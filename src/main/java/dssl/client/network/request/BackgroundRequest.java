package dssl.client.network.request;

import dssl.client.network.Response;

/**
 * A request with no network I/O: the executor runs its handlers (prepare, running, process,
 * complete, reset) on a background task with an empty body.
 */
public class BackgroundRequest extends Request {

    public BackgroundRequest() {
        super(null);
    }

    @Override
    public void receive(Response response) { }
}
