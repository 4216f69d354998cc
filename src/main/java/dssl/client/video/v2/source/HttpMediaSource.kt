/*
 * Wraps an HTTP URI into a media source made of a JPEG video track and, on request, an AAC audio
 * track, each of which starts downloading as soon as it is constructed. Errors from both tracks
 * are fed into one shared subject, which consumers read on the IO scheduler. The factory's Single
 * emits this object once the first frame size arrives and the video format is built. If that wait
 * fails or is disposed, both tracks are closed. Audio readiness is exposed separately through
 * audio and is not awaited by the factory.
 */
package dssl.client.video.v2.source

import android.media.MediaFormat
import android.net.Uri

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer

class HttpMediaSource private constructor(override val uri: Uri,
                                          withAudio: Boolean) : MediaSource {
    override val container: String = "HTTP"

    init {
        // Only an "http" scheme in any letter case passes, so "https" throws
        // IllegalArgumentException; this check relies on container being initialised on the line
        // above it.
        require(uri.scheme.equals(container, ignoreCase = true)) {
            "Illegal URI scheme ${uri.scheme}"
        }
    }

    /**
     * Must be declared before videoSource and audioSource, because their init blocks subscribe it
     * to their sources' errors during construction.
     */
    private val errorPublisher: PublishSubject<Throwable> = PublishSubject.create()

    private val videoSource = JpegVideoSource()
    override val video: Source<VideoFrameSource> = videoSource

    private val audioSource = if (withAudio) AacAudioSource() else null

    override val errorEvents: Observable<Throwable>
        get() = errorPublisher.observeOn(Schedulers.io())

    /**
     * Emits the audio track only after its format is known, errors if its config stream fails
     * first, and is empty when audio was not requested.
     */
    override val audio: Maybe<out Source<AudioFrameSource>>
        get() = audioSource?.ready?.toSingleDefault(audioSource)?.toMaybe() ?: Maybe.empty()

    override fun clear() {
        videoSource.frameSource.clear()
        audioSource?.frameSource?.clear()
    }

    override fun close() {
        videoSource.close()
        audioSource?.close()
    }

    protected fun finalize() {
        close()
    }

    /**
     * Completes when the video format is known; on error or disposal both tracks are closed so
     * their downloads do not keep running with no owner.
     */
    private fun getReady() = videoSource.ready
            .doOnError { close() }
            .doOnDispose { close() }
            .toSingleDefault(this)!!

    private inner class JpegVideoSource: Source<VideoFrameSource> {
        override val codec = "MJPEG"
        private val source: JpegSource = when(uri.query.isNullOrEmpty()) {
            true -> MotionJpegSource(uri)
            else -> RapidFireJpegSource(uri)
        }

        @Suppress("UNUSED")
        override lateinit var format: MediaFormat

        private val readyState = CompletableSubject.create()

        val ready: Completable
            get() = readyState.hide()

        init {
            // Error forwarding is wired before startDownload so that errors raised early in the
            // download still reach errorPublisher.
            source.errorEvents.subscribe(errorPublisher)
            source.startDownload()

            // Every distinct frame size rebuilds format; only the first completes readyState, and
            // later onComplete calls are no-ops. An error after completion is dropped by the
            // hasComplete check.
            source.sizeUpdates.subscribeBy(
                    onError = {
                        if (!readyState.hasComplete())
                            readyState.onError(it)
                    },
                    onNext = { frameSize ->
                        format = MediaFormat.createVideoFormat("video/mjpg", frameSize.width, frameSize.height)
                        readyState.onComplete()
                    }
            )
        }

        override val frameSource: VideoFrameSource
            get() = source

        override fun close() {
            source.close()
        }
    }

    private inner class AacAudioSource: Source<AudioFrameSource> {
        override val codec: String = "AAC"
        private val source: AacSource = AacSource(uri)

        @Suppress("UNUSED")
        override lateinit var format: MediaFormat

        private val readyState = CompletableSubject.create()

        val ready: Completable
            get() = readyState.hide()

        override val frameSource: AudioFrameSource
            get() = source

        init {
            source.errorEvents.subscribe(errorPublisher)
            source.startDownload()

            source.configUpdates.subscribeBy(
                    onError = {
                        if (!readyState.hasComplete())
                            readyState.onError(it)
                    },
                    onNext = { config ->
                        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                                config.sampleRate, config.channelCount).apply {
                            // The AAC codec-specific data is passed as "csd-0", so the decoder can
                            // be configured without parsing the stream itself.
                            setByteBuffer("csd-0", ByteBuffer.wrap(config.description))
                            setInteger(MediaFormat.KEY_AAC_PROFILE, config.profile)
                            // The "is-adts" key is set only for ADTS-framed streams; raw AAC
                            // leaves it unset.
                            if(config.isAdts) {
                                setInteger("is-adts", 1)
                            }
                        }
                        readyState.onComplete()
                    }
            )
        }
        override fun close() {
            source.close()
        }
    }

    companion object Factory {
        /**
         * The overload also lets Java call create(uri), with withAudio defaulting to false.
         */
        @JvmOverloads
        @JvmStatic
        fun create(uri: Uri, withAudio: Boolean = false): Single<HttpMediaSource> = HttpMediaSource(uri, withAudio)
                .getReady()
    }
}
