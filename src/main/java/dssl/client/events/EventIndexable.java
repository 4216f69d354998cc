package dssl.client.events;

/** Something whose events go through its own subscription. */
public interface EventIndexable {
    Subscription getEventSubscription();
}
