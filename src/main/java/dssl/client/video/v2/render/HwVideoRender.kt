/*
 * Decodes frames from a video frame source with a MediaCodec decoder that draws directly onto a
 * Surface built from the given SurfaceTexture. startActual configures and starts the codec, then
 * runs a loop that takes the next frame info, feeds compressed frames into codec input buffers
 * through queueFrame, and drains output buffers. The playback mode decides which outputs are
 * rendered. STREAM and IMPULSE feed every frame as it arrives. DISCRETE instead keeps a cache of
 * frames since the last key frame, replays that cache plus each new frame up to an end-of-stream
 * marker, and shows only the newest picture. Switching back to STREAM re-feeds the cache without
 * displaying it.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import androidx.annotation.RequiresApi
import dssl.client.extensions.curried
import dssl.client.util.isFormatSupported
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.source.VideoFrameSource
import dssl.client.video.v2.source.VideoFrameSource.Info
import java.nio.ByteBuffer
import timber.log.Timber

/**
 * The decoder is passed in unconfigured; this class configures, starts and stops it, and releases
 * it in closeActual.
 */
class HwVideoRender(
    source: dssl.client.video.v2.source.Source<VideoFrameSource>,
    surfaceTexture: SurfaceTexture,
    private var decoder: MediaCodec
) : AbstractVideoRender(surfaceTexture) {

    override val type: Render.Type
        get() = Render.Type.Hardware

    @Volatile
    override var playbackMode: MediaPlayer.PlaybackMode = dssl.client.video.v2.player.MediaPlayer.PlaybackMode.STREAM
        set(value) {
            if (field == value) return
            field = value
            if (value == MediaPlayer.PlaybackMode.STREAM) {
                injectCache = true
            }
        }

    companion object {

        /**
         * Timeout in microseconds, 10 ms, for every input and output dequeue, so the loop can
         * recheck stop and pause between waits.
         */
        const val TIMEOUT_USEC: Long = 10000
        /**
         * Both markers are negative, so queueFrameDecode treats either one as end of stream.
         * IGNORE_FRAME is returned when a frame was read from the source but must not be decoded.
         */
        const val END_OF_STREAM: Int = -1
        const val IGNORE_FRAME: Int = -2
    }

    /**
     * Set by setSource, including from the init block. It is read only in configure, so a new
     * source's format takes effect at the next configure in startActual.
     */
    private lateinit var format: MediaFormat

    private val surface: Surface = Surface(surfaceTexture)

    /**
     * One BufferInfo is reused by every dequeueOutputBuffer call; its size and flags are read
     * right after each call.
     */
    private val bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()

    /**
     * Copies of frames from the latest key frame onward, appended only by drainCached. It is
     * cleared on a DISCRETE key frame or a flush, and emptied by injectCached.
     */
    private var gopCache: MutableList<Frame> = mutableListOf()

    @Volatile
    private var injectCache = false

    /**
     * Number of frames queued by injectCached whose output has not yet been swallowed; STREAM
     * draining hides that many outputs before it renders again.
     */
    private var pendingInjectedFrames = 0

    /**
     * True while drainCached waits for its end-of-stream output. Any drain that sees that flag
     * flushes the codec and clears this field.
     */
    private var waitFullDrain = false

    /**
     * Takes a filler that writes one frame into an input buffer and returns its byte count or a
     * negative marker. The filler runs only if an input buffer frees within the timeout, so
     * callers must not assume it ran.
     */
    private lateinit var queueFrame: (((ByteBuffer) -> Int) -> Unit)

    init {
        setSource(source)
    }

    /**
     * Any exception from the base check or the codec's format check counts as unsupported and is
     * logged.
     */
    override fun isSourceSupported(source: dssl.client.video.v2.source.Source<VideoFrameSource>): Boolean {
        return try {
            super.isSourceSupported(source) &&
                    decoder.isFormatSupported(source.format)
        } catch (ex: Exception) {
            Timber.w(ex)
            false
        }
    }

    override fun setSource(source: dssl.client.video.v2.source.Source<VideoFrameSource>) {
        super.setSource(source)

        format = source.format
    }

    /**
     * Each pass configures and starts the codec and runs loop until stop. If any step throws,
     * finally stops the codec and the pass repeats with a fresh configure, so the worker restarts
     * decoding instead of ending.
     */
    override fun startActual() {
        while (!stop) {
            try {
                decoder.configure(format, surface, null, 0)
                decoder.start()
                resetNoFramesTimeout()
                loop()
            } catch (ex: Exception) {
                Timber.e(ex)
            } finally {
                try {
                    decoder.stop()
                } catch (ex: Exception) {
                    Timber.e(ex.message)
                }
            }
        }
    }

    override fun closeActual() {
        decoder.release()
        surface.release()
    }

    /**
     * Runs at the start of every loop, after start, because the pre-Lollipop input buffer array
     * belongs to the started codec. Currying binds queueFrameDecode to a way of fetching input
     * buffer i: getInputBuffer on API 21+, otherwise the cached array entry, cleared before use.
     */
    private fun init() {
        val frameDecode = (::queueFrameDecode).curried()
        queueFrame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frameDecode(decoder::getInputBuffer)
        } else {
            val inputBuffers = decoder.inputBuffers
            frameDecode { i ->
                inputBuffers[i].also { it.clear() }
            }
        }
    }

    /**
     * A null frame info means no frame is ready. Once the no-frames timeout passes, the delegate
     * is told and draining is skipped for that pass.
     */
    private fun loop() {
        init()
        var info: Info?
        while (!stop) {
            // A flush is handled before the pause check, so a pending flush still empties the
            // codec and the cache while paused.
            if (flushRequested) {
                decoder.flush()
                gopCache.clear()
                flushRequested = false
            }
            // While paused, nothing is read or drained; the loop only rechecks stop, flush and
            // pause.
            if (pause) continue
            if (injectCache) {
                injectCache = false
                injectCached()
            }

            info = frameSource.frameInfo
            if (info != null) {
                try {
                    delegate?.onFrameReceived()
                    resetNoFramesTimeout()
                    val newSize = info.size
                    if (sizeUpdated(newSize)) {
                        delegate?.onFrameSizeChanged(newSize)
                    }
                    // DISCRETE queues nothing here. A key frame starts a new cache, and
                    // drainCached below feeds the frame itself.
                    when (playbackMode) {
                        MediaPlayer.PlaybackMode.STREAM,
                        MediaPlayer.PlaybackMode.IMPULSE -> queueFrame {
                            frameSource.readFrame(it)
                        }
                        MediaPlayer.PlaybackMode.DISCRETE -> {
                            if (info.isKey()) gopCache.clear()
                        }
                        else -> {}
                    }
                } catch (ex: IllegalStateException) {
                    errorFunc(ex)
                }
            } else if (isNoFramesTimeout()) {
                delegate?.onNoFramesTimeout()
                continue
            }

            when (playbackMode) {
                // In IMPULSE, the first output with data calls pause(). It is rendered unless
                // frames are still being skipped.
                MediaPlayer.PlaybackMode.IMPULSE -> {
                    try {
                        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                        if (decoderStatus >= 0) {
                            val hasFrame = !stop &&
                                    (pause.not() ||
                                            playbackMode.let { m ->
                                                m == MediaPlayer.PlaybackMode.IMPULSE
                                            }) &&
                                    bufferInfo.size > 0
                            // a decoded frame ends the impulse step
                            if (hasFrame) {
                                pause()
                            }
                            // With skipFramesCount 2, the first two outputs are released
                            // unrendered as the count falls to 0, and the third is shown.
                            val doRender = hasFrame && skipFramesCount == 0

                            if (skipFramesCount != 0) {
                                skipFramesCount -= 1
                            }
                            decoder.releaseOutputBuffer(decoderStatus, doRender)
                            if (doRender) delegate?.onFrameDecoded()
                            // A codec takes no input after an end-of-stream output until it is
                            // flushed. The flush also ends any drainCached wait.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                decoder.flush()
                                waitFullDrain = false
                            }
                        }
                    } catch (ex: IllegalStateException) {
                        errorFunc(ex)
                    }
                }
                MediaPlayer.PlaybackMode.STREAM -> {
                    try {
                        // With pendingInjectedFrames 2, the next two outputs only lower it (2→1→0)
                        // and stay hidden, and the third renders. Because && short-circuits, the
                        // decrement happens only when the stop and pause checks pass.
                        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                        if (decoderStatus >= 0) {
                            // frames re-injected from the cache are decoded but not shown
                            val doRender = !stop && (pause.not() ||
                                    playbackMode.let { m ->
                                        m == MediaPlayer.PlaybackMode.IMPULSE
                                    }) &&
                                    (pendingInjectedFrames <= 0 || --pendingInjectedFrames < 0) &&
                                    bufferInfo.size > 0 &&
                                    skipFramesCount == 0
                            if (skipFramesCount != 0) {
                                skipFramesCount -= 1
                            }
                            decoder.releaseOutputBuffer(decoderStatus, doRender)
                            if (doRender) delegate?.onFrameDecoded()
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                decoder.flush()
                                waitFullDrain = false
                            }
                        }
                    } catch (ex: IllegalStateException) {
                        errorFunc(ex)
                    }
                }
                MediaPlayer.PlaybackMode.DISCRETE -> {
                    // Without a frame info there is nothing new to decode, so no drain runs.
                    if (info != null) drainCached(info)
                }
                else -> {}
            }
        }
    }

    /**
     * Chosen once at construction by SDK level; API 21+ also logs a CodecException's diagnostic
     * info. Codec IllegalStateExceptions inside the loop are only logged, so the loop continues.
     */
    private var errorFunc: ((IllegalStateException) -> Unit) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this::onError21 else this::onError16

    // Feeds the cached GOP starting at its first key frame plus the new frame,
    // then signals end of stream and shows only the last decoded frame.
    private fun drainCached(lastFrameInfo: Info) {
        waitFullDrain = true
        // index skips cached frames before the first key frame, and ends at size if the cache
        // holds none.
        var index = 0
        val size = gopCache.size
        while (index < size) {
            if (gopCache[index].isKey) break
            index++
        }

        // Decoding is possible only if the cache holds a key frame or the new frame is one.
        val isKeyFound = index < size || lastFrameInfo.isKey()
        val firstKey = index
        // rendered counts outputs. The first size - firstKey come from cached frames and stay
        // hidden. For example, size 5 with the key at index 2 feeds 3 cached frames, so only the
        // 4th output, the new frame, may render.
        var rendered = 0
        // index advances only inside a filler, so a step that found no free input buffer is
        // retried on the next pass; each pass also drains one output.
        while (waitFullDrain && !stop) {
            when {
                index < size -> queueFrame {
                    val frame = gopCache[index]
                    it.apply { rewind() }.put(frame.data)
                    ++index
                    frame.data.size
                }
                // The new frame is always read from the source. With no key frame it is dropped,
                // and IGNORE_FRAME queues an end-of-stream buffer, so nothing renders.
                index == size -> queueFrame {
                    ++index
                    if (!isKeyFound) {
                        frameSource.readFrame(it)
                        IGNORE_FRAME
                    } else {
                        // After a key frame, the new frame is copied into the cache from position
                        // 0 so later drains can replay it.
                        val cnt = frameSource.readFrame(it)
                        gopCache.add(
                            Frame(
                                it.apply { rewind() },
                                cnt,
                                lastFrameInfo.isKey()
                            )
                        )
                        cnt
                    }
                }
                // The end-of-stream marker makes the codec emit every pending output. The loop
                // ends when that flag comes back; once nothing is left to queue, passes only
                // drain.
                index == size + 1 && isKeyFound -> {
                    queueFrame {
                        ++index
                        END_OF_STREAM
                    }
                }
                else -> {
                }
            }

            try {
                val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                if (decoderStatus >= 0) {
                    val doRender = !stop && (pause.not() ||
                            playbackMode.let { m ->
                                m == MediaPlayer.PlaybackMode.IMPULSE
                            }) &&
                            (++rendered > size - firstKey) &&
                            bufferInfo.size > 0 &&
                            isKeyFound && skipFramesCount == 0
                    if (skipFramesCount != 0) skipFramesCount -= 1
                    decoder.releaseOutputBuffer(decoderStatus, doRender)
                    if (doRender) delegate?.onFrameDecoded()
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        decoder.flush()
                        waitFullDrain = false
                    }
                }
            } catch (ex: IllegalStateException) {
                errorFunc(ex)
            }
        }
    }

    // Re-feeds the cached GOP from its first key frame without showing the output.
    private fun injectCached() {
        // Leading non-key frames are dropped, and each remaining frame is removed when queued, so
        // the cache ends up empty.
        if (!gopCache.any()) return

        while (!gopCache.first().isKey) {
            gopCache.removeAt(0)
        }

        while (gopCache.any() && !stop) {
            // pendingInjectedFrames rises only when a frame is actually queued.
            queueFrame {
                val frame = gopCache.removeAt(0)
                ++pendingInjectedFrames
                it.apply { rewind() }.put(frame.data)
                frame.data.size
            }
            try {
                val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
                if (decoderStatus >= 0) {
                    // Outputs drained here are never rendered. When not stopped or paused, each
                    // one already cancels a pending count, so STREAM hides only outputs still in
                    // flight.
                    if (!stop && (pause.not() ||
                                playbackMode.let { m ->
                                    m == MediaPlayer.PlaybackMode.IMPULSE
                                })
                    ) {
                        --pendingInjectedFrames
                    }
                    if (skipFramesCount != 0) skipFramesCount -= 1
                    decoder.releaseOutputBuffer(decoderStatus, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        decoder.flush()
                        waitFullDrain = false
                    }
                }
            } catch (ex: IllegalStateException) {
                errorFunc(ex)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun onError21(ex: IllegalStateException) {
        if (ex is MediaCodec.CodecException) Timber.e(ex.diagnosticInfo)
        Timber.e(ex.message)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun onError16(ex: IllegalStateException) {
        Timber.e(ex.message)
    }

    /**
     * Dequeues one output and renders it only when not stopped, either not paused or in IMPULSE,
     * the caller's test accepts the buffer, and no skip is pending.
     */
    private fun render(showFrame: (MediaCodec.BufferInfo) -> Boolean) {
        try {
            val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC)
            if (decoderStatus >= 0) {
                val doRender = !stop && (pause.not() ||
                        playbackMode == MediaPlayer.PlaybackMode.IMPULSE) &&
                        showFrame(bufferInfo) && skipFramesCount == 0
                if (skipFramesCount != 0) skipFramesCount -= 1
                decoder.releaseOutputBuffer(decoderStatus, doRender)
                if (doRender) delegate?.onFrameDecoded()
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    decoder.flush()
                    waitFullDrain = false
                }
            }
        } catch (ex: IllegalStateException) {
            errorFunc(ex)
        }
    }

    // A negative size from the filler queues an end-of-stream buffer.
    private fun queueFrameDecode(later: (Int) -> ByteBuffer, get: (ByteBuffer) -> Int) {
        // If no input buffer frees within the timeout, nothing is read or queued. Otherwise the
        // filler's count becomes the payload length at offset 0, and the presentation time is
        // always 0.
        val decoderStatus = decoder.dequeueInputBuffer(TIMEOUT_USEC)
        if (decoderStatus >= 0) {
            val inputBuffer: ByteBuffer = later(decoderStatus)
            val chunkSize = get(inputBuffer)
            val eos = chunkSize < 0
            decoder.queueInputBuffer(
                decoderStatus,
                0,
                if (eos) 0 else chunkSize,
                0,
                if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            )
        }
    }

    /**
     * Keeps its own copy of size bytes read from the buffer's current position, so the codec's
     * input buffer can be handed back and reused. The read throws if fewer bytes remain.
     */
    class Frame(buffer: ByteBuffer, size: Int, val isKey: Boolean) {

        val data: ByteArray = ByteArray(size).apply { buffer[this, 0, size] }
    }
}
