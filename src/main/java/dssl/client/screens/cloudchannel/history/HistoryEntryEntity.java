package dssl.client.screens.cloudchannel.history;

/**
 * One row of the health history: when it happened, whether the connection was bad (isRed != 0),
 * and the last SD card and connection texts the cloud reported up to then.
 */
public class HistoryEntryEntity {
    public final long timestamp;
    public final int isRed;
    public final String sdCardCondition;
    public final String healthCondition;

    public HistoryEntryEntity(long timestamp, int isRed, String sdCardCondition, String healthCondition) {
        this.timestamp = timestamp;
        this.isRed = isRed;
        this.sdCardCondition = sdCardCondition;
        this.healthCondition = healthCondition;
    }
}
