package dssl.client.video.v2.player

import java.io.Closeable

/**
 * Plays one media stream: video onto a surface and, when the stream has it, audio.
 */
interface Player : Pausable, Closeable {
    fun play()

    fun stop()

    fun mute()

    fun unmute()

    fun setAudioVolume(gain: Float)

    /**
     * Size of the surface the video is drawn on.
     */
    fun updateSize(width: Int, height: Int)
}
