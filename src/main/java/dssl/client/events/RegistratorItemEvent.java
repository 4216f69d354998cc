package dssl.client.events;

import dssl.client.restful.Health;

/** What a server's row shows: its title and its last known health (null when unknown). */
public class RegistratorItemEvent {
    public String title;
    public Health health;
}
