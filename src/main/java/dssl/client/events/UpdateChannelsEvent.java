package dssl.client.events;

/** A server's channel list has been updated (Complete). */
public class UpdateChannelsEvent {}
