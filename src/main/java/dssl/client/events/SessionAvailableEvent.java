package dssl.client.events;

import dssl.client.network.Response;
import dssl.client.restful.Server;

/** A server's (or the cloud's) session or availability has changed; the state is the one at sending. */
public class SessionAvailableEvent {
    public final Server server;
    public final Server.AvailabilityState serverAvailabilityState;

    public SessionAvailableEvent(Server server) {
        this(server, server.getAvailability());
    }

    public SessionAvailableEvent(Server server, Server.AvailabilityState state) {
        this.server = server;
        this.serverAvailabilityState = state;
    }

    public SessionAvailableEvent(Response response) {
        this(response.server);
    }
}
