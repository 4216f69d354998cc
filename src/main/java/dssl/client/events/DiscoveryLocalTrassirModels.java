package dssl.client.events;

/** Progress of the LAN discovery of video servers (Running, Finish). */
public class DiscoveryLocalTrassirModels {}
