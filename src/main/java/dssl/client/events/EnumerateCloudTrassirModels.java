package dssl.client.events;

/** Progress of an enumeration of the cloud's servers (Running, Finish). */
public class EnumerateCloudTrassirModels {}
