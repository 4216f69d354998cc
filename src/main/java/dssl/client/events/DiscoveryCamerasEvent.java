package dssl.client.events;

/** Progress of the LAN discovery of cameras (Running, Finish). */
public class DiscoveryCamerasEvent {}
