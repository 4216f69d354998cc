package dssl.client.network;

/**
 * Retrofit service of the video server's archive events (TrassirApi.getArchiveApi). The archive
 * screens reach /archive_events through the request executor, so it declares no call yet.
 */
public interface ArchiveEventsService {
}
