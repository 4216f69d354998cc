package dssl.client.events;

/** The set of channels in the settings has changed. */
public class ChannelsModified {}
