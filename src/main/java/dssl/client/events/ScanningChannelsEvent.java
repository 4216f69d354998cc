package dssl.client.events;

/** Progress of the periodic channel scan (Running, Restarting, Finish). */
public class ScanningChannelsEvent {}
