package dssl.client.events;

/** A server's version has been (re)read. */
public class ChangeServerVersionEvent {}
