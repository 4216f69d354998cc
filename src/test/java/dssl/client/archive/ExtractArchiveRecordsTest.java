/*
 * Feeds a one-day hex timeline to ExtractArchiveRecords on its own thread, waits for the listener
 * to be handed the filled Records, and checks the intervals built from the set bits.
 */
package dssl.client.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ExtractArchiveRecordsTest {

    @Test
    public void aDayTimelineBecomesRecordsAndTheListenerIsTold() throws Exception {
        // Byte 2 = 0x05 records seconds 16 and 18; bytes 3 and 4 = 0xff record seconds 24..39.
        StringBuilder timeline = new StringBuilder("000005ffff");
        while (timeline.length() < 21600) timeline.append("00");
        // The listener runs on the extractor's thread, so the queue passes the result to the test,
        // and poll waits up to 5 s.
        BlockingQueue<Records> told = new ArrayBlockingQueue<>(1);
        ArchiveListener.TimelineListener listener = new ArchiveListener.TimelineListener() {
            @Override public void onChangeIntervals(ArrayList<Interval> intervals) { }
            @Override public void onChangeRecords(Records records) { told.add(records); }
        };
        Records records = new Records();
        ExtractArchiveRecords extractor = new ExtractArchiveRecords("test");
        extractor.start();
        try {
            extractor.extract(timeline.toString(), "token", listener, records);
            assertSame(records, told.poll(5, TimeUnit.SECONDS));
        } finally {
            // cancel runs even when the wait or assertion fails, so the extractor thread is
            // stopped.
            extractor.cancel();
        }
        // Second 17 falls between the set bits for 16 and 18.
        assertNull(records.getRecordAtTime(17));
        Interval interval = records.getRecordAtTime(30);
        assertEquals(24, interval.getStart());
        // The finish is exclusive: second 39 is the last recorded second, so it is 40.
        assertEquals(40, interval.getFinish());
        assertEquals(39, records.lastRecordTime());
        assertTrue(records.hasRecordAtTimeRange(16, 17));
    }
}
