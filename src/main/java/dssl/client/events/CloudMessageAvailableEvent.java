package dssl.client.events;

/** A message from the cloud to the user (such as a new app version), possibly critical. */
public class CloudMessageAvailableEvent {
    public final String message;
    public final boolean critical;

    public CloudMessageAvailableEvent(String message, boolean critical) {
        this.message = message;
        this.critical = critical;
    }
}
