/*
 * Callback interfaces for the archive screen, grouped under one holder class: connection outcomes,
 * stream and token lifecycle, timeline data, date and time changes, a large void, playback state,
 * calendar days and unsupported features. Only TimelineListener and DateTimeListener carry a
 * shared static registry of listeners. Other interfaces are handed to their users directly.
 */
package dssl.client.screens.archive

import java.util.ArrayList
import java.util.Collections

internal class ArchiveListener {
    interface ConnectionListener {
        fun onConnect()
        fun onDisconnect()
        fun onNotArchive()
        fun onAccessDenied()
        fun onDisableServer()
        fun onRemovedServer()
    }

    interface StreamListener {
        fun onTokenChanged(old_token: String, new_token: String)
        fun onTokenRequested()
        fun onTokenRenew(token: String)
        fun onRequestingStream()
        fun onExpiredToken()
        fun onCompleteStartedRequest()
        fun onChangeStreamQuality()
        fun onChangeHardwareArchive()
        fun onStartStream()
        fun onStartContinuePlayingStream()
        fun onStopStream()
        fun onStreamTimeout()
        fun onFirstFrameSkipNoNeeded()
        fun startPlayOrSeekRequest(): Boolean
    }

    internal interface TimelineListener {
        fun onChangeIntervals(intervals: ArrayList<Interval>)
        fun onChangeRecords(records: Records)

        companion object {
            // Process-wide registry kept in a synchronized list, so single add or remove calls are
            // locked, but any iteration over it must hold the list's own lock to avoid
            // ConcurrentModificationException.
            val listeners: MutableList<TimelineListener> = Collections.synchronizedList(ArrayList())
        }
    }

    internal interface DateTimeListener {
        fun onChangeTime(time: Long)
        fun onChangeDate(date: Long)

        companion object {
            val listeners: MutableList<DateTimeListener> = Collections.synchronizedList(ArrayList())
        }
    }

    interface LargeVoidListener {
        fun onLargeVoidStart(large_void_end_time: Long)
    }

    interface StateListener {
        fun onPlaying()
        fun onSeeking()
        fun onStopped()
        fun commandWillBeSend()
        fun commandDidSended()
    }

    internal interface CalendarListener {
        fun onChangeArchiveDays()
    }

    interface FeatureListener {
        fun onEventsNotSupported()
    }
}
