package dssl.client.events;

import dssl.client.restful.Server;

/** Progress of the probe of a server's video port. */
public class VideoPortAvailableEvent {
    public final Server server;

    public VideoPortAvailableEvent(Server server) {
        this.server = server;
    }
}
