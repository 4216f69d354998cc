package dssl.client.events;

/** A server's name has changed. */
public class ChangeServerNameEvent {}
