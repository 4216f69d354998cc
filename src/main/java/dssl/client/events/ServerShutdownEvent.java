package dssl.client.events;

/** A server was shut down (sent tagged Disable). */
public class ServerShutdownEvent {}
