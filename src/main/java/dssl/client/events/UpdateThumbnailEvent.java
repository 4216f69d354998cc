package dssl.client.events;

/** Progress of one channel's thumbnail request, shared by all its stages. */
public class UpdateThumbnailEvent {
    /** A Running handler clears it when someone waits for the thumbnail, so it is fetched anew. */
    public boolean requestWillBeIgnored = true;
}
