package dssl.client.events;

/** Progress of an enumeration of the cloud's cameras (Running, Processed, Complete, Finish, Failed). */
public class EnumerateCloudCameras {}
