package dssl.client.archive;

import androidx.annotation.NonNull;

import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Records;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The thread that turns the archive's day timeline into Records off the main thread. A timeline is
 * hex text, two characters a byte, one bit a second: byte i holds seconds i*8..i*8+7, lowest bit
 * first, so a whole day is 21600 characters. Jobs are kept per stream token and a newer job for a
 * token replaces one still waiting; an empty timeline only drops the waiting job. When a timeline
 * has been written into its Records, the listener is told.
 */
public class ExtractArchiveRecords extends Thread {

    private static final class Job {
        final String timeline;
        final ArchiveListener.TimelineListener listener;
        final Records records;

        Job(String timeline, ArchiveListener.TimelineListener listener, Records records) {
            this.timeline = timeline;
            this.listener = listener;
            this.records = records;
        }
    }

    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private volatile boolean cancelled = false;

    public ExtractArchiveRecords(String name) {
        super(name);
        setDaemon(true);
    }

    public void extract(@NonNull String timeline, String token, ArchiveListener.TimelineListener listener, Records records) {
        synchronized (jobs) {
            jobs.remove(token);
            if (!timeline.isEmpty())
                jobs.put(token, new Job(timeline, listener, records));
            jobs.notifyAll();
        }
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!cancelled) {
            Job job;
            synchronized (jobs) {
                while (jobs.isEmpty()) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (cancelled)
                        return;
                }
                String token = jobs.keySet().iterator().next();
                job = jobs.remove(token);
            }
            fill(job.records, job.timeline);
            if (!cancelled && job.listener != null)
                job.listener.onChangeRecords(job.records);
        }
    }

    /**
     * Writes every whole hex pair of timeline into records; a pair that is not hex counts as 0.
     */
    static void fill(Records records, String timeline) {
        synchronized (records) {
            for (int i = 0; i + 1 < timeline.length(); i += 2) {
                int high = Character.digit(timeline.charAt(i), 16);
                int low = Character.digit(timeline.charAt(i + 1), 16);
                int value = high < 0 || low < 0 ? 0 : (high << 4) | low;
                records.set(i / 2, (byte) value);
            }
        }
    }
}
