package dssl.client.events;

/** A server's GUID, and with it its connection key, has changed. */
public class ChangeServerGuidEvent {
    public String oldServerConnectionKey;
    public String newServerConnectionKey;
    public String oldServerGuid;
    public String newServerGuid;
}
