/*
 * Decodes audio frames from a source with a platform MediaCodec and passes the decoded output to
 * the base render's audio track. The constructor stores the source format and creates a decoder
 * for its MIME type. startActual then configures and starts the decoder and runs a loop that feeds
 * compressed frames in and drains decoded buffers out, repeating the whole setup after a failure
 * until stop is set. An output format change re-initializes the track, and closeActual releases
 * the decoder.
 */
package dssl.client.video.v2.render

import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import androidx.annotation.RequiresApi
import dssl.client.util.isFormatSupported
import dssl.client.video.v2.source.AudioFrameSource
import dssl.client.video.v2.source.Source
import timber.log.Timber

class HwAudioRender(source: Source<out AudioFrameSource>, audioManager: AudioManager) : AbstractAudioRender(audioManager) {
    override val type: Render.Type = Render.Type.Hardware

    /**
     * Format of the current source; it must be set by setSource before the decoder is created,
     * because the constructor reads its MIME type.
     */
    private lateinit var format: MediaFormat

    /**
     * Reused for every dequeueOutputBuffer call; it holds the offset and size of the latest output
     * buffer.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private val decoder: MediaCodec

    init {
        // setSource has to run first: it fills format, and the MIME type read from it selects the
        // decoder.
        setSource(source)
        val mime = format.getString(MediaFormat.KEY_MIME)
        decoder = MediaCodec.createDecoderByType(mime)
    }

    /**
     * Returns false instead of throwing when either check fails with an exception, after logging
     * the cause.
     */
    override fun isSourceSupported(source: Source<out AudioFrameSource>) = try {
        super.isSourceSupported(source) && decoder.isFormatSupported(source.format)
    } catch (e: Exception) {
        Timber.w(e)
        false
    }

    override fun setSource(source: Source<out AudioFrameSource>) {
        super.setSource(source)
        format = source.format
    }

    /**
     * Each pass configures the stopped decoder afresh, so an exception in loop leads to a full
     * restart with the same format; the finally block releases the track and stops the decoder so
     * that the next configure call is allowed.
     */
    override fun startActual() {
        while (!stop) {
            try {
                decoder.configure(format, null, null, 0)
                decoder.start()
                // Clears frames buffered in the source before decoding begins.
                frameSource.clear()
                loop()
            } catch (e: Exception) {
                Timber.e(e)
            } finally {
                try {
                    releaseTrack()
                    decoder.stop()
                } catch (e: Exception) {
                    Timber.e(e.message)
                }
            }
        }
    }

    override fun closeActual() {
        decoder.release()
    }

    private fun loop() {
        // API 21 and later use the per-index buffer getters; older versions use the cached buffer
        // arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            loop21()
        else
            loop16()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun loop16() {
        // The output array is refreshed when the decoder reports INFO_OUTPUT_BUFFERS_CHANGED; the
        // input array is kept for the whole loop.
        var inputBuffers = decoder.inputBuffers
        var outputBuffers = decoder.outputBuffers
        while (!stop) {
            var info: AudioFrameSource.Info? = null
            try {
                // A failure while reading frame info is treated the same as no frame being
                // available.
                info = frameSource.frameInfo
            } catch (e: Exception) {
            }

            if (info != null && delegate != null)
                delegate?.onAudioAvailable()

            // While paused, neither input nor output is processed, but the delegate is still told
            // when audio is available.
            if (pause)
                continue

            if (info != null) {
                try {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_USEC)
                    if (index >= 0) {
                        val buffer = inputBuffers[index]
                        buffer.clear()
                        var size = frameSource.readFrame(buffer)
                        // A negative read size marks end of stream: for example -1 becomes an
                        // empty input of size 0 queued with BUFFER_FLAG_END_OF_STREAM.
                        val endOfStream = size < 0
                        if (endOfStream)
                            size = 0

                        decoder.queueInputBuffer(index, 0, size, info.presentationTime, if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                } catch (e: IllegalStateException) {
                    Timber.e(e.message)
                }
            }

            try {
                var index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                // The track is (re)initialized from the decoder's reported output format.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val format = decoder.outputFormat
                    initTrack(format)
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = decoder.outputBuffers
                } else if (index >= 0) {
                    if (!stop && !pause && bufferInfo.size > 0) {
                        val buf = outputBuffers[index]
                        // Limit and then position restrict the buffer to the valid bytes; offset 0
                        // with size 4096 exposes bytes 0 to 4095.
                        buf.limit(bufferInfo.offset + bufferInfo.size)
                        buf.position(bufferInfo.offset)
                        fillTrack(buf)
                    }
                    // Every dequeued output buffer goes back to the codec, even when it was
                    // skipped because of pause, stop or zero size; otherwise the codec would run
                    // out of output buffers.
                    decoder.releaseOutputBuffer(index, false)
                }
            } catch (e: IllegalStateException) {
                Timber.e(e.message)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun loop21() {
        while (!stop) {
            var info: AudioFrameSource.Info? = null
            try {
                info = frameSource.frameInfo
            } catch (e: Exception) {
            }

            if (info != null && delegate != null)
                delegate?.onAudioAvailable()

            if (pause)
                continue

            if (info != null) {
                try {
                    val index = decoder.dequeueInputBuffer(TIMEOUT_USEC)
                    if (index >= 0) {
                        // getInputBuffer returns an already cleared buffer, so no clear call is
                        // needed here.
                        val buffer = decoder.getInputBuffer(index)
                        var size = frameSource.readFrame(buffer)
                        val endOfStream = size < 0
                        if (endOfStream)
                            size = 0

                        decoder.queueInputBuffer(index, 0, size, info.presentationTime, if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                } catch (e: IllegalStateException) {
                    // CodecException carries extra diagnostic info, which is logged before the
                    // message.
                    if (e is MediaCodec.CodecException) {
                        Timber.e(e.diagnosticInfo)
                    }
                    Timber.e(e.message)
                }
            }

            try {
                var index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val format = decoder.outputFormat
                    initTrack(format)
                } else if (index >= 0) {
                    if (!stop && !pause && bufferInfo.size > 0) {
                        // getOutputBuffer already sets position and limit to the valid data, so no
                        // slicing is done here.
                        val buf = decoder.getOutputBuffer(index)
                        fillTrack(buf)
                    }
                    decoder.releaseOutputBuffer(index, false)
                }
            } catch (e: IllegalStateException) {
                if (e is MediaCodec.CodecException) {
                    Timber.e(e.diagnosticInfo)
                }
                Timber.e(e.message)
            }
        }
    }

    companion object {
        /**
         * Dequeue timeout in microseconds, so each input or output wait lasts at most 10 ms.
         */
        const val TIMEOUT_USEC = 10000L
    }

}
