package dssl.client.video.v2.render

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import dssl.client.video.v2.source.AudioFrameSource
import java.nio.ByteBuffer
import timber.log.Timber

/**
 * Plays decoded 16-bit PCM through an [AudioTrack] built from the decoder's output format.
 * Subclasses decode on the render thread and call [initTrack], [fillTrack] and [releaseTrack].
 */
abstract class AbstractAudioRender(protected val audioManager: AudioManager) :
    AbstractRender<AudioFrameSource>(), AudioRender {

    final override val priority: Int = Thread.MAX_PRIORITY

    override var delegate: AudioRenderDelegate? = null

    @Volatile private var track: AudioTrack? = null
    @Volatile private var gain: Float = 1f

    override fun setVolume(gain: Float) {
        this.gain = gain
        track?.setVolume(gain)
    }

    /**
     * Replaces the track with one for the sample rate and channel count of [format].
     */
    protected fun initTrack(format: MediaFormat) {
        releaseTrack()
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channelMask = if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
            AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding)
        track = AudioTrack(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build(),
            AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setChannelMask(channelMask)
                .setEncoding(encoding)
                .build(),
            maxOf(bufferSize, MIN_BUFFER_SIZE),
            AudioTrack.MODE_STREAM,
            audioManager.generateAudioSessionId()
        ).apply {
            setVolume(gain)
            play()
        }
    }

    /**
     * Writes the remaining bytes of [buffer]; blocks while the track's buffer is full.
     */
    protected fun fillTrack(buffer: ByteBuffer?) {
        val track = track ?: return
        if (buffer == null) return
        val size = buffer.remaining()
        val written = track.write(buffer, size, AudioTrack.WRITE_BLOCKING)
        if (written < 0) Timber.w("AudioTrack write failed: $written")
    }

    protected fun releaseTrack() {
        track?.run {
            try {
                stop()
            } catch (e: IllegalStateException) {
                Timber.w(e)
            }
            release()
        }
        track = null
    }

    override fun pauseActual() {
        track?.pause()
    }

    override fun resumeActual() {
        // Data queued while paused is dropped so playback goes on with live sound.
        track?.run {
            flush()
            play()
        }
    }

    companion object {
        private const val MIN_BUFFER_SIZE = 8192
    }
}
