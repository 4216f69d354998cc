package dssl.client.network.handlers;

/**
 * The usual base of the app's handlers: override only the events of interest.
 */
public abstract class BaseResponseHandler extends ShadowResponseHandler {
}
