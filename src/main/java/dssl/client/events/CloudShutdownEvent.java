package dssl.client.events;

import dssl.client.restful.Server;

/** The cloud, or one cloud camera with its channels, has gone. */
public class CloudShutdownEvent {
    /** The channels that went away with it, or null when the whole cloud shut down. */
    public final Server.Channels channels;

    public CloudShutdownEvent() {
        this(null);
    }

    public CloudShutdownEvent(Server.Channels channels) {
        this.channels = channels;
    }
}
