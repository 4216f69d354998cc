/*
 * Drives one video tile. It reads channel settings and the view's button streams, asks the
 * interactor for a stream URI, then builds or reconfigures a MediaPlayer on the surface texture,
 * and reacts to player events by updating the aspect ratio, loading state and button visibility.
 * Control runs from play() to interactor.startTokenRequest, then to onUriReceived or onUriFailed,
 * then to PlayerObserver and onPlayerEvent; failures loop back through onRestart and
 * restartWithDelay, which repeat the token request. The player, playerOperations, isMainStream,
 * restartCount and uiMode are touched both from callers and from GlobalScope coroutines. channelId
 * and surfaceTexture must be set before a player is built, and viewAttached and viewDetached pair
 * the button and channel-event subscriptions.
 */
package dssl.client.video.v2.videoview

import android.Manifest
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.net.Uri
import android.view.MotionEvent

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.SequentialDisposableSubscriber
import dssl.client.common.listeners.SettingsSnackbarPermissionListener
import dssl.client.eventbus.Subscribe
import dssl.client.events.EnumerateChannels
import dssl.client.events.SubscriptionWindow
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.CloudCamera
import dssl.client.restful.Server
import dssl.client.screens.archive.ScreenArchive
import dssl.client.video.GpioControl
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.player.MediaPlayer.Event
import dssl.client.widgets.AspectTransformTextureLayout
import dssl.client.widgets.PtzFadingJoystick

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * initialHqState seeds isMainStream through its initializer, which bypasses the setter, so the HQ
 * button only reflects it once isMainStream is next assigned (in play, restartWithDelay or
 * requestStream).
 */
class VideoViewModulePresenter(internal val context: Context,
                               internal val view: VideoViewContract.View,
                               initialHqState:Boolean) :
        VideoViewContract.Presenter, VideoViewContract.InteractorOutputListener, GpioControl.GpioListener {

    /**
     * Last selection reported by viewSelectChanged; it is the default for updateVideoState and
     * also decides muting of new players and MUTE button visibility.
     */
    private var isSelected: Boolean = false
    /**
     * Stays null until videoModeChanged runs. Most checks use `!= false`, so an unknown mode is
     * treated like single video, but updateVideoStateRun's fps-limit branch needs it non-null, and
     * PlayerObserver's mute check treats null as not single.
     */
    private var isSingleVideo: Boolean? = null
    /**
     * play() maps 0 to isPreferredMainStream, 1 to the main stream and any other value to the sub
     * stream. The setter updates the HQ button only while no player exists and only for 1 or 2;
     * the quality button sets 0, which leaves the button alone.
     */
    var defaultStreamQuality: Int = 0
        set(value) {
            field = value
            if (player == null) {
                when (value) {
                    1 -> view.setHQButtonState(true)
                    2 -> view.setHQButtonState(false)
                }
            }
        }

    @Volatile
    private var isMainStream: Boolean = initialHqState
        set(value) {
            field = value
            view.setHQButtonState(value)
        }
    /**
     * The interactor gets this presenter as its output listener, so token results come back
     * through onUriReceived, onUriFailed and streamStatusChanged.
     */
    internal val interactor: VideoViewInteractor = VideoViewInteractor(this)
    /**
     * stop() cancels playJob and connectJob; play() waits on the stopJob captured at call time, so
     * a new session starts only after the earlier teardown finishes.
     */
    private var playJob: Job? = null
    private var connectJob: Job? = null
    private var stopJob: Job? = null
    private var channelUpdates: Disposable? = null

    private val ccm = TrassirApp.appComponent.provideCCM()

    /**
     * Screenshot requests leave through this subject once storage permission is granted. stop()
     * completes it, and a completed PublishSubject ignores later onNext calls.
     */
    val buttonEvents: PublishSubject<VideoViewContract.VideoButtons.Name> = PublishSubject.create()

    private var channelEventsSubscription: ChannelUpdateEvents? = null
    private var buttonEventSubscriptions: CompositeDisposable? = null
    /**
     * closePtzControl calls setReadyForNextEvent on it, and subscribeToButtonUpdates builds a new
     * one when this one is disposed, because a disposed subscriber cannot be resubscribed.
     */
    private var ptzButtonSubscriber: SequentialDisposableSubscriber<Any> = SequentialDisposableSubscriber<Any>({
        enterPtz()
    })
    private var ptzSavePresetEvents: Disposable? = null
    private var ptzChoosePresetEvents: Disposable? = null
    private var audioCaptureEvents: Disposable? = null

    /**
     * Holds the player creation, reconfiguration and event subscriptions of one session. play()
     * creates it and stop() disposes it; onUriReceived and onUriFailed return early once it is
     * disposed, so late token results after stop are dropped. restartWithDelay and requestStream
     * call clear(), which disposes the contents but keeps the composite usable.
     */
    private var playerOperations: CompositeDisposable? = null

    var player: MediaPlayer? = null
    var isArchive: Boolean
        get() = interactor.isArchiveStream
        set(value) { interactor.isArchiveStream = value }

    var isHardware: Boolean?
        get() = interactor.isHardwareArchive
        set(value) { interactor.isHardwareArchive = value }

    /**
     * The setter reaches only the current player; a player built later receives the mode in
     * PlayerObserver.onSuccess.
     */
    override var playbackMode = MediaPlayer.PlaybackMode.STREAM
        set(value) {
            field = value
            player?.playbackMode = value
        }

    /**
     * The getter reads the stored ratio_value and gives 0 when the channel is unknown. The setter
     * writes only inside the success callback: a value of 0 or less falls back to the stored frame
     * size (1920x1080 gives about 1.78), and a positive value is shown and stored. A read right
     * after assignment can still see the old value if that callback runs later.
     */
    private var aspectRatio: Float
        get() = MainActivity.settings.getChannel(channelId)?.ratio_value ?: 0.toFloat()
        set(value) {
            channelId?.let { cid ->
                val channelAsync = MainActivity.settings.getChannelAsync(cid)
                channelAsync.subscribeBy(
                        onSuccess = { channel: Channel ->
                            if (value <= 0.0f) {
                                val channelInfo = channel.channelInfo
                                if (channelInfo != null) {
                                    view.setAspectRatio(channelInfo.width / channelInfo.height.toFloat())
                                }
                            } else {
                                view.setAspectRatio(value)
                                channel.ratio_value = value
                            }
                        }
                )
            }
        }

    /**
     * Read from the channel's persisted isMuted flag, false without a channel. The private setter
     * is used only by the mute button: it applies the state to the current player, then persists
     * it on the channel.
     */
    internal var muteState: Boolean
        get() {
            val channel = MainActivity.settings.getChannel(channelId)
            return channel?.isMuted ?: false
        }
        private set(mute) {
            player?.let {
                if (mute) {
                    it.mute()
                } else {
                    it.unmute()
                }
            }

            MainActivity.settings.getChannel(channelId)?.let {
                it.setMute(mute)
            }
        }


    /**
     * Forwarded to the interactor as its connectionListener, so both sides report to the same
     * listener.
     */
    var tokenListener: ConnectionListener? = null
        set(value) {
            field = value
            interactor.connectionListener = value
        }

    var channelId: ChannelId? = null
        @Synchronized get
        @Synchronized set(value) {
            value?.let {
                field = it
                interactor.channelId = it

                channelUpdates?.dispose()
                channelUpdates = interactor.getChannelUpdates(it).subscribeBy(onNext = {
                    updateChannelUI()
                })
                updateChannelUI()

                view.showThumbnail()
                view.setHQButtonState(isPreferredMainStream)
                ccm.updateServerStatistics(it)
            }
        }

    /**
     * Must be assigned before onUriReceived builds a new player; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var surfaceTexture: SurfaceTexture

    /** LIFECYCLE **/
    override fun viewAttached() {
        // The mute button is set from the persisted channel state, not from the player.
        view.setMuteButtonChecked(muteState)
        subscribeToButtonUpdates()
        subscribeToChannelEvents()
    }

    override fun viewDetached() {
        unsubscribeFromButtonUpdates()
        unsubscribeChannelEvents()
    }

    /**
     * Throws when channelId is unset; all remaining work runs in a GlobalScope coroutine.
     */
    override fun play() {
        if (channelId == null) throw IllegalStateException("Can't start playing with unspecified channelId")
        // Captured before launching, so the join waits for the teardown started by the most recent
        // stop().
        val pendingStop = stopJob
        playJob = GlobalScope.launch {
            pendingStop?.join()
            // A fresh composite is needed each session because stop() disposes the old one, and a
            // disposed CompositeDisposable immediately disposes anything added to it.
            playerOperations = CompositeDisposable()
            // For example, defaultStreamQuality 2 falls to the else branch and requests the sub
            // stream.
            isMainStream = when (defaultStreamQuality) {
                0 -> isPreferredMainStream
                1 -> true
                else -> false
            }
            interactor.startTokenRequest(isMainStream)
            if (MainActivity.settings.app.show_osd) {
                view.startFpsCounter()
            }
            updateFlipRotate()
        }
    }

    @Synchronized
    override fun stop() {
        // Cancelling playJob and connectJob keeps a pending start or a delayed restart from
        // requesting a token after teardown.
        playJob?.cancel()
        connectJob?.cancel()
        stopJob = GlobalScope.launch {
            // After this completion no further screenshot events reach subscribers, even after a
            // later play().
            buttonEvents.onComplete()
            view.stopFpsCounter()
            audioCaptureEvents?.dispose()
            playerOperations?.dispose()
            player?.let { player ->
                player.stop()
                player.close()
            }

            // Cleared so that the next onUriReceived builds a new player instead of reconfiguring
            // a closed one.
            player = null

            view.hideLoading()
            interactor.stopConnection()
            interactor.pauseStreams()
        }
    }

    /**
     * Remembers a skip requested while no player exists; PlayerObserver passes it to the new
     * player and resets it to 0. Only the latest request is kept.
     */
    @Volatile
    private var pendingSkip: Int = 0

    @Synchronized
    override fun pause() {
        Timber.d("Pause all")
        audioCaptureEvents?.dispose()
        player?.pause()
    }

    @Synchronized
    override fun resume() {
        player?.resume()
    }

    @Synchronized
    override fun mute() {
        player?.mute()
    }

    @Synchronized
    override fun unmute() {
        // Honors the persisted mute state, so a channel muted by the user stays muted.
        if (!muteState) {
            player?.unmute()
        }
    }

    fun skipFrames(count: Int) {
        // With no player, the count is parked in pendingSkip until the next player is created.
        player?.let { player -> player.skipFrames(count) } ?: run { pendingSkip = count }
    }

    override fun clearCache() {
        player?.clearCache()
    }

    override fun updateConnectDetails(msg: String) {
        view.showLoading(msg)
    }

    override fun streamStatusChanged(server: Server?) {
        updateWatermarkVisibility(server)
    }

    override fun shouldInterceptEvent(event: MotionEvent?): Boolean {
        // Intercepts touches in grid mode (isSingleVideo false) or in archive; an unknown mode
        // (null) in live mode does not intercept.
        return isSingleVideo == false || isArchive
    }

    override fun callExtraTouchListener(): Boolean {
        // in archive mode the extra listener is only called while the texture is zoomed out
        // (zoomlayout 1.9.0 keeps the engine's fling state to itself)
        val textureView = (view as VideoView2).findViewById<AspectTransformTextureLayout>(R.id.textureLayout)
        // The cast above requires view to be a VideoView2, or it throws ClassCastException.
        val isZoomed = textureView.isZoomedOut()
        return !isArchive || isZoomed
    }

    override fun viewSelectChanged(isSelected: Boolean) {
        this.isSelected = isSelected
        // Deselecting a tile stops any running microphone capture.
        if (!isSelected) {
            audioCaptureEvents?.dispose()
        }
        updateVideoState(isSelected = isSelected)
    }

    override fun videoModeChanged(singleVideo: Boolean) {
        this.isSingleVideo = singleVideo
        // Zoom opens only in single mode and only after a first frame has been decoded.
        view.setZoomEnabled(singleVideo && firstFrameDecoded)
        updateVideoState(isSingleVideo = singleVideo)
    }

    /**
     * The defaults let each caller change one of the two flags while keeping the stored value of
     * the other.
     */
    private fun updateVideoState(isSelected: Boolean = this.isSelected, isSingleVideo: Boolean? = this.isSingleVideo) {
        // OSD style 0 for a selected tile or a non-grid view; 1 only for an unselected tile in
        // grid mode.
        val mode = if (isSelected || isSingleVideo != false) 0 else 1
        view.setOsdStyle(mode)
        player?.let {
            // Runs the suspend function in GlobalScope, not tied to any lifecycle, with the player
            // captured at call time so a later swap does not redirect it.
            GlobalScope.launch { updateVideoStateRun(it, isSelected, isSingleVideo) }
        }
        updateChannelUI()
    }

    private suspend fun updateVideoStateRun(player: MediaPlayer, isSelected: Boolean, isSingleVideo: Boolean?) {
        // Only selected tiles call maxSpeed; nothing here reverses it on deselection.
        if (isSelected) {
            player.maxSpeed()
        }

        val channel = MainActivity.settings.getChannel(channelId)
        if (channel != null) {
            // Archive uses 0. An unselected tile or a selected tile in grid mode, with a known
            // mode, uses the channel limit: individualFpsLimit 5 gives 1000 / 5 = 200, and 0 or
            // less falls back to fpsTimeout. A selected tile in single mode, or a mode still null,
            // gets timeoutNone.
            val timeout = when {
                //не учитываем ограничения для плеера на циклограмме в данной ситуации
                playbackMode == MediaPlayer.PlaybackMode.ARCHIVE -> 0
                //если плеер меняется из зума в обычное состояние - вычисляем время необходимое для пропуска на основании параметра из настроек
                ((isSelected && isSingleVideo == false) || !isSelected) && isSingleVideo != null -> {
                    val individual = channel.individualFpsLimit
                    if (individual > 0) {
                        1000 / individual
                    } else {
                        channel.fpsTimeout
                    }
                }
                else -> MediaPlayer.timeoutNone
            }

            player.limitTimeout(timeout)
        }
    }

    /**
     * Called by the interactor when a stream URI is ready; it reuses the current player or builds
     * a new one.
     */
    override fun onUriReceived(videoUri: Uri) {
        Timber.d("Presenter: onComplete")
        val connectMessage = context.resources.getString(R.string.receive_video)
        view.showLoading(connectMessage)

        playerOperations?.let { playerOperations: CompositeDisposable ->
            if (playerOperations.isDisposed) return
            val audioRequired = MainActivity.settings.app.isRequestingAudio
            // Hardware decoding is allowed only when enabled in settings and the URI scheme is not
            // http.
            val hardwareVideo = MainActivity.settings.app.hardwareAcceleratedVideo && videoUri.scheme != "http"
            val source = MediaPlayer.Config(videoUri, audioRequired, hardwareAccelerated = hardwareVideo)
            // An existing player is paused and reconfigured rather than rebuilt; it plays again on
            // success, and on error the tile shows no signal and schedules a restart.
            player?.let { player: MediaPlayer ->
                player.pause()
                val changeConfig = player.changeConfig(source)
                        .subscribeBy(
                                onError = { error: Throwable ->
                                    Timber.w(error, "Failed to change video config")
                                    // stop and restart
                                    view.hideLoading()
                                    onRestart(context.resources.getString(R.string.no_signal))
                                },
                                onComplete = {
                                    Timber.i("Successfully changed player configuration")
                                    player.play()
                                }
                        )
                if (changeConfig != null) {
                    // Adding the subscription lets stop or clear cancel the reconfiguration;
                    // returning skips building a second player.
                    playerOperations += changeConfig
                    return
                }
            }
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // No player yet: one is built asynchronously and PlayerObserver finishes the setup.
            val playerObserver: Disposable = MediaPlayer.playerWithConfig(source, this.surfaceTexture, audioManager).subscribeWith(PlayerObserver())
            playerOperations += playerObserver
        }
    }


    /**
     * Receives the newly built player; it is added to playerOperations so a stop or clear before
     * success disposes it.
     */
    inner class PlayerObserver : DisposableSingleObserver<MediaPlayer>() {
        override fun onSuccess(newPlayer: MediaPlayer) {
            synchronized(this) {
                // Disposed means the session was stopped or cleared while the player was being
                // built; closing it here keeps it from leaking.
                if (isDisposed) {
                    newPlayer.close()
                    return
                }

                playerOperations?.let { playerOperations: CompositeDisposable ->
                    playerOperations.delete(this)
                    playerOperations += newPlayer.events
                            .subscribe(::onPlayerEvent)
                    newPlayer.playbackMode = playbackMode
                    // Applies a skip requested before the player existed, then clears it so it is
                    // not applied twice.
                    newPlayer.skipFrames(pendingSkip)
                    pendingSkip = 0

                    // Frame timeout registration is turned off in archive, and in live mode when
                    // fpsLimit is 3000 or more.
                    if (!isArchive){
                        if (MainActivity.settings.app.fpsLimit >= 3000) {
                            newPlayer.registerFrameTimeout = false
                        }
                    } else {
                        newPlayer.registerFrameTimeout = false
                    }

                    view.updateContainerInfo(newPlayer.streamDescription)

                    // A new player starts muted when the channel is muted or when the tile is
                    // unselected outside single mode.
                    if (muteState || (!isSelected && isSingleVideo != true)) {
                        newPlayer.mute()
                    }

                    newPlayer.play()
                    // The field is set only after play(), so calls such as mute() or pause() made
                    // earlier target the previous player or nothing.
                    player = newPlayer
                }
            }
        }

        /**
         * A failed build is treated like a lost signal and enters the restart cycle.
         */
        override fun onError(e: Throwable) {
            Timber.w(e, "Failed to create player")
            view.hideLoading()
            onRestart(context.resources.getString(R.string.no_signal))
        }
    }

    /**
     * Set on the first decoded frame and never reset here, so zoom gating stays open for later
     * sessions.
     */
    @Volatile
    private var firstFrameDecoded: Boolean = false


    /**
     * Hides loading before the stop check, so even a late failure after stop clears the spinner.
     */
    override fun onUriFailed(status: VideoViewContract.ConnectionStatus) {
        Timber.w("Get token failed with ${status.name} status")
        view.hideLoading()


        playerOperations?.let { playerOperations: CompositeDisposable ->
            if (playerOperations.isDisposed) return
        }

        val msg = getStringFromConnectionStatus(status)
        // Statuses split into retried errors (onRestart), final states that show a message without
        // retrying, and restarts with fixed delays.
        when (status) {
            VideoViewContract.ConnectionStatus.NO_CONNECTION,
            VideoViewContract.ConnectionStatus.NO_STREAM,
            VideoViewContract.ConnectionStatus.NO_SIGNAL,
            VideoViewContract.ConnectionStatus.SHOW_NO_SERVER,
            VideoViewContract.ConnectionStatus.SHOW_DISABLED_SERVER,
            VideoViewContract.ConnectionStatus.NULL_TOKEN -> {
                onRestart(msg)
            }
            VideoViewContract.ConnectionStatus.ACCESS_DENIED,
            VideoViewContract.ConnectionStatus.CAMERA_OFFLINE -> {
                // Access and offline states end retrying, so the fast-retry budget is reset for
                // the next attempt.
                restartCount = 0
                view.showThumbnail()
                view.setZoomEnabled(false)
                view.showTitle(msg)
            }
            VideoViewContract.ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST,
            VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD -> {
                view.showTitle(msg)
            }
            VideoViewContract.ConnectionStatus.RESTART_SESSION -> {
                // A session restart retries after 500 without counting against restartCount.
                restartWithDelay(500)
            }
            VideoViewContract.ConnectionStatus.FAILED_TO_CONNECT -> {
                restartCount = 0
                view.showTitle(msg)
                // A connection failure resets the counter and retries once after 30000.
                restartWithDelay(30000)
            }
        }
    }

    /**
     * Counts fast retries; SizeChange, ACCESS_DENIED, CAMERA_OFFLINE and FAILED_TO_CONNECT reset
     * it to 0.
     */
    private var restartCount = 0

    override fun onRestart(msg: String) {
        view.showTitle(msg)

        // The first 30 retries wait 5000 each; after that every retry waits 30000 until something
        // resets the counter.
        if (restartCount < 30) {
            restartWithDelay(5000)
            restartCount++
        } else {
            restartWithDelay(30000)
        }
    }

    /**
     * Replaces connectJob without cancelling an earlier one, so two scheduled restarts can both
     * run.
     */
    private fun restartWithDelay(delay: Long) {
        connectJob = GlobalScope.launch {
            delay(delay)
            val server = MainActivity.settings.getStrongConnection(channelId, !isArchive)
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
            if (channel != null && server != null) {
                Timber.d("restart with delay $delay ms")

                // Disposes the current player operations but leaves the composite usable for the
                // next token result.
                playerOperations?.clear()

                interactor.stopConnection()

                // Keeps the current quality when that stream exists, otherwise falls back through
                // chooseStream.
                isMainStream = chooseStream(isMainStream, channel)
                val msg = context.resources.getString(R.string.connecting)
                view.hideTitle()
                view.showLoading(msg)

                interactor.startTokenRequest(isMainStream)
            } else {
                Timber.e("Restart failed: server or channel == null")
                // Schedules itself again inside the coroutine, so it retries every 30000 until
                // both server and channel are found.
                restartWithDelay(30000)
            }
        }
    }

    /**
     * Refreshes button visibility, OSD and watermark from current channel and server state.
     */
    private fun updateChannelUI() {
        val server = MainActivity.settings.getStrongConnection(channelId)
        // Capabilities are queried when the server is a CloudCamera or an online server; otherwise
        // every capability button is hidden with 0.
        if (!(server !is CloudCamera && (server == null || !server.isOnline))) {
            // scan ORs each emission into the running value, so emissions 1 then 4 update
            // visibility with 1 and then 5.
            interactor.getChannelCapabilities().scan { acc, capability -> acc or capability }.subscribe { capability -> updateVisibilityByCapabilities(capability) }
        } else {
            updateVisibilityByCapabilities(0)
        }

        if (MainActivity.settings.app.show_osd && channelId != null) {
            view.showOsd()
        } else {
            view.hideOsd()
        }
        updateWatermarkVisibility(server)
    }

    /**
     * The cloud watermark shows only for a non-null server on a relay connection.
     */
    private fun updateWatermarkVisibility(server: Server?) {
        if (server != null && server.isRelayConnection) {
            view.showCloudWatermark()
        } else {
            view.hideCloudWatermark()
        }
    }

    private fun updateVisibilityByCapabilities(capabilities: Int) {
        // QUALITY needs both main and sub bits and is shown live or in software archive
        // (isHardware false).
        view.setButtonVisibility((!isArchive || isHardware == false) && (capabilities and Channel.CHANNEL_CAPABILITIES_STREAM_MAIN) != 0 && (capabilities and Channel.CHANNEL_CAPABILITIES_STREAM_SUB) != 0, VideoViewContract.VideoButtons.Name.QUALITY)
        // ARCHIVE is shown live or in hardware archive, so from software archive the user can
        // switch to the other mode.
        view.setButtonVisibility((!isArchive || isHardware == true) && (capabilities and Channel.CHANNEL_CAPABILITIES_ARCHIVE) != 0, VideoViewContract.VideoButtons.Name.ARCHIVE)
        view.setButtonVisibility((!isArchive || isHardware == false) && (capabilities and Channel.CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE) != 0, VideoViewContract.VideoButtons.Name.HARDWARE_ARCHIVE)
        view.setButtonVisibility((!isArchive || isHardware == false) && (capabilities and Channel.CHANNEL_CAPABILITIES_SCREENSHOT) != 0, VideoViewContract.VideoButtons.Name.SCREENSHOT)
        // GPIO, PTZ and P2P_AUDIO are live-only and hidden in grid mode.
        view.setButtonVisibility(!isArchive && isSingleVideo != false && (capabilities and Channel.CHANNEL_CAPABILITIES_GPIO) != 0, VideoViewContract.VideoButtons.Name.GPIO)
        view.setButtonVisibility(!isArchive && isSingleVideo != false && (capabilities and Channel.CHANNEL_CAPABILITIES_PTZ) != 0, VideoViewContract.VideoButtons.Name.PTZ)
        view.setButtonVisibility(!isArchive && isSingleVideo != false && (capabilities and Channel.CHANNEL_CAPABILITIES_P2P_AUDIO) != 0, VideoViewContract.VideoButtons.Name.P2P_AUDIO)
        // Without parentheses this still tests (capabilities and AUDIO) != 0, because infix calls
        // bind tighter than !=.
        view.setButtonVisibility((isSelected || isSingleVideo != false) && capabilities and Channel.CHANNEL_CAPABILITIES_AUDIO != 0, VideoViewContract.VideoButtons.Name.MUTE)
    }

    /**
     * Maps the channel's flip and rotate settings onto the texture layout; play and the quality
     * button call it.
     */
    private fun updateFlipRotate() {
        interactor.getFlipRotate().subscribeBy(
                onSuccess = {
                    val flipMode = when (it.flipOperation) {
                        Channel.FlipOperations.OPERATION_FLIP_NONE -> AspectTransformTextureLayout.FlipMode.NONE
                        Channel.FlipOperations.OPERATION_FLIP_H -> AspectTransformTextureLayout.FlipMode.HORIZONTAL
                        Channel.FlipOperations.OPERATION_FLIP_V -> AspectTransformTextureLayout.FlipMode.VERTICAL
                    }
                    view.setFlipMode(flipMode)
                    val rotateMode = when (it.rotateOperation) {
                        Channel.RotateOperations.OPERATION_ROTATE_0 -> AspectTransformTextureLayout.RotateMode.NONE
                        Channel.RotateOperations.OPERATION_ROTATE_90 -> AspectTransformTextureLayout.RotateMode.ROTATE_90
                        Channel.RotateOperations.OPERATION_ROTATE_180 -> AspectTransformTextureLayout.RotateMode.ROTATE_180
                        Channel.RotateOperations.OPERATION_ROTATE_270 -> AspectTransformTextureLayout.RotateMode.ROTATE_270
                    }

                    view.setRotateMode(rotateMode)
                }
        )
    }

    /**
     * On success the view switches to GPIO mode and this presenter subscribes for updates, which
     * arrive in onUpdated.
     */
    private fun enterGpio() {
        if (channelId == null) return
        interactor.getChannelGpio(channelId!!).subscribeBy(
                onError = { Timber.w(it) },
                onSuccess = {
                    uiMode = VideoViewContract.VideoMode.GPIO
                    view.updateGpio(it)
                    interactor.subscribeGpioUpdates(this)
                }
        )
    }

    /**
     * Storage permission is checked first; only a grant emits SCREENSHOT on buttonEvents.
     */
    private fun requestScreenshot() {
        view.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, StoragePermissionListener())
    }

    private fun requestScreenshotWithPermission() {
        buttonEvents.onNext(VideoViewContract.VideoButtons.Name.SCREENSHOT)
    }

    private inner class StoragePermissionListener : SettingsSnackbarPermissionListener(view.container) {
        override fun onPermissionGranted(name: String) {
            requestScreenshotWithPermission()
        }
    }

    /**
     * The microphone button stays unchecked until MicrophonePermissionListener gets a grant and
     * checks it.
     */
    private fun startAudioCapture() {
        view.setMicrophoneButtonChecked(false)
        view.checkPermission(Manifest.permission.RECORD_AUDIO, MicrophonePermissionListener())
    }

    private fun startAudioCaptureWithPermission() {
        // doFinally restores player volume to 1 however capture ends, while ChangeVolume events
        // lower it during capture; the disposable is also cut by pause, deselection or a hidden
        // microphone button.
        audioCaptureEvents = interactor.startAudioCapture()
                .doOnDispose { view.resetMicrophoneButton() }
                .doFinally {
                    view.setMicrophoneButtonChecked(false)
                    player?.setAudioVolume(1f)
                } // После закрытия по любой причине возвращаемся к обычной громкости
                .unsubscribeOn(Schedulers.computation())
                .subscribeBy(
                        onNext = {
                            if (it is VideoViewContract.AudioCaptureEvent.ChangeLoudness) {
                                view.setMicrophoneButtonLoudness(it.level)
                            } else if (it is VideoViewContract.AudioCaptureEvent.ChangeVolume) {
                                player?.setAudioVolume(it.gain)
                            }
                        },
                        onError = {
                            view.showSnackbar("${context.resources.getString(R.string.voice_can_not_handle_prefix)}${it.message ?: ""}")
                            view.flickerMicrophoneButton()
                        },
                        onComplete = { view.resetMicrophoneButton() }
                )
    }

    /**
     * Asks the interactor to end capture; the button and volume are reset by the stream's own
     * completion handlers.
     */
    private fun stopAudioCapture() {
        interactor.stopAudioCapture()
    }

    /**
     * Throws without a channel id. Results are observed on the main thread, and a failure closes
     * PTZ, which also readies the PTZ button for another press.
     */
    private fun enterPtz() {
        if (channelId == null) {
            throw IllegalArgumentException("Can't open ptz without channel ID")
        }
        interactor.getPtzControl(channelId!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { closePtzControl(it.message) },
                        onSuccess = ::openPtzControl
                )
    }

    /**
     * Throws without a channel id.
     */
    private fun enterArchive(hardware: Boolean = false) {
        if (channelId == null) {
            throw IllegalArgumentException("Can't open archive without channel ID")
        }

        // Inside archive, the listener is told of the switch, then the stream is restarted in
        // place; from live, a new archive screen opens at the current quality.
        if (isArchive) {
            tokenListener?.onChangeStream(hardware)
            isHardware = hardware
            updateChannelUI()
            stop()
            // play() waits for the stop job launched just above, so teardown finishes first.
            play()
        } else {
            ScreenArchive.createInstance(channelId, isMainStream, hardware).placeInclusive()
        }
    }


    /**
     * Stores the frame size on the channel only when its height is positive.
     */
    private fun updateAspectRatio(frameSize: FrameSize, channel: Channel) {
        if (frameSize.height > 0) channel.channelInfo = frameSize
        if (MainActivity.settings.app.aspect_ratio) {

            interactor.getAspectRatio().subscribeBy(
                    onSuccess = { ratioResult ->

                        val (ratio, fixed) = when (ratioResult.type!!) {

                            Channel.AspectRatio.RATIO_AUTO -> {
                                if (frameSize.height == 0) {
                                    Pair(-1.0f, false)
                                } else {
                                    // Half frames are doubled in height: 720x288 becomes 720/576 =
                                    // 1.25. Height 0 gives -1, which the setter turns into a
                                    // fallback to the stored frame size.
                                    val height = if (frameSize.isHalf) frameSize.height * 2 else frameSize.height
                                    Pair(frameSize.width / (height).toFloat(), false)
                                }
                            }

                            Channel.AspectRatio.RATIO_FIXED -> {
                                Pair(ratioResult.ratio.toFloat(), true)
                            }
                        }

                        when {
                            fixed -> aspectRatio = ratio

                            // A main-stream frame always sets and stores the ratio; a sub-stream
                            // frame sets it only when none is stored yet, so a stored main-stream
                            // ratio is kept.
                            isMainStream -> {
                                aspectRatio = ratio
                                channel.ratio_value = aspectRatio
                            }

                            aspectRatio <= 0f -> {
                                aspectRatio = ratio
                            }
                        }

                        view.setAspectRatio(aspectRatio)
                    }
            )
        }
    }

    /**
     * No-op when the main stream is already playing.
     */
    private fun requestMainStream() {
        if (!isMainStream) {
            requestStream(true)
        }
    }

    /**
     * No-op when the sub stream is already playing.
     */
    private fun requestSubStream() {
        if (isMainStream) {
            requestStream(false)
        }
    }

    /**
     * Tears down the current connection and requests a token for the chosen quality; without
     * server or channel it falls back to a delayed restart.
     */
    private fun requestStream(isHQ: Boolean) {
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchive)
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
        if (channel != null && server != null) {

            playerOperations?.clear()
            // Cancels a pending delayed restart so it cannot reopen the old quality.
            connectJob?.cancel()

            interactor.stopConnection()

            view.hideLoading()
            val connectMessage = context.resources.getString(R.string.connecting)

            // chooseStream can override the request: asking for sub on a channel without a sub
            // stream keeps main.
            isMainStream = chooseStream(isHQ, channel)

            // В процессе перехода с HD/SD вы установили значение "вручную"
            channel.qualityPreffered = if (isMainStream) Channel.QualityPreferred.QUALITY_PREFERRED_MAIN_BY_USER else Channel.QualityPreferred.QUALITY_PREFERRED_SUB_BY_USER

            view.hideTitle()
            view.showLoading(connectMessage)
            interactor.startTokenRequest(isMainStream)
        } else {
            Timber.e("Restart failed: server or channel == null")
            restartWithDelay(30000)
        }
    }

    override fun gpioSwitched(gpioName: String, checked: Boolean) {
        interactor.switchGpio(gpioName, checked)
    }

    /**
     * Returns true only in LIVE mode. From GPIO or PTZ it leaves that mode, switches back to LIVE
     * and returns false.
     */
    override fun onBackPressed(): Boolean {
        when (uiMode) {
            VideoViewContract.VideoMode.LIVE -> return true
            VideoViewContract.VideoMode.GPIO -> interactor.unsubscribeGpioUpdates()
            VideoViewContract.VideoMode.PTZ -> closePtzControl()
        }
        uiMode = VideoViewContract.VideoMode.LIVE
        return false
    }

    /**
     * The player is stopped but kept, so the next onUriReceived reconfigures it through
     * changeConfig instead of building a new one.
     */
    private fun mediaPlayerTimeout() {
        Timber.d("mediaPlayerTimeout-> player.stop")

        MainActivity.settings.getLiveOrLostChannel(channelId)?.disconnect()

        player?.stop()
        view.hideLoading()
        onRestart(context.resources.getString(R.string.no_signal))
    }

    /**
     * GPIO listener callback: refreshes GPIO state while in GPIO mode, otherwise drops the update
     * subscription.
     */
    override fun onUpdated() {
        if (uiMode == VideoViewContract.VideoMode.GPIO)
            interactor.getChannelGpio(channelId!!).subscribeBy(
                    onError = { Timber.w(it) },
                    onSuccess = { view.updateGpio(it) }
            )
        else interactor.unsubscribeGpioUpdates()
    }

    /**
     * Requires a channel id; channelId!! throws otherwise. The optional message is logged only
     * when PTZ failed to open.
     */
    internal fun closePtzControl(msg: String? = null) {
        msg?.let { Timber.w("Can't open ptz mode: $it") }
        uiMode = VideoViewContract.VideoMode.LIVE
        interactor.closePtz(channelId!!)
        ptzSavePresetEvents?.dispose()
        ptzChoosePresetEvents?.dispose()

        // Lets the PTZ button subscriber accept the next press.
        ptzButtonSubscriber.setReadyForNextEvent()
    }

    /**
     * Switches to PTZ mode and forwards preset save and choose events from the view to the
     * interactor.
     */
    private fun openPtzControl(ptzStick: PtzFadingJoystick) {
        uiMode = VideoViewContract.VideoMode.PTZ
        ptzSavePresetEvents = view.getPtzSavePresetEvents()
                .subscribeBy(
                        onError = { Timber.w(it) },
                        onNext = { interactor.updatePresetAtPosition(it).subscribeBy(onError = { error -> Timber.w(error) }) }
                )
        ptzChoosePresetEvents = view.getPtzPresetEvents()
                .subscribeBy(
                        onError = { Timber.w(it) },
                        onNext = {
                            interactor.setPtzPosition(it).subscribeBy(
                                    onError = { error -> Timber.w(error) },
                                    onComplete = {})
                        }
                )

        view.setPtz(ptzStick)
    }

    /**
     * Returns true for main. isHQ true gives main only if it exists; isHQ false gives sub when
     * available and otherwise main.
     */
    private fun chooseStream(isHQ: Boolean, channel: Channel): Boolean {
        return if (isHQ) channel.isMainStreamAvailable else !channel.isSubStreamAvailable
    }

    /**
     * With main preferred: true for an unknown channel, AUTO or user-chosen main. With sub
     * preferred: true only for a known channel the user switched to main. Otherwise false.
     */
    private val isPreferredMainStream: Boolean
        get() {
            val channel = MainActivity.settings.getChannel(channelId)
            val app = MainActivity.settings.app
            return if (app.isPrefferedToMainStream) {
                channel == null || channel.qualityPreffered == Channel.QualityPreferred.QUALITY_PREFERRED_AUTO || channel.qualityPreffered == Channel.QualityPreferred.QUALITY_PREFERRED_MAIN_BY_USER
            } else MainActivity.settings.app.isPrefferedToSubStream && channel != null && (Channel.QualityPreferred.QUALITY_PREFERRED_AUTO != channel.qualityPreffered && channel.qualityPreffered == Channel.QualityPreferred.QUALITY_PREFERRED_MAIN_BY_USER)
        }


    /** PLAYER UPDATES **/
    internal fun onPlayerEvent(evt: MediaPlayer.Event) {
        // Events come from the player's event stream subscribed in PlayerObserver.
        when (evt) {

            is Event.SizeChange -> {
                MainActivity.settings.getLiveOrLostChannel(channelId)?.let {
                    updateAspectRatio(evt.size, it)
                    // A size change proves frames are arriving, so the fast-retry budget is
                    // restored.
                    restartCount = 0
                    view.updateSizeInfo(evt.size.toString())
                }
            }

            is Event.NoSignal -> {
                // No signal stops the player and enters the restart cycle.
                mediaPlayerTimeout()
            }

            is Event.AudioAvailable -> {
                MainActivity.settings.getLiveOrLostChannel(channelId)?.let {
                    it.setAudioReceived()
                    updateChannelUI()
                }
            }

            is Event.FirstFrameReceived -> {
                (MainActivity.settings.getLiveOrLostChannel(channelId))?.supportTokenLife()
                // The listener learns of a connection only once a frame has arrived.
                tokenListener?.onConnected()
            }

            is Event.Connected -> {}

            is Event.FirstFrameDecoded -> {
                firstFrameDecoded = true
                view.hideLoading()
                view.hideThumbnail()
                // Zoom stays off in grid mode; an unknown mode counts as single.
                view.setZoomEnabled(isSingleVideo != false)
            }
        }
    }

    /**
     * Every change is pushed to the view's control mode.
     */
    private var uiMode: VideoViewContract.VideoMode = VideoViewContract.VideoMode.LIVE
        set(value) {
            field = value
            view.setControlMode(field)
        }

    /**
     * Returns early while a live composite exists, so repeated attach calls do not
     * double-subscribe.
     */
    private fun subscribeToButtonUpdates() {
        buttonEventSubscriptions?.let {
            if (!it.isDisposed) return
        }
        buttonEventSubscriptions = CompositeDisposable()
        buttonEventSubscriptions?.addAll(
                view.getScreenshotButtonEvents().subscribeBy(onNext = { requestScreenshot() }),
                view.getQualityButtonEvents().subscribeBy(onNext = {
                    defaultStreamQuality = 0
                    tokenListener?.onChangeStream(isHardware)
                    if (it) requestMainStream() else requestSubStream()
                    updateFlipRotate()
                }),
                view.getGpioButtonEvents().subscribeBy(onNext = { enterGpio() }),
                view.getMuteButtonEvents().subscribeBy(onNext = {
                    muteState = it
                }),
                view.getMicrophoneButtonEvents().subscribeBy(onNext = {
                    if (it) startAudioCapture() else stopAudioCapture()
                }),
                view.getMicrophoneButtonVisibilityChanges().filter { !it }.subscribeBy(onNext = { audioCaptureEvents?.dispose() }),
                view.getArchiveButtonEvents().subscribeBy(onNext = { enterArchive() }),
                view.getHardwareArchiveButtoneEvents().subscribeBy(onNext = { enterArchive(hardware = true) })
        )
        // A disposed subscriber cannot be reused after detach, so a new one is made.
        if (ptzButtonSubscriber.isDisposed) {
            ptzButtonSubscriber = SequentialDisposableSubscriber<Any>({ enterPtz() })
        }
        view.getPtzButtonEvents().subscribe(ptzButtonSubscriber)
    }

    private fun unsubscribeFromButtonUpdates() {
        buttonEventSubscriptions?.dispose()
        ptzButtonSubscriber.dispose()
    }

    private fun subscribeToChannelEvents() {
        // Returns early while a subscription exists; unsubscribeChannelEvents sets it back to
        // null.
        if (channelEventsSubscription != null) return
        channelEventsSubscription = ChannelUpdateEvents()
        EnumerateChannels.Params().let {
            it.channelId = channelId
            it.allowFromOfflineServers = true
            it.allowFromDisabledServers = true
            // Offline and disabled servers are included so the tile still gets updates for
            // unreachable channels.
            SubscriptionWindow.getChannelSubscription(channelId).enumerateWithParams(it).subscribe(channelEventsSubscription)
        }
    }

    private fun unsubscribeChannelEvents() {
        // channelUpdates is disposed here too and is only recreated when channelId is set again.
        channelUpdates?.dispose()
        SubscriptionWindow.getChannelSubscription(channelId).unsubscribe(channelEventsSubscription)
        channelEventsSubscription = null
    }

    /**
     * Maps each status to a displayed message; FAILED_TO_CONNECT and NO_CONNECTION share a text,
     * and so do SHOW_NO_SERVER and SHOW_CAMERA_NOT_IN_LIST.
     */
    private fun getStringFromConnectionStatus(status: VideoViewContract.ConnectionStatus): String {
        return when (status) {
            VideoViewContract.ConnectionStatus.FAILED_TO_CONNECT,
            VideoViewContract.ConnectionStatus.NO_CONNECTION -> context.resources.getString(R.string.no_connection)
            VideoViewContract.ConnectionStatus.NO_STREAM -> context.resources.getString(R.string.no_stream)
            VideoViewContract.ConnectionStatus.NO_SIGNAL -> context.resources.getString(R.string.no_signal)
            VideoViewContract.ConnectionStatus.SHOW_DISABLED_SERVER -> context.resources.getString(R.string.connection_disabled)
            VideoViewContract.ConnectionStatus.SHOW_NO_SERVER,
            VideoViewContract.ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST -> context.resources.getString(R.string.availability_state_device_not_found)
            VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD -> context.resources.getString(R.string.availability_state_cloud_disabled)
            VideoViewContract.ConnectionStatus.ACCESS_DENIED -> context.resources.getString(R.string.no_access)
            VideoViewContract.ConnectionStatus.NULL_TOKEN -> "Get token failed"
            VideoViewContract.ConnectionStatus.RESTART_SESSION -> "Restart session"
            VideoViewContract.ConnectionStatus.CAMERA_OFFLINE -> context.resources.getString(R.string.status_offline)
        }
    }

    private inner class MicrophonePermissionListener : SettingsSnackbarPermissionListener(view.container) {
        override fun onPermissionGranted(name: String) {
            view.setMicrophoneButtonChecked(true)
            startAudioCaptureWithPermission()
        }
    }

    private inner class ChannelUpdateEvents {
        @Subscribe
        fun onChannelUpdate(channel: Channel?) {
            if (channel != null) {
                updateChannelUI()
                view.updateOsd()
            }
        }
    }
}
