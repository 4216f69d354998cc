/*
 * Keeps one day's recordings as a bitset indexed by time, where a set bit means a record exists at
 * that time, plus an optional string of hex activity digits. The bitset is filled a byte at a time
 * through set, and the lookups then derive intervals from runs of set bits. The pixel-based lookup
 * also groups seconds by activity level. Both fields are mutable and copied by clone.
 */
package dssl.client.screens.archive

import android.annotation.SuppressLint

import java.util.BitSet

internal class Records : Cloneable {

    companion object {
        @JvmStatic
        private val BIT_MASK = intArrayOf(0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80)
    }

    private var timeline: BitSet = BitSet(Constants.SECONDS_IN_DAY)

    var activities = ""

    /**
     * Unpacks one byte into eight timeline slots: bit i of data goes to index*8+i, so index 2
     * fills slots 16 to 23.
     */
    operator fun set(index: Int, data: Byte) {
        for (i in 0..7) timeline.set(index * 8 + i, data.toInt() and BIT_MASK[i] != 0)
    }

    /**
     * Returns the run of set bits around time: finish is the first clear slot after time, start is
     * one past the nearest clear slot below it. With slots 5 to 9 set and time 7 the result is 5
     * to 10. Slot 0 is never tested, so a run reaching the bottom starts at 0.
     */
    fun getRecordAtTime(time: Long): Interval? {
        if (!hasRecordAtTime(time)) return null
        val interval = Interval(0, timeline.nextClearBit(time.toInt()).toLong())
        for (i in time downTo 1) if (!hasRecordAtTime(i)) {
            interval.start = i + 1
            break
        }
        return interval
    }

    @SuppressLint("NewApi")
    fun lastRecordTime(): Long = timeline.previousSetBit(Constants.SECONDS_IN_DAY).toLong()

    private fun hasRecordAtTime(time: Long)
            : Boolean = if (time >= timeline.length()) false else timeline[time.toInt()]

    /**
     * Grows an interval in steps of seconds_per_pixel from time while each step holds a record and
     * stays below max_interval_time. When activities is non-empty, a step's level is the highest
     * hex digit among its recorded slots, and growth stops at the first step whose level differs.
     * Example: width 10, the first step has three records with digits 2, a, 1, giving level 10;
     * the next step has digit 3, so the result is time to time+10 with activity 10.
     */
    fun getRecordAtTime(time: Int, seconds_per_pixel: Int, max_interval_time: Int): Interval?
    {
        val end_time = time + seconds_per_pixel
        val range = getRecordsForTimeInRange(time, end_time)
        range ?: return null
        if (range.cardinality() == 0) return null
        val interval = Interval(time.toLong(), end_time.toLong())

        var activity: Int
        var activity_position: Int
        if (activities.isEmpty()) {
            // Without activity data, the level stays at the Interval default.
            activity = interval.activity
            activity_position = 0
        } else {
            activity = 0
            activity_position = getActivityPosition(time)
        }

        var i = time
        while (i < max_interval_time)
        {

            var mask = range
            if (i != time)
            {
                mask = getRecordsForTimeInRange(i, i + seconds_per_pixel)
                mask ?: break
                if (mask.cardinality() == 0) break
            }

            if (activities.isNotEmpty())
            {
                val cardinality = mask.cardinality()
                var activity_tmp = 0
                for (n in 0 until cardinality) {
                    // Digits past the end of activities are ignored instead of throwing.
                    if (activity_position + n >= activities.length) break
                    activity_tmp = Math.max(
                            activity_tmp,
                            intFromHexChar(activities[activity_position + n]))
                }

                activity_position += cardinality
                if (i != time && activity_tmp != activity) break
                activity = activity_tmp
            }

            interval.finish = (i + seconds_per_pixel).toLong()
            i += seconds_per_pixel
        }
        interval.activity = activity
        return interval
    }

    /**
     * Counts the set bits before time, which is where that time's digits begin in activities: the
     * string is read as one digit per set bit, in order.
     */
    private fun getActivityPosition(time: Int): Int {
        val range = timeline[0, time]
        return range?.cardinality() ?: 0
    }

    /**
     * Returns the slots of the range rebased to start at zero, clamped to the timeline's length.
     * The result is null when start_time is negative or past the last set bit, and reversed bounds
     * are swapped.
     */
    private fun getRecordsForTimeInRange(start_time: Int, end_time: Int): BitSet? {
        if (start_time < 0 || start_time >= timeline.length()) return null
        val end = timeline.length().coerceAtMost(end_time)
        return if (start_time > end) timeline[end, start_time] else timeline[start_time, end]
    }

    fun hasRecordAtTimeRange(start_time: Int, end_time: Int): Boolean
    {
        val range = getRecordsForTimeInRange(start_time, end_time)
        return range != null && !range.isEmpty
    }

    public override fun clone(): Records
    {
        val clone = Records()
        // Copies the bitset so that set on the clone leaves this instance untouched.
        clone.timeline = timeline.clone() as BitSet
        clone.activities = String(activities.toCharArray())
        return clone
    }

    /**
     * Maps 0-9, a-f and A-F to 0 to 15, and any other character to 0.
     */
    private fun intFromHexChar(c: Char): Int
    {
        val x_0 = '0'.code
        val x_9 = '9'.code
        val x_a = 'a'.code
        val x_f = 'f'.code
        val x_A = 'A'.code
        val x_F = 'F'.code

        return if (x_0 <= c.code && c.code <= x_9) c.code - x_0
        else if (x_a <= c.code && c.code <= x_f) c.code - x_a + 10
        else if (x_A <= c.code && c.code <= x_F) c.code - x_A + 10
        else 0
    }
}
