/*
 * Common contract for audio and video renders: a pausable, closeable component that reads frames
 * from a Source of S, reports whether it is hardware or software, and can be started, stopped,
 * flushed and pointed at another source.
 */
package dssl.client.video.v2.render

import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.player.Pausable
import dssl.client.video.v2.source.FrameSource
import dssl.client.video.v2.source.Source
import java.io.Closeable

interface Render<S : FrameSource> : Pausable, Closeable {
    val type: Type

    var playbackMode: MediaPlayer.PlaybackMode

    /**
     * Flushes all data that are passed through this render component.
     */
    fun flush()

    fun isSourceSupported(source: Source<out S>): Boolean

    fun setSource(source: Source<out S>)

    fun start(paused: Boolean = false)

    fun stop()

    enum class Type {
        Software,
        Hardware
    }
}
