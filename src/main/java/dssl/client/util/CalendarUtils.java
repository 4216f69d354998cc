package dssl.client.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times of the archive. Archive timestamps are microseconds since the epoch, a date is
 * local midnight in microseconds and a time of day is in seconds, unless a name says otherwise.
 */
public final class CalendarUtils {
    private static final long DAY_SECONDS = 24 * 60 * 60;

    private CalendarUtils() { }

    /** "yyyy-MM-dd" of a timestamp in microseconds, as the archive calendar lists days. */
    public static String convertToDate(long timestamp) {
        return format("yyyy-MM-dd", timestamp / 1000);
    }

    /** A timestamp in microseconds as the server's archive parameters take it. */
    public static String convertDateTime(long timestamp) {
        return format("yyyy-MM-dd'T'HH:mm:ss", timestamp / 1000);
    }

    /** The date of a timestamp in microseconds, as the user reads it. */
    public static String getDateFromMillis(long timestamp) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp / 1000));
    }

    /** Seconds of the day as "HH:mm:ss". */
    public static String getDurationString(long seconds) {
        long s = ((seconds % DAY_SECONDS) + DAY_SECONDS) % DAY_SECONDS;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** Local midnight, in milliseconds, of the day of the given milliseconds. */
    public static long getDateInMillisFromTimeInMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Today's local midnight in milliseconds. */
    public static long getCurrentDateInMillis() {
        return getDateInMillisFromTimeInMillis(System.currentTimeMillis());
    }

    /** Milliseconds since today's local midnight. */
    public static long getCurrentDayTimeInMillis() {
        long now = System.currentTimeMillis();
        return now - getDateInMillisFromTimeInMillis(now);
    }

    /** True for a timestamp (microseconds) after the epoch. */
    public static boolean isValidDate(long timestamp) {
        return timestamp > 0;
    }

    /** A moment in milliseconds for file names: "yyyyMMdd_HHmmss". */
    public static String getTimestampFor(long millis) {
        return format("yyyyMMdd_HHmmss", millis);
    }

    /** The current time for the connection log: "HH:mm:ss.SSS". */
    public static String getTimestampForLog() {
        return format("HH:mm:ss.SSS", System.currentTimeMillis());
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
