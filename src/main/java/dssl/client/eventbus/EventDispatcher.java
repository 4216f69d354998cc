package dssl.client.eventbus;

/**
 * Handed to a {@link Produce} method: what it dispatches reaches the subscriber being registered,
 * tagged Produced, also later from another thread.
 */
public class EventDispatcher {
    private final Object subscriber;
    private final Object params;

    public EventDispatcher(Object subscriber, Object params) {
        this.subscriber = subscriber;
        this.params = params;
    }

    public void dispatch(Object event) {
        if (event != null)
            EventBus.deliver(subscriber, event, Subscribe.Tags.Produced);
    }

    /** What the subscription was given in enumerateWithParams, or null. */
    public Object params() {
        return params;
    }
}
