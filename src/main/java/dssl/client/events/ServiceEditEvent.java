package dssl.client.events;

/** A cloud service was added, edited or removed (Finish), or that failed (Failed). */
public class ServiceEditEvent {}
