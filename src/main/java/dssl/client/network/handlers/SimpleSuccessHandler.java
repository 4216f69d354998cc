package dssl.client.network.handlers;

import dssl.client.network.Response;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Reports a JSON reply carrying "success": 1 to processSuccess and any other reply, or a failed
 * request, to processFailure, each with the base it was made for while that base is still alive.
 */
public abstract class SimpleSuccessHandler<T> extends JsonResponseHandler {
    private final WeakReference<T> weakBase;

    public SimpleSuccessHandler(T base) {
        weakBase = new WeakReference<>(base);
    }

    protected abstract void processSuccess(T base);

    protected abstract void processFailure(T base);

    @Override
    public void process(Response response) {
        T base = weakBase.get();
        if (base == null) return;
        boolean success;
        try {
            success = new JSONObject(response.received_string).optInt("success", 0) == 1;
        } catch (Exception e) {
            success = false;
        }
        if (success)
            processSuccess(base);
        else
            processFailure(base);
    }

    @Override
    public void failed(Response response) {
        T base = weakBase.get();
        if (base != null)
            processFailure(base);
    }
}
