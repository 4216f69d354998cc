package dssl.client.events;

/** Progress of an enumeration of the added servers (Running, Finish). */
public class EnumerateRegistrators {}
