package dssl.client.events;

import dssl.client.restful.ChannelId;

/** Progress of an enumeration of channels (Produced, Running, Processed, Finish). */
public class EnumerateChannels {
    /** What the channel producers enumerate; without params, every channel. */
    public static class Params {
        /** Only this channel, when set. */
        public ChannelId channelId = null;
        public boolean allowFromDisabledServers = true;
        public boolean allowFromOfflineServers = true;
        public boolean allowFromCcmServers = true;
        /** Channels with no stream available. */
        public boolean allowZombieChannels = true;
    }
}
