/*
 * Plays a media stream from an RTSP or HTTP URI onto a SurfaceTexture, with optional audio. The
 * factory opens the source first and then picks a video render: a hardware codec when one is
 * found, otherwise a software JPEG or YUV decoder chosen by MIME type. The audio render arrives
 * later through an Rx pipe on the io scheduler, and the player installs it under a lock. Play,
 * pause, resume, stop and mute are passed on to both renders. The renders call back through the
 * delegate methods, which emit player events. changeConfig swaps in a new source while reusing or
 * replacing the renders, and close cancels the job before releasing renders and source.
 */
package dssl.client.video.v2.player

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock


import dssl.client.util.getHwCodec
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.render.AudioRender
import dssl.client.video.v2.render.AudioRenderDelegate
import dssl.client.video.v2.render.HwAudioRender
import dssl.client.video.v2.render.HwVideoRender
import dssl.client.video.v2.render.JpegSoftRender
import dssl.client.video.v2.render.Render
import dssl.client.video.v2.render.VideoRender
import dssl.client.video.v2.render.VideoRenderDelegate
import dssl.client.video.v2.render.YuvSoftRender
import dssl.client.video.v2.source.AudioFrameSource
import dssl.client.video.v2.source.HttpMediaSource
import dssl.client.video.v2.source.MediaSource
import dssl.client.video.v2.source.RtspMediaSource
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.rx2.rxCompletable

import timber.log.Timber

/**
 * After construction the player owns mediaSource, videoRender and whatever audio render the
 * supplier yields, and close releases all of them. The supplier is subscribed in init, so audio
 * may be missing for a while after playback starts.
 */
@Suppress("unused")
class MediaPlayer @JvmOverloads constructor(
    private val surfaceTexture: SurfaceTexture,
    private val audioManager: AudioManager,
    private var mediaSource: MediaSource,
    private var videoRender: VideoRender,
    audioRenderSupplier: Maybe<out AudioRender> = Maybe.empty()
) : Player, VideoRenderDelegate, AudioRenderDelegate, CoroutineScope {

    /**
     * Only play leaves STOPPED; pause and resume do nothing while STOPPED, so a stopped player
     * must be started with play, not resume.
     */
    enum class PlayState {
        STOPPED, PAUSED, PLAYING
    }

    /** Media player configuration */
    data class Config @JvmOverloads constructor(
        val uri: Uri,
        val withAudio: Boolean = false,
        val creationTimeout: Long = DEFAULT_CREATION_TIMEOUT,
        val hardwareAccelerated: Boolean = true
    ) {
        /**
         * The MIME constants are compared with the format's KEY_MIME in createVideoRender to
         * choose a software decoder.
         */
        companion object Type {
            const val DEFAULT_CREATION_TIMEOUT = 30_000L
            const val MIME_TYPE_H264 = "video/avc"
            const val MIME_TYPE_MJPEG = "video/mjpg"
        }
    }

    /**
     * The mode is stored on the video render, and getBestSuitableVideoRender copies it onto any
     * replacement render.
     */
    enum class PlaybackMode {
        STREAM, DISCRETE, IMPULSE,
        /** Archive timeline playback: frames are shown at the rate they come, never limited. */
        ARCHIVE
    }

    /**
     * FirstFrameReceived, FirstFrameDecoded and AudioAvailable are emitted once each until their
     * flags are reset by play, stop or a render change.
     */
    sealed class Event {
        data class SizeChange(val size: FrameSize) : Event()
        object NoSignal : Event()
        object AudioAvailable : Event()
        object Connected : Event()
        object FirstFrameReceived : Event()
        object FirstFrameDecoded : Event()
    }

    companion object Factory {
        /** A frame time limit that limits nothing: every frame is shown. */
        const val timeoutNone = 0

        /** Create player with config */
        fun playerWithConfig(
            config: Config,
            surfaceTexture: SurfaceTexture,
            audioManager: AudioManager
        ): Single<MediaPlayer> {
            // If building the video render throws inside map, the render (if any) and the source
            // are closed and the exception becomes the Single's error.
            return createSource(config).map { source ->
                var render: VideoRender? = null
                try {
                    render = createVideoRender(
                        source.video, surfaceTexture, useSoft = !config.hardwareAccelerated
                    )
                    // This only describes the mapping; the HwAudioRender is built when the
                    // player's init subscribes and the source's audio Maybe succeeds.
                    val audioRenderSingle = source.audio.map { HwAudioRender(it, audioManager) }
                    MediaPlayer(surfaceTexture, audioManager, source, render, audioRenderSingle).apply {
                        // Save hardware accelerated flag as defined in config for future
                        hardwareAccelerated = config.hardwareAccelerated
                    }
                } catch (e: Exception) {
                    // render is still null when createVideoRender itself threw, so only the source
                    // is closed in that case.
                    render?.close()
                    source.close()
                    throw e
                }
            }
        }

        /**
         * Every branch gets the same timeout; an unknown scheme such as "file" fails at once with
         * IllegalArgumentException, before any timeout can apply.
         */
        private fun createSource(config: Config): Single<out MediaSource> {
            return when (config.uri.scheme) {
                "rtsp" -> RtspMediaSource
                    .create(config.uri, config.withAudio)
                    .timeout(config.creationTimeout, TimeUnit.MILLISECONDS)
                "http" -> HttpMediaSource
                    .create(config.uri, config.withAudio)
                    .timeout(config.creationTimeout, TimeUnit.MILLISECONDS)
                else -> Single
                    .error<MediaSource>(IllegalArgumentException("Unknown URI scheme"))
                    .timeout(config.creationTimeout, TimeUnit.MILLISECONDS)
            }
        }

        /**
         * Create video render with support of codec specified in mediaFormat.
         *
         * @param source for which video render will be created.
         * @param surfaceTexture on which video frame will be presented.
         * @param useSoft if `true` render use software decoder but not hardware when possible.
         * @return video render object or throw exception if given format is not supported.
         */
        internal fun createVideoRender(
            source: Source<out VideoFrameSource>,
            surfaceTexture: SurfaceTexture,
            useSoft: Boolean = false
        ): VideoRender = source.format.run {
            // When useSoft is true no hardware lookup is made; a null codec from either path falls
            // through to the software decoders.
            val codec = if (!useSoft) getHwCodec(this, surfaceTexture) else null
            if (codec == null) {
                // For example MJPEG gets JpegSoftRender and H.264 gets YuvSoftRender, while any
                // other MIME type with no hardware codec throws.
                when (getString(MediaFormat.KEY_MIME)) {
                    Config.MIME_TYPE_MJPEG -> JpegSoftRender(source, surfaceTexture)
                    Config.MIME_TYPE_H264 -> YuvSoftRender(source, surfaceTexture)
                    else -> throw IllegalArgumentException(
                        "Unsupported mime type ${getString(MediaFormat.KEY_MIME)}"
                    )
                }
            } else {
                HwVideoRender(source, surfaceTexture, codec)
            }
        }
    }

    /** The [Uri] of the media that is currently being played */
    val uri: Uri get() = mediaSource.uri

    /** Current [PlaybackMode] in player */
    var playbackMode: PlaybackMode
        get() = videoRender.playbackMode
        set(value) {
            videoRender.playbackMode = value
        }

    /**
     * audioRender is assigned from io-scheduler threads in init and in
     * setBestSuitableAudioRenderAsync, while the player's public methods read it from the caller's
     * thread, so every access goes through this lock.
     */
    private val audioRenderLock = ReentrantLock()

    private var audioRender: AudioRender? = null
    /**
     * Muting pauses the audio render rather than changing its volume; pause and resume skip audio
     * while muted, so muted audio stays paused until unmute.
     */
    private var isMuted: Boolean = false

    /**
     * These flags make each "first" event fire once per playback cycle.
     */
    private var firstFrameReceived = false
    private var firstFrameDecoded = false
    private var firstAudioArrived = false

    /** Get current play state */
    var playState = PlayState.STOPPED
        private set

    /**
     * If true player will register frame timeout events if no frames was received
     */
    var registerFrameTimeout = true

    /**
     * If true player will try to replace software video render with hardware accelerated one
     */
    internal var hardwareAccelerated = true

    /** Least time in milliseconds between two shown frames; [timeoutNone] shows all. */
    @Volatile private var frameTimeLimit = timeoutNone
    /**
     * Uptime in milliseconds of the last frame let through by onFrameReceived; starting at zero
     * means the first frame always passes.
     */
    private var lastShownFrameTime = 0L

    /**
     * Assigned in init and replaced on every render change; disposing it drops a pending audio
     * setup.
     */
    private lateinit var audioRenderPipe: Disposable

    /**
     * Serialized because the delegate callbacks that call onNext may come from different render
     * threads.
     */
    private val playerEvents: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    /**
     * close cancels this job and waits for it before releasing anything.
     */
    internal val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job
    /**
     * Serializes changeConfig calls so the previous setup is cancelled and awaited before the next
     * one is stored.
     */
    internal val setupRendersJobMutex = Mutex()

    internal var setupRendersJob: Job? = null

    /** Start playing the current media */
    override fun play() {
        Timber.d("Player -> play $playState")
        // Resets the decoded and audio flags so those events fire again; firstFrameReceived is
        // reset only by stop and by a render change.
        if (playState == PlayState.STOPPED) {
            firstFrameDecoded = false
            firstAudioArrived = false
            videoRender.start()
            audioRenderLock.withLock {
                // audioRender may still be null here; init's onSuccess starts a late-arriving
                // render when the state is no longer STOPPED.
                audioRender?.start(isMuted)
            }
            playState = PlayState.PLAYING
            Timber.d("Player <- play $playState")
        }
    }

    /** Pause the current media and audio playback */
    override fun pause() {
        if (playState != PlayState.STOPPED) {
            videoRender.pause()
            // While muted the audio render is already paused by mute, so it is left alone.
            if (!isMuted) {
                audioRenderLock.withLock {
                    audioRender?.pause()
                }
            }
            playState = PlayState.PAUSED
        }
    }

    /** Resume paused playback */
    override fun resume() {
        if (playState != PlayState.STOPPED) {
            videoRender.resume()
            // Muted audio stays paused; unmute resumes it later if the player is then PLAYING.
            if (!isMuted) {
                audioRenderLock.withLock {
                    audioRender?.resume()
                }
            }
            playState = PlayState.PLAYING
        }
    }

    /** Stop the current media playback */
    override fun stop() {
        Timber.d("Player -> stop $playState")
        // Resets all three first-event flags, so the next play reports first frame, first decode
        // and audio again.
        if (playState != PlayState.STOPPED) {
            videoRender.stop()
            audioRenderLock.withLock {
                audioRender?.stop()
            }
            playState = PlayState.STOPPED
            firstFrameReceived = false
            firstAudioArrived = false
            firstFrameDecoded = false
            Timber.d("Player <- stop $playState")
        }
    }

    /** Release all resources associated with this player */
    override fun close() {
        // Returns at once; the release runs on GlobalScope after the job has been cancelled and
        // joined. The source is closed last, after both renders and the audio pipe, whose dispose
        // action may close an older audio render.
        GlobalScope.launch {
            job.cancelAndJoin()

            videoRender.close()
            audioRenderPipe.dispose()
            audioRenderLock.withLock { audioRender?.close() }
            mediaSource.close()
        }
    }

    override fun mute() {
        if (!isMuted) {
            // Pausing is safe even when stopped or paused; the flag is what keeps audio silent
            // through later resume calls.
            audioRenderLock.withLock { audioRender?.pause() }
            isMuted = true
        }
    }

    override fun unmute() {
        if (isMuted) {
            // When paused, audio is not resumed here; the next resume will do it because isMuted
            // is then false.
            if (playState == PlayState.PLAYING) {
                audioRenderLock.withLock { audioRender?.resume() }
            }
            isMuted = false
        }
    }

    override fun setAudioVolume(gain: Float) {
        audioRenderLock.withLock {
            audioRender?.setVolume(gain)
        }
    }

    /** Show frames no closer than [timeout] milliseconds apart; the others are dropped. */
    fun limitTimeout(timeout: Int) {
        // Read on the render's callback thread in onFrameReceived, hence the volatile field. For
        // example limitTimeout(500) lets through at most about two frames per second.
        frameTimeLimit = timeout
    }

    /** Show every frame. */
    fun maxSpeed() = limitTimeout(timeoutNone)

    fun skipFrames(count: Int) {
        videoRender.skipFrames(count)
    }

    fun clearCache() {
        mediaSource.clear()
        videoRender.flush()
        audioRenderLock.withLock { audioRender?.flush() }
    }

    override fun updateSize(width: Int, height: Int) {
        videoRender.updateSize(width, height)
    }

    val events: Observable<Event>
        get() = playerEvents.observeOn(Schedulers.computation())

    val streamDescription: String
        get() {
            // Produces text such as "<container>, <codec>" from the current source.
            val sb = StringBuilder()

            val container = mediaSource.container
            sb.append("$container, ")

            val codec = mediaSource.video.codec
            sb.append(codec)

            return sb.toString()
        }

    fun changeConfig(config: Config): Completable {
        // Captured before the new source opens, so the new renders are restored to the state the
        // player had at the call.
        val oldPlayState = playState
        return createSource(config).flatMapCompletable { source ->
            val setup = runBlocking {
                setupRendersJobMutex.withLock {
                    // Drops any audio setup still pending from an earlier change before a new one
                    // begins.
                    audioRenderPipe.dispose()

                    // Waits for the previous setup to finish cancelling so two setups never swap
                    // renders at the same time.
                    setupRendersJob?.cancelAndJoin()
                    val newJob = async {
                        setupBestSuitableRenders(source, oldPlayState)
                    }

                    // If the player was closed meanwhile, the new source is closed here.
                    if (job.isCancelled) {
                        source.close()
                    }

                    setupRendersJob = newJob
                    return@runBlocking newJob
                }
            }

            // The Completable finishes when the setup does, and errors from the setup, including
            // cancellation, reach the subscriber through await.
            return@flatMapCompletable rxCompletable {
                setup.await()
            }
        }
    }

    override fun onFrameSizeChanged(size: FrameSize) {
        playerEvents.onNext(Event.SizeChange(size))
    }

    override fun onFrameDecoded() {
        if (!firstFrameDecoded) {
            firstFrameDecoded = true
            playerEvents.onNext(Event.FirstFrameDecoded)
        }
    }

    /**
     * NoSignal is emitted only while registerFrameTimeout is true; otherwise the timeout is
     * ignored.
     */
    override fun onNoFramesTimeout() {
        if (registerFrameTimeout) {
            playerEvents.onNext(Event.NoSignal)
        }
    }

    override fun onAudioAvailable() {
        if (!firstAudioArrived) {
            firstAudioArrived = true
            playerEvents.onNext(Event.AudioAvailable)
        }
    }

    override fun onFrameReceived() {
        // Throttling example: with a limit of 200 and the last shown frame at 1000, a frame at
        // 1150 is skipped (150 < 200), and a frame at 1210 is shown, setting lastShownFrameTime to
        // 1210.
        if (frameTimeLimit > timeoutNone) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastShownFrameTime < frameTimeLimit) videoRender.skipFrames(1) else lastShownFrameTime = now
        }
        if (!firstFrameReceived) {
            firstFrameReceived = true
            playerEvents.onNext(Event.FirstFrameReceived)
        }
    }

    /* Initialization */

    init {
        // The delegate is set before audio is subscribed, so video callbacks reach the player from
        // the start.
        videoRender.delegate = this
        audioRenderPipe = audioRenderSupplier
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribeBy(onError = {
                Timber.w(it, "Can't create audio")
            }, onSuccess = { audio ->
                audioRenderLock.withLock {
                    // A render that arrives after play starts at once, and true is passed when
                    // muted or paused, the same way play passes isMuted; while STOPPED it waits
                    // for play.
                    audio.delegate = this
                    if (playState != PlayState.STOPPED) {
                        audio.start(isMuted || playState == PlayState.PAUSED)
                    }
                    audioRender = audio
                }
            })
    }

    internal suspend fun setupBestSuitableRenders(source: MediaSource, oldPlayState: PlayState) {
        // Pauses both renders during the swap; the state becomes PAUSED unless the player was
        // stopped.
        pause()

        firstFrameDecoded = false
        firstAudioArrived = false
        firstFrameReceived = false

        var renderToReplace: VideoRender? = null

        try {
            renderToReplace = getBestSuitableVideoRender(source.video, videoRender, oldPlayState)
            // Cancellation point: a cancelled setup throws here, and the catch closes the new
            // render and the new source.
            yield()
        } catch (e: Exception) {
            // When the current render was reused through setSource it is the same object and must
            // stay open.
            if (renderToReplace != videoRender) {
                renderToReplace?.close()
            }
            source.close()
            throw e
        }

        // The old source is closed only after a render for the new source is ready.
        mediaSource.close()

        mediaSource = source
        videoRender = renderToReplace!!

        // The current audio render is handed to the async pipe, and audioRender stays null until
        // the pipe installs one, so audio calls made meanwhile do nothing.
        audioRenderLock.withLock {
            setBestSuitableAudioRenderAsync(source.audio, audioRender, oldPlayState)
            audioRender = null
        }

        // Resume playing
        if (oldPlayState == PlayState.PLAYING) {
            // Restores PLAYING; if the player was PAUSED before the change it stays paused, and if
            // it was STOPPED pause did nothing and it stays stopped.
            resume()
        }
    }

    /**
     * Set (or auto-choose if hw accelerated) best suitable video render for source.
     *
     * @param source which will be played.
     * @param current active video render.
     * @param oldPlayState of player before any action. New render will be in same state.
     */
    private fun getBestSuitableVideoRender(
        source: Source<out VideoFrameSource>,
        current: VideoRender,
        oldPlayState: PlayState
    ): VideoRender {
        // Closes the current render before creating the new one. It reads playbackMode while
        // videoRender still refers to the old render, sets the delegate, and starts the new render
        // with true unless the player was stopped; the caller resumes it afterwards if it was
        // playing.
        fun install(videoRenderSupplier: () -> VideoRender): VideoRender {
            current.close()
            val newRender = videoRenderSupplier.invoke()
            newRender.playbackMode = playbackMode
            newRender.delegate = this
            if (oldPlayState != PlayState.STOPPED) {
                newRender.start(true)
            }
            return newRender
        }

        var renderToReplace = current
        val format = source.format

        val renderIsSoftware = current.type == Render.Type.Software
        // A hardware replacement is tried only for a software render and only when
        // hardwareAccelerated is set; the lambda given to getHwCodec closes the current render.
        val hwCodec = if (hardwareAccelerated && renderIsSoftware) {
            // Try to create hw codec for replacement
            getHwCodec(format, surfaceTexture) { current.close() }
        } else {
            null
        }

        if (hwCodec != null) {
            // Replace software render with hw accelerated
            renderToReplace = install {
                HwVideoRender(source, surfaceTexture, hwCodec)
            }
        } else {
            // A render that cannot take the new source is replaced by one of the same kind: a
            // software render stays software, while a hardware render may fall back to software
            // when no hardware codec is found.
            val sourceIsUnsupported = !current.isSourceSupported(source)
            if (sourceIsUnsupported) {
                // Replace render that does not support the source codec
                renderToReplace = install {
                    createVideoRender(source, surfaceTexture, useSoft = renderIsSoftware)
                }
            } else {
                // Set new source for current render
                current.setSource(source)
            }
        }
        return renderToReplace
    }

    /**
     * Set (or auto choose) best suitable audio render for source.
     *
     * @param sourceSupplier which will be played (can be mapped by rx chain).
     * @param currentRender active audio render or null if it should be created.
     * @param oldPlayState of player before any action. New render will be in same state.
     */
    private fun setBestSuitableAudioRenderAsync(
        sourceSupplier: Maybe<out Source<out AudioFrameSource>>,
        currentRender: AudioRender?,
        oldPlayState: PlayState
    ) {
        // If the new source has no audio (an empty Maybe), onComplete closes the old render; an
        // error or disposal closes it as well, so the old render is released on every path except
        // reuse.
        audioRenderPipe = sourceSupplier
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnDispose { currentRender?.close() }
            .subscribeBy(
                onError = {
                    Timber.w(it, "Audio failed on render change, closing old")
                    currentRender?.close()
                },
                onComplete = {
                    currentRender?.close()
                },
                onSuccess = { source ->
                    // Can prepare and can install source to current render and start playing
                    if (currentRender?.isSourceSupported(source) == true) {
                        // The player's state may have changed while the source was being prepared.
                        // For example, if the old state was PLAYING and the player was stopped
                        // meanwhile, the reused render is stopped; if it was STOPPED and is now
                        // playing, the render is started.
                        audioRenderLock.withLock {
                            currentRender.setSource(source)

                            // Before current render install was not streaming, but now is, so need to start
                            if (oldPlayState == PlayState.STOPPED && playState != PlayState.STOPPED) {
                                currentRender.start(isMuted || playState == PlayState.PAUSED)
                            }

                            // Before current render install was streaming, but now not, so need to stop
                            else if (oldPlayState != PlayState.STOPPED && playState == PlayState.STOPPED) {
                                currentRender.stop()
                            }

                            // Resume playback
                            else if (oldPlayState != PlayState.STOPPED && playState == PlayState.PLAYING && !isMuted) {
                                currentRender.resume()
                            }
                            audioRender = currentRender
                        }
                    } else {
                        // Can't install source into existent render, create new
                        currentRender?.close()
                        audioRenderLock.withLock {
                            // A new render is started like the one in init, with true passed when
                            // the player is muted or paused, and it is not started at all while
                            // STOPPED.
                            val audio = HwAudioRender(source, audioManager)
                            audio.delegate = this

                            if (playState != PlayState.STOPPED) {
                                audio.start(isMuted || playState == PlayState.PAUSED)
                            }
                            audioRender = audio
                        }
                    }
                })
    }
}
