/*
 * Connects one video view to a channel's stream. It checks that the channel's server or cloud
 * camera can serve video, requests a live or archive stream token, and reports either a playable
 * URI or a failure status to the output listener. startTokenRequest leads to startConnection. When
 * the server is online, startConnection starts the stream at once. Otherwise it registers a
 * WaitingStreamConnection subscriber, which restarts the flow once a session becomes available;
 * the token handlers then set connectionState and build the URI with createVideoUri. The class
 * also wraps channel updates, flip/rotate, aspect ratio, PTZ presets, GPIO switching and two-way
 * audio capture as Rx streams. All of these share channelId, isArchiveStream, isMainStream and the
 * two subscriber fields, and channelId must be set before startTokenRequest.
 */
package dssl.client.video.v2.videoview

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.audio.AudioReceiver
import dssl.client.eventbus.Subscribe
import dssl.client.events.EnumerateChannels
import dssl.client.events.SessionAvailableEvent
import dssl.client.events.SubscriptionWindow
import dssl.client.network.Response
import dssl.client.network.handlers.BaseResponseHandler
import dssl.client.network.handlers.CompletableHandler
import dssl.client.network.handlers.JsonResponseHandler
import dssl.client.network.request.Request
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.CloudCamera
import dssl.client.restful.CloudCameraPlaceholder
import dssl.client.restful.CloudResponseParser
import dssl.client.restful.CloudTrassir
import dssl.client.restful.DeviceHealth
import dssl.client.restful.Server
import dssl.client.util.CalendarUtils
import dssl.client.video.GpioControl
import dssl.client.widgets.PtzFadingJoystick

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers

import java.io.FileNotFoundException
import java.lang.ref.WeakReference

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

/**
 * Interactor half of the video view contract; it also owns the AudioReceiver created in
 * startAudioCapture and reports every outcome through output.
 */
class VideoViewInteractor(val output: VideoViewContract.InteractorOutputListener) :
        VideoViewContract.Interactor, AudioReceiver.Owner {
    companion object {
        val TAG: String = VideoViewInteractor::class.java.name
    }
    /**
     * Handler that turns audio messages into voice calls on the channel's server, running on the
     * looper it is given (the main looper in startAudioCapture). It holds the interactor only
     * weakly, so a queued message does not keep the interactor alive.
     */
    private class AudioSender(owner : VideoViewInteractor, looper : Looper) : Handler(looper) {
        val owner : WeakReference<VideoViewInteractor>  = WeakReference(owner)

        override fun handleMessage(msg: Message) {
            // Messages are dropped once the interactor has been collected or when the channel has
            // no strong connection.
            val parent = owner.get() ?: return
            val server = MainActivity.settings.getStrongConnection(parent.channelId) ?: return
            // msg.what selects the action, and msg.obj must be a ByteArray for each of the three
            // known codes; any other obj type throws ClassCastException here.
            when (msg.what) {
                // Code 4 starts a voice session while a receiver is attached; after
                // stopAudioCapture has cleared audioReceiver, the same payload is sent as a stop
                // instead.
                4 -> {
                    if (parent.audioReceiver != null) {
                        server.startVoice(parent.audioReceiver, parent.channelId, msg.obj as ByteArray)
                    } else {
                        server.stopVoice(parent.channelId, msg.obj as ByteArray)
                    }
                }
                // Code 1 sends a voice chunk, again falling back to stopVoice once no receiver is
                // attached.
                1 -> {
                    if (parent.audioReceiver != null) {
                        server.sendVoice(parent.audioReceiver, parent.channelId, msg.obj as ByteArray)

                    } else {
                        server.stopVoice(parent.channelId, msg.obj as ByteArray)

                    }
                }
                // Code 2 stops voice whether or not a receiver is attached.
                2 -> {
                    server.stopVoice(parent.channelId, msg.obj as ByteArray)
                }
                else -> Timber.d("Unknown message type")
            }
        }
    }
    /**
     * Lifecycle of the stream token request. isConnecting counts INITIALIZED as connecting, and
     * liveVideoTokenHandler leaves the state untouched in RECONNECT.
     */
    enum class ConnectionState {
        INITIALIZED,
        CONNECTING,

        SUCCESS_CONNECTED,
        FAILED_TO_CONNECT,
        NO_STREAM,
        DISCONNECTED,

        RECONNECT
    }

    /**
     * Transport for the stream: the two RTSP values make isRtspStream true, which selects RTSP
     * token requests and an rtsp URI carrying credentials; the other two give an http URI.
     */
    enum class StreamTypeOption {
        RTSP_ARCHIVE,
        MJPEG_ARCHIVE,
        JPEG_LIVE,

        RTSP_LIVE
    }

    /**
     * Told before an archive token request (onTokenRequested) and again with the parsed archive
     * token (onTokenReceived).
     */
    var connectionListener: ConnectionListener? = null
    /**
     * Channel shown by this view. startConnection throws if it is null, and every read of
     * serverConnection rewrites its fromCloudTrassir and fromCloudCamera flags.
     */
    var channelId: ChannelId? = null
    /**
     * Selects the archive path (archive token task, getArchiveToken handler, lost channels
     * accepted) instead of the live path.
     */
    var isArchiveStream = false
    /*
     * last started stream task; the same task is not started twice in a row
     */
    private var startStreamTask: Runnable? = null
    /**
     * Background request made by startVideoStream. While it is null and no waiting subscriber
     * exists, startConnection tells the cloud that a camera stream is about to start.
     */
    private var startingVideoStream: Request? = null
    /**
     * Subscriber waiting for the server or cloud camera to become available. While it is non-null,
     * subscribeToStreamAvailabilityChanges does not register a second one.
     */
    private var waitingStreamConnection: WaitingStreamConnection? = null
    /**
     * Subscriber on an online server's events. Its presence lets startStreamOnBackground request a
     * token, and it makes a repeated startConnection answer RESTART_SESSION.
     */
    private var observeStreamConnection: ObserveStreamConnection? = null
    private var connectionState = ConnectionState.INITIALIZED
    /**
     * Bus subscriber created by getChannelUpdates and removed by unregistered.
     */
    private var channleEventsHandler: ChannelEventsHandler? = null
    /**
     * Only a value of true adds the "hardware_" prefix to the archive stream name; false and null
     * behave the same.
     */
    var isHardwareArchive: Boolean? = false
    /**
     * Set by startAudioCapture and cleared by stopAudioCapture. AudioSender checks it to choose
     * between starting/sending voice and stopping it.
     */
    var audioReceiver : AudioReceiver? = null
    /**
     * Chooses main or sub token requests and archive_main or archive_sub.
     * liveVideoTokenHandler.failed flips it when the server reports one stream as unavailable.
     */
    private var isMainStream = false
    /**
     * Emitter of the Observable from startAudioCapture. The loudness, volume and reset calls push
     * through it and do nothing until that Observable is subscribed.
     */
    var audioCaptureEmitter : ObservableEmitter<VideoViewContract.AudioCaptureEvent>? = null

    /**
     * INITIALIZED counts as connecting, so both event subscribers still handle availability events
     * between startConnection and the token request's running callback.
     */
    fun isConnecting(): Boolean {
        return connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.INITIALIZED
    }

    fun isDisconnected(): Boolean {
        return connectionState == ConnectionState.DISCONNECTED
    }

    fun isNotStarted(): Boolean {
        return connectionState == ConnectionState.INITIALIZED || isDisconnected()
    }

    fun isNoStream(): Boolean {
        return connectionState == ConnectionState.NO_STREAM
    }

    /**
     * Takes the channel events handler off the bus for the current channelId. Emissions to the
     * getChannelUpdates Flowable stop, but the Flowable is not completed.
     */
    override fun unregistered() {
        SubscriptionWindow.getChannelSubscription(channelId).unsubscribe(channleEventsHandler)
        channleEventsHandler = null
    }

    /**
     * Emits the capability flags for the current mode; the result is empty when the channel is
     * unknown or the channel returns no observable.
     */
    override fun getChannelCapabilities() : Observable<Int> {
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)?: return Observable.empty()

        return if (isArchiveStream) {
            channel.asyncGetFullArchiveCapabilities()
        } else {
            channel.asyncGetFullLiveCapabilities()
        } ?: Observable.empty()
    }

    /**
     * Shared by all four live token tasks. running marks CONNECTING, complete turns the token
     * stored on the channel into a URI, and failed sorts the server's error message into a status.
     */
    private val liveVideoTokenHandler = object : JsonResponseHandler() {
        override fun complete(response: Response?) {
            super.complete(response)
            // The token is read back from the channel, not from the response.
            val channel = MainActivity.settings.getChannel(channelId) ?: return
            // During RECONNECT an empty token is ignored silently and the state stays RECONNECT.
            if (connectionState == ConnectionState.RECONNECT &&
                    channel.streamToken.isEmpty()) {
                return
            }
            // The state becomes SUCCESS_CONNECTED before the URI is built. So when createVideoUri
            // returns null (no strong connection or channel), NULL_TOKEN is reported while the
            // state still reads SUCCESS_CONNECTED.
            if (TextUtils.isEmpty(channel.streamToken)) {
                connectionState = ConnectionState.FAILED_TO_CONNECT
                output.onUriFailed(VideoViewContract.ConnectionStatus.NULL_TOKEN)
            } else {
                connectionState = ConnectionState.SUCCESS_CONNECTED
                val uri = createVideoUri()
                if (uri != null) {
                    output.onUriReceived(uri)
                } else {
                    output.onUriFailed(VideoViewContract.ConnectionStatus.NULL_TOKEN)
                }
            }
        }

        override fun running(request: Request?) {
            super.running(request)
            if (connectionState == ConnectionState.RECONNECT) return

            connectionState = ConnectionState.CONNECTING
        }

        // The branch is picked by substrings of the error message. startStreamTask is cleared so
        // that the next startStreamOnBackground may run the same task again.
        override fun failed(response: Response?) {
            super.failed(response)
            val message = response?.error_result?.message ?: ""
            startStreamTask = null
            when {
                message.contains("is disabled") -> {
                    connectionState = ConnectionState.NO_STREAM
                    output.onUriFailed(VideoViewContract.ConnectionStatus.FAILED_TO_CONNECT)
                }
                // A message naming a stream marks that stream unavailable, switches isMainStream
                // to the other stream, and retries if the other one is available. For example, a
                // "substream" message with the main stream available sets isMainStream to true and
                // calls startVideoStream again. When the channel is null, or neither word appears,
                // stream stays false and NO_STREAM is reported.
                message.contains("stream for this channel") -> {
                    var stream = false
                    val channel = MainActivity.settings.getChannel(channelId)
                    if (channel != null) {
                        if (message.contains("substream")) {
                            channel.setSubStreamAvailable(false)
                            stream = channel.isMainStreamAvailable
                            channel.attempt_autoswitch_stream = true
                            isMainStream = true
                        } else if (message.contains("mainstream")) {
                            channel.setMainStreamAvailable(false)
                            stream = channel.isSubStreamAvailable
                            channel.attempt_autoswitch_stream = true
                            isMainStream = false
                        }

                    }
                    if (!stream) {
                        connectionState = ConnectionState.NO_STREAM
                        output.onUriFailed(VideoViewContract.ConnectionStatus.NO_STREAM)
                    } else {
                        startVideoStream()
                    }
                }
                // Any other error sets FAILED_TO_CONNECT and reports NO_CONNECTION, unless the
                // view is already DISCONNECTED. In that case the state is kept and
                // FAILED_TO_CONNECT is reported.
                connectionState != ConnectionState.DISCONNECTED -> {
                    connectionState = ConnectionState.FAILED_TO_CONNECT
                    output.onUriFailed(VideoViewContract.ConnectionStatus.NO_CONNECTION)
                }
                else -> {
                    output.onUriFailed(VideoViewContract.ConnectionStatus.FAILED_TO_CONNECT)
                }
            }
        }
    }
    /**
     * Handler for archive token requests. process parses the JSON body and stores its "token"
     * field on the channel, writing any error into response.error_result. running is empty, so
     * connectionState is not changed on the archive path.
     */
    private val getArchiveToken = object : JsonResponseHandler() {
        override fun prepare(request: Request) {
            request.server?.appendInfoMessageToLog(request.descriptionWithUrl)
        }

        override fun process(response: Response) {
            // Without a live or lost channel, process returns without storing a token or setting
            // an error.
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId) ?: return
            try {
                Timber.d("Token process")
                val data = response.received_string
                val json = JSONObject(data)
                val token = json.getString("token")
                // An empty token becomes an error instead of being stored. A missing "token" key
                // or malformed JSON throws, and the catch below records it.
                if (token.isEmpty()) {
                    response.error_result = Exception(
                            "Cannot receive token for channel with id '$channelId'.")
                } else {
                    channel.streamToken = token
                    connectionListener?.onTokenReceived(token)
                }
            } catch (e: Exception) {
                response.error_result = e
            }
        }

        // Builds the URI from the stored token without touching connectionState.
        override fun complete(response: Response) {
            val uri = createVideoUri()
            if(uri != null) {
                output.onUriReceived(uri)
            } else {
                output.onUriFailed(VideoViewContract.ConnectionStatus.NULL_TOKEN)
            }
        }

        // A FileNotFoundException maps to ACCESS_DENIED; every other error maps to
        // FAILED_TO_CONNECT.
        override fun failed(response: Response) {
            output.onUriFailed(when(response.error_result) {
                is FileNotFoundException -> VideoViewContract.ConnectionStatus.ACCESS_DENIED
                else -> VideoViewContract.ConnectionStatus.FAILED_TO_CONNECT
            })
        }

        override fun running(request: Request) {}
    }

    /**
     * Uses the archive or live option depending on the mode. Both getters consult the current
     * server and channel on each read, so the answer can change between two reads.
     */
    private val isRtspStream : Boolean
        get() = when (if (isArchiveStream) archiveStreamTypeOption else liveStreamTypeOption) {
            StreamTypeOption.RTSP_LIVE -> true
            StreamTypeOption.RTSP_ARCHIVE -> true
            StreamTypeOption.MJPEG_ARCHIVE -> false
            StreamTypeOption.JPEG_LIVE -> false
        }

    /**
     * Each token task looks up the channel and a strong connection and sends its request to
     * liveVideoTokenHandler. If either lookup fails, nothing is sent and no callback follows.
     */
    private val start_main_stream_task = Runnable {
        val channelFromServer = MainActivity.settings.getChannel(channelId)
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)
        if (server != null && channelFromServer != null) {
            // RTSP uses the dedicated main-stream token. Other transports request a custom stream
            // token with the same true flag the HQ custom task passes.
            if (isRtspStream) {
                server.renewMainStreamToken(channelFromServer.id, liveVideoTokenHandler)
            } else {
                server.renewCustomStreamToken(channelFromServer.id, true, liveVideoTokenHandler)
            }
        }
    }

    /**
     * Sub-stream counterpart of the main task, using false for the custom token.
     */
    private val start_sub_stream_task = Runnable {
        val channelFromServer = MainActivity.settings.getChannel(channelId)
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)
        if (server != null && channelFromServer != null) {
            Timber.d("renew sub stream task")
            if (isRtspStream) {
                server.renewSubStreamToken(channelFromServer.id, liveVideoTokenHandler)
            } else {
                server.renewCustomStreamToken(channelFromServer.id, false, liveVideoTokenHandler)
            }
        }
    }

    /**
     * Used instead of the main task when the app's recoding setting is on; it always requests the
     * custom token, whatever the transport.
     */
    private val start_custom_stream_task_hq = Runnable {
        val channelFromServer = MainActivity.settings.getChannel(channelId)
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)
        if (server != null && channelFromServer != null) {
            Timber.d("renew custom stream task HQ")
            server.renewCustomStreamToken(channelFromServer.id, true, liveVideoTokenHandler)
        }
    }

    private val start_custom_stream_task_lq = Runnable {
        val channelFromServer = MainActivity.settings.getChannel(channelId)
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)
        if (server != null && channelFromServer != null) {
            Timber.d("renew custom stream task LQ")
            server.renewCustomStreamToken(channelFromServer.id,false, liveVideoTokenHandler)
        }
    }

    /**
     * Returns one of four fixed Runnable instances, so startStreamOnBackground can compare the
     * choice with startStreamTask by identity. For example, with recoding on and isMainStream
     * false, it returns start_custom_stream_task_lq.
     */
    private fun chooseStream(isMainStream : Boolean): Runnable {
        return if (MainActivity.settings.app.isRecodingStream()) {
            if (isMainStream) start_custom_stream_task_hq
            else start_custom_stream_task_lq
        } else {
            if (isMainStream) start_main_stream_task else start_sub_stream_task
        }
    }

    /**
     * Requires an enabled server. The stream name comes from selectArchiveStream and the mode from
     * the transport. The offset is the archive server time stored under this server's key; it
     * stays empty when there is no key, no stored time, or the conversion returns null.
     */
    private val start_archive_stream_task = Runnable {
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream)
        if (server != null && server.enable) {
            Timber.d("renew archive stream token")
            val stream = selectArchiveStream()
            val mode = if (isRtspStream) "rtsp" else "mjpeg"
            val keyNameForHash = keyNameForHash
            var offset = ""
            if (keyNameForHash != null) {
                val serverTime = MainActivity.screen_history.archServerTime[keyNameForHash]
                if (serverTime != null) {
                    offset = CalendarUtils.convertDateTime(serverTime) ?: ""
                }
            }
            connectionListener?.onTokenRequested()
            server.renewArchiveToken(channelId, stream, mode, offset, getArchiveToken)
        }
    }

    private fun createVideoUri(): Uri? {
        val server = MainActivity.settings.getStrongConnection(channelId, true) ?: return null
        val channel = if (isArchiveStream) {
            MainActivity.settings.getLiveOrLostChannel(channelId)
        } else {
            MainActivity.settings.getChannel(channelId)
        } ?: return null
        val builder = Uri.Builder()
        builder.scheme(if (isRtspStream) "rtsp" else "http")
        val authority = StringBuilder()
        if (isRtspStream) {
            // User and password are encoded separately, so ':' or '@' inside them does not split
            // the authority; encodedAuthority then takes the whole string unchanged.
            authority.append(Uri.encode(server.user) + ":" + Uri.encode(server.password) + "@")
        }
        authority.append(server.address + ":" + server.videoPort)
        builder.encodedAuthority(authority.toString())
        builder.appendPath(channel.streamToken)
        if (!isArchiveStream && !isRtspStream) {
            val app = MainActivity.settings.app
            builder.appendQueryParameter("interval", app.fpsLimit.toString())
        }
        return builder.build()
    }

    /**
     * Entry point: records which stream to request, then runs the checks in startConnection.
     */
    override fun startTokenRequest(is_main_stream: Boolean) {
        isMainStream = is_main_stream
        startConnection()
    }

    /**
     * Registers at most one waiting subscriber and one observing subscriber. With no server or a
     * placeholder, only a cloud camera waits, on the cloud buses, and is flagged so
     * clearConnection leaves those buses. An online server gets an observer; an offline one gets a
     * waiting subscriber on its own bus.
     */
    protected fun subscribeToStreamAvailabilityChanges(server: Server?) {
        val is_cloud_camera = channelId?.fromCloudCamera == true && Cloud.getInstance() != null
        if (server == null || server is CloudCameraPlaceholder) {
            if (is_cloud_camera && waitingStreamConnection == null) {
                val instance = WaitingStreamConnection()
                instance.subscribedToCloudCameraEvents = true
                waitingStreamConnection = instance
                SubscriptionWindow.getCloudSubscription().subscribe(waitingStreamConnection)
                SubscriptionWindow.getCloudCameraSubscription().subscribe(waitingStreamConnection)
            }
        } else {
            // add event handler
            if (server.isOnline && observeStreamConnection == null) {
                server.appendDebugMessageToLog(
                        this.javaClass.simpleName + " start observe connect " + server.connectionKey())
                observeStreamConnection = ObserveStreamConnection()
                server.eventSubscription.subscribe(observeStreamConnection)
            }
            if (!server.isOnline && waitingStreamConnection == null) {
                waitingStreamConnection = WaitingStreamConnection()
                if (is_cloud_camera) {
                    server.eventSubscription.subscribe(waitingStreamConnection)
                } else {
                    // Only a non-cloud offline server is asked to renew its session before the
                    // wait starts.
                    if (server.isReadyForRenewSession) {
                        server.renewSession(null)
                    }
                    server.appendDebugMessageToLog(this.javaClass.simpleName + " start waiting connect")
                    server.eventSubscription.subscribe(waitingStreamConnection)
                }
            }
        }
    }

    /**
     * Subscribes to the channel bus with parameters that include offline and disabled servers, and
     * emits every matching Channel; unsent updates are buffered. Each subscription replaces
     * channleEventsHandler, so unregistered removes only the latest handler.
     */
    override fun getChannelUpdates(channelId: ChannelId) = Flowable.create<Channel>({
        channleEventsHandler = ChannelEventsHandler(it)

        EnumerateChannels.Params().apply {
            this.channelId = channelId
            allowFromOfflineServers = true
            allowFromDisabledServers = true
        }.also {
            SubscriptionWindow.getChannelSubscription(channelId)
                    .enumerateWithParams(it)
                    .subscribe(channleEventsHandler)
        }
    }, BackpressureStrategy.BUFFER)

    /**
     * Never emits when flip/rotate is disabled in settings or the channel or server is missing.
     * Servers below SDK 3 are asked to refresh and the handler emits on completion; newer servers
     * use the channel's current values.
     */
    override fun getFlipRotate(): Single<VideoViewContract.FlipRotate> = Single.create { s ->
        if (MainActivity.settings.app.use_fliprotate) {
            val channelFromServer = MainActivity.settings.getChannel(channelId) ?: return@create
            val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream) ?: return@create
            if (server.versionSDK < 3) {
                val handler = UpdateFlipRotateHandler(s)
                server.updateFliprotate(channelId, handler)
            } else {
                s.onSuccess(VideoViewContract.FlipRotate(
                        channelFromServer.flip_operation,
                        channelFromServer.rotate_operation))
            }
        }
    }

    /**
     * Same pattern as getFlipRotate, without the settings gate.
     */
    override fun getAspectRatio(): Single<VideoViewContract.AspectRatio> = Single.create { s ->
        val channelFromServer = MainActivity.settings.getChannel(channelId) ?: return@create
        val server = MainActivity.settings.getStrongConnection(channelId, !isArchiveStream) ?: return@create
        if (server.versionSDK < 3) {
            val handler = UpdateAspectRatioHandler(s)
            server.updateRatio(channelId, handler)
        } else {
            s.onSuccess(VideoViewContract.AspectRatio(
                    channelFromServer.aspect_ratio_type,
                    channelFromServer.ratio_value))
        }
    }

    /**
     * Falls back to an empty list when the channel, its gpio, or its connectors are null.
     */
    override fun getChannelGpio(channelId: ChannelId): Single<List<GpioControl.Gpio>> {
        val channelFromServer = MainActivity.settings.getChannel(channelId)
        val gpios = channelFromServer?.gpio?.gpio_connectors
        return if (channelFromServer == null || gpios == null) {
            Single.just(emptyList())
        } else {
            Single.just(gpios)
        }
    }

    /**
     * An existing ptz object is reopened and wrapped. Otherwise the server opens PTZ control, and
     * the joystick is built after completion from whatever channel.ptz holds then; a missing
     * channel or strong connection gives an error.
     */
    override fun getPtzControl(channelId: ChannelId): Single<PtzFadingJoystick> {
        val channelFromServer = MainActivity.settings.getLiveOrLostChannel(channelId) ?:
            return Single.error(Error("Can't find channel for ptz request"))

        return if (channelFromServer.ptz == null) {
            MainActivity.settings.getStrongConnection(channelFromServer.id)?.rxOpenPtzControl(channelFromServer.id)
                    ?.toSingle {
                        PtzFadingJoystick(channelFromServer.ptz)
                    } ?: Single.error(Error("No server"))
        } else {
            channelFromServer.ptz?.open(null)
            Single.just(PtzFadingJoystick(channelFromServer.ptz))
        }

    }

    /**
     * Never terminates when the channel has no ptz; otherwise CompletableHandler completes it from
     * the preset request. It is subscribed on the io scheduler.
     */
    override fun setPtzPosition(position: Int): Completable = Completable.create { s ->
        val ptz = MainActivity.settings.getLiveOrLostChannel(channelId)?.ptz ?: return@create
        val handler = CompletableHandler(s)
        ptz.goto_preset(position, handler)
    }.subscribeOn(Schedulers.io())

    /**
     * Same pattern as setPtzPosition, but saves the current position into the preset.
     */
    override fun updatePresetAtPosition(position: Int): Completable = Completable.create { c ->
        val ptz = MainActivity.settings.getLiveOrLostChannel(channelId)?.ptz ?: return@create
        val handler = CompletableHandler(c)
        ptz.save_preset(position, handler)
    }.subscribeOn(Schedulers.io())

    /**
     * A null handler is passed, so the result of the switch is not observed here.
     */
    override fun switchGpio(gpioName: String, high : Boolean) {
        val gpio = MainActivity.settings.getChannel(channelId)?.gpio ?: return Timber.w("Can't change gpio, channel not found")

        if (high) {
            gpio.set_output_high(gpioName, null)
        } else {
            gpio.set_output_low(gpioName, null)
        }
    }

    override fun subscribeGpioUpdates(delegate: GpioControl.GpioListener) {
        MainActivity.settings.getChannel(channelId)?.apply {
            gpio?.setGpioListener(delegate)
        }
    }

    override fun unsubscribeGpioUpdates() {
        MainActivity.settings.getChannel(channelId)?.apply {
            gpio?.setGpioListener(null)
        }
    }

    /**
     * Stops, closes and drops the ptz object, so the next getPtzControl opens PTZ again through
     * the server.
     */
    override fun closePtz(channelId: ChannelId) {
        MainActivity.settings.getLiveOrLostChannel(channelId)?.apply {
            ptz?.stop()
            ptz?.close()
            ptz = null
        }
    }

    /**
     * The receiver and its main-looper sender are created at once, before anyone subscribes.
     * Subscribing stores the emitter, and disposal calls stopAudioCapture.
     */
    override fun startAudioCapture(): Observable<VideoViewContract.AudioCaptureEvent> {
        val owner = this
        val messHandler: Handler = AudioSender(this, Looper.getMainLooper())
        audioReceiver = AudioReceiver(owner, messHandler)

        return Observable.create<VideoViewContract.AudioCaptureEvent> { e ->
            e.setCancellable { stopAudioCapture() }
            audioCaptureEmitter = e
        }
    }

    /**
     * After this call, any queued start or send messages in AudioSender turn into stopVoice calls.
     */
    override fun stopAudioCapture() {
        audioReceiver?.finish()
        audioReceiver = null
    }

    /**
     * Returns an empty string when there is no strong connection or no request is built.
     */
    override fun getAudioCaptureSendRequest(): String {
        return MainActivity.settings.getStrongConnection(channelId)
                ?.constructVoiceRequest(channelId, Server.VoiceCommand.SEND) ?: ""
    }

    /**
     * Levels 0 to 11 with an active receiver are forwarded; anything else completes the capture
     * stream. For example, 5 emits ChangeLoudness(5), -1 completes quietly, and 12 is logged and
     * then completes.
     */
    override fun setAudioCaptureLoudness(loudnessLevel: Int) {
        audioCaptureEmitter?.let {
            if (audioReceiver?.isActive() == true &&
                    0 <= loudnessLevel &&
                    11 >= loudnessLevel) {
                it.onNext(VideoViewContract.AudioCaptureEvent.ChangeLoudness(loudnessLevel))
            } else {
                if (-1 > loudnessLevel ||
                        11 < loudnessLevel) {
                    Timber.d("Attempted to set unknown loudness level for audio capture $loudnessLevel")
                }
                it.onComplete()
            }
        }
    }

    override fun setAudioCaptureIncomingVolume(gain: Float) {
        audioCaptureEmitter?.let {
            it.onNext(VideoViewContract.AudioCaptureEvent.ChangeVolume(gain))
        }
    }

    /**
     * A non-empty message ends the capture stream with an error; an empty one completes it.
     */
    override fun resetAudioCapture(message: String) {
        audioCaptureEmitter?.let {
            if (message.isNotEmpty()) {
                it.onError(Exception(message))
            } else {
                it.onComplete()
            }
        }
    }

    override fun writeMessage(message: String) {
        MainActivity.settings.getStrongConnection(channelId)?.appendMessageToLog(message)
    }

    /**
     * Checks run in a fixed order, and the first failure reports its status and returns. The state
     * is reset to INITIALIZED and channel.connect() is called before any check, so connect happens
     * even when a check fails.
     */
    private fun startConnection() {
        if (channelId == null) throw IllegalStateException("Can't start stream without channel id")
        val channelId = channelId
        connectionState = ConnectionState.INITIALIZED
        // Reading serverConnection also refreshes channelId's cloud flags, so fromCloudCamera
        // below matches the server type whenever a connection exists.
        var server = serverConnection
        if (server != null) {
            server.appendDebugMessageToLog("start")
        }
        val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
        if (channel != null) {
            channel.connect()
        }
        val c = Cloud.getInstance()
        // Cloud camera checks: the live camera is offline, the cloud connection is disabled, or
        // there is no server for the camera.
        if (channelId!!.fromCloudCamera) {
            if (!isArchiveStream && isOfflineCamera) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.CAMERA_OFFLINE)
                return
            }
            if (c != null && c.isDisabledConnection) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD)
                return
            }
            // Not-in-list is reported only while the cloud is enabled, not connecting right now,
            // and has updated its device list.
            if (server == null && c != null && c.enable && !c.isActiveConnectingNow && c.areUpdatedDevices) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST)
                return
            }
            // With no server, a last cloud error of invalid username, or a disabled or inactive
            // cloud, is shown as a disabled cloud.
            if (server == null && c != null && c.last_error != null) {
                val error = c.last_error
                if (error.contains("invalid username")) {
                    output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD)
                    return
                }
                if (c.getAvailability() == Server.AvailabilityState.DISABLED_CONNECTION || c.availability == Server.AvailabilityState.INACTIVE_CONNECTION) {
                    output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD)
                    return
                }
            }
        } else {
            // Regular server checks: missing, disabled, inactive, or, in live mode only, a lost
            // channel; archive playback proceeds for lost channels.
            if (server == null) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_NO_SERVER)
                return
            }
            if (!server.enable) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLED_SERVER)
                return
            }
            if (server.isInactiveConnection) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.NO_CONNECTION)
                return
            }
            if (!isArchiveStream && channel != null && channel.isLost) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.CAMERA_OFFLINE)
                return
            }
        }
        // The first start of a cloud camera tells the cloud a stream is coming. In every other
        // case, an existing observer means a start is already under way, so RESTART_SESSION is
        // reported and no new request is made.
        if (startingVideoStream == null && waitingStreamConnection == null &&
                channelId.fromCloudCamera && c != null) {
            c.willBeStartStreamCameraChannel(channelId)
        } else if (observeStreamConnection != null) {
            if (server != null) {
                server.appendDebugMessageToLog("start stream ignored")
            }
            output.onUriFailed(VideoViewContract.ConnectionStatus.RESTART_SESSION)
            return
        }
        val context = MainActivity.context
        // MainActivity.context must be set here; the !! throws otherwise.
        val status = context!!.resources.getString(R.string.connecting)
        output.updateConnectDetails(status)
        // An online server starts the token request now. Otherwise the subscribers restart the
        // flow once the server becomes available.
        if (server != null && server.isOnline) {
            startVideoStream()
        } else {
            subscribeToStreamAvailabilityChanges(server)
        }
    }

    /**
     * Archive tokens are requested directly on a coroutine. Live streams go through a named
     * background request whose process step runs startStreamOnBackground.
     */
    fun startVideoStream() {
        if (isArchiveStream) {
            GlobalScope.launch { start_archive_stream_task.run() }
            return
        }
        startingVideoStream = MainActivity.connection.makeBackgroundRequest("startVideo")
        startingVideoStream?.addHandler(object: BaseResponseHandler() {
            // The pending request is forgotten on reset only while an observer exists.
            override fun reset(response: Response) {
                if (observeStreamConnection == null) return
                startingVideoStream = null
            }

            override fun process(response: Response) {
                val server = serverConnection
                if (server != null) {
                    server.appendDebugMessageToLog("startStreamOnBackground")
                }
                startStreamOnBackground(server)
            }
        })
        startingVideoStream?.execute()
    }

    /**
     * Clears the last-task memory so the next start can repeat the same task, and marks the state
     * NO_STREAM. It then removes the waiting and observing subscribers from every bus, tells the
     * cloud that a camera stream stopped, and finally disconnects the channel.
     */
    fun stopConnection() {
        startStreamTask = null
        connectionState = ConnectionState.NO_STREAM
        val server = serverConnection
        val c = Cloud.getInstance()
        if (c != null && channelId != null && channelId!!.fromCloudCamera) {
            if (waitingStreamConnection != null) {
                SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection!!)
                SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection!!)
                if (server != null) {
                    server.eventSubscription?.unsubscribe(waitingStreamConnection!!)
                }
                waitingStreamConnection = null
            }
            c.didStopStreamCameraChannel(channelId)
        }
        if (server != null && observeStreamConnection != null) {
            server.appendDebugMessageToLog("RtspVideoView stop observe video process")
            server.eventSubscription.unsubscribe(observeStreamConnection!!)
            observeStreamConnection = null
        }
        // Handles a waiting subscriber of a regular server; for a cloud camera the block above has
        // already cleared the field.
        if (server != null && waitingStreamConnection != null) {
            server.appendDebugMessageToLog("RtspVideoView stop wait video process")
            SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection!!)
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection!!)
            server.eventSubscription.unsubscribe(waitingStreamConnection!!)
            waitingStreamConnection = null
        }

        MainActivity.settings.getLiveOrLostChannel(channelId)?.disconnect()
    }

    /**
     * Makes sure the subscribers exist first, which creates the observer for an online server. A
     * disabled server is rejected unless the channel is lost or unknown. A token is requested only
     * while an observer exists.
     */
    private fun startStreamOnBackground(server: Server?) {
        subscribeToStreamAvailabilityChanges(server)
        if (server != null && server.isOnline) {
            if (!isContainingLostChannel && !server.enable) {
                output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLED_SERVER)
                return
            }
        }
        if (observeStreamConnection != null) {
            if (server != null) {
                server.appendDebugMessageToLog("select media source")
            } else {
                // Without a server the last-task memory is cleared, so the chosen task always
                // runs.
                startStreamTask = null
            }

            val runnable = chooseStream(isMainStream)
            // Yields null when the chosen task is the one started last. For example, two calls in
            // a row with the same isMainStream and recoding setting start only one request, until
            // failed or stopConnection clears startStreamTask.
            val start = runnable.takeIf { runnable != startStreamTask}

            if (start != null) {
                startStreamTask = start
                GlobalScope.launch { start.run() }
            }
        }
    }

    /**
     * Reading this has side effects. It updates channelId's cloud flags and enables a disabled
     * cloud camera server; a disabled regular server is returned as is.
     */
    val serverConnection: Server?
        get() {
            var server = MainActivity.settings.getStrongConnection(channelId)
            if (server != null) {
                if (channelId != null) {
                    channelId!!.fromCloudTrassir = server is CloudTrassir
                }
                if (channelId != null) {
                    channelId!!.fromCloudCamera = server is CloudCamera
                }
            }
            if (server != null && !server.enable) {
                if (channelId != null && channelId!!.fromCloudCamera) {
                    server.enable()
                }
            }

            return server
        }

    /**
     * Returns null when there is no server or it has no channel with that name.
     */
    fun getChannelFromServer(channel_name: String): Channel? {
        val server = serverConnection ?: return null
        val channel = server.getChannel(channel_name)

        return channel ?: null
    }

    /**
     * True for an unknown channel or one whose resource type is lost; startStreamOnBackground then
     * skips the disabled-server check.
     */
    private val isContainingLostChannel: Boolean
        get() {
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
            return channel == null || channel.resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST
        }

    /**
     * RTSP archive needs a server, the app setting, a supported codec, and either server RTSP
     * archive support or a CloudCamera; anything missing falls back to MJPEG.
     */
    val archiveStreamTypeOption: StreamTypeOption
        get() {
            val server = serverConnection
            val channel = MainActivity.settings.getLiveOrLostChannel(channelId)
            return if (server != null && MainActivity.settings.app.allow_rtsp_archive_streaming &&
                    channel != null && channel.codecSupported() &&
                    (server.isSupportedRtspArchiveStream || server is CloudCamera)) {
                StreamTypeOption.RTSP_ARCHIVE
            } else StreamTypeOption.MJPEG_ARCHIVE
        }

    /**
     * An unknown channel defaults to RTSP. An empty codec on a non-cloud-camera channel, the
     * recoding setting, or an unsupported codec gives JPEG; otherwise the result is RTSP.
     */
    val liveStreamTypeOption: StreamTypeOption
        get() {
            val channel = MainActivity.settings.getChannel(channelId) ?: return StreamTypeOption.RTSP_LIVE
            val emptyCodec = channel.emptyCodec() && !(channelId != null && channelId!!.fromCloudCamera)
            return if (emptyCodec) {
                StreamTypeOption.JPEG_LIVE
            } else {
                val app = MainActivity.settings.app
                if (!app.isRecodingStream && channel.codecSupported()) {
                    StreamTypeOption.RTSP_LIVE
                } else {
                    StreamTypeOption.JPEG_LIVE
                }
            }
        }

    /**
     * This removes the subscribers from their buses and clears the fields. The next
     * subscribeToStreamAvailabilityChanges then creates fresh subscribers.
     */
    fun pauseStreams() {
        // Without a strong connection only the cloud buses are left. connectionState and
        // startStreamTask are not touched.
        val server = MainActivity.settings.getStrongConnection(channelId)
        waitingStreamConnection?.let {
            SubscriptionWindow.getCloudSubscription().unsubscribe(it)
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(it)
            server?.eventSubscription?.unsubscribe(it)
        }
        observeStreamConnection?.let { server?.eventSubscription?.unsubscribe(it) }
        waitingStreamConnection = null
        observeStreamConnection = null
    }

    /**
     * Forwards only channels whose id equals the interactor's channelId at the moment the event
     * arrives.
     */
    private inner class ChannelEventsHandler(val emitter : Emitter<Channel>) {
        @Subscribe
        fun channelUpdate(channel : Channel) {
            if (channel.id == channelId){
                emitter.onNext(channel)
            }
        }
    }

    /**
     * Emits the channel's values after the server refresh completes; nothing is emitted if the
     * channel has disappeared by then.
     */
    private inner class UpdateFlipRotateHandler(private val emitter: SingleEmitter<VideoViewContract.FlipRotate>) : JsonResponseHandler() {
        override fun complete(response: Response) {
            val channel = MainActivity.settings.getChannel(channelId) ?: return
            emitter.onSuccess(VideoViewContract.FlipRotate(
                    channel.flip_operation,
                    channel.rotate_operation))
        }
    }

    private inner class UpdateAspectRatioHandler(private val emitter: SingleEmitter<VideoViewContract.AspectRatio>) : JsonResponseHandler() {
        override fun complete(response: Response) {
            val channel = MainActivity.settings.getChannel(channelId) ?: return
            emitter.onSuccess(VideoViewContract.AspectRatio(
                    channel.aspect_ratio_type,
                    channel.ratio_value))
        }
    }

    /**
     * Waits for the server or cloud camera. Each handler that acts first calls clearConnection,
     * then either restarts the flow or reports a status.
     */
    private inner class WaitingStreamConnection {
        var subscribedToCloudCameraEvents = false

        @Subscribe(tagged = [Subscribe.Tags.Create, Subscribe.Tags.Produced])
        fun cloudCameraAddedInList(server: CloudCamera) {
            // A matching, real cloud camera restarts the whole startConnection flow after clearing
            // the wait; placeholders are ignored.
            if (channelId != null && channelId!!.fromCloudCamera && channelId!!.server == server.id) {
                server.appendDebugMessageToLog(this.javaClass.simpleName + " cloud camera created")
                if (server !is CloudCameraPlaceholder) {
                    val c = Cloud.getInstance()
                    c?.willBeStartStreamCameraChannel(channelId)
                    clearConnection(server)
                    this@VideoViewInteractor.startConnection()
                }
            }
        }

        @Subscribe(tagged = [Subscribe.Tags.Delete])
        fun cloudCameraDeleted(c: CloudCamera) {
            if (channelId == null) {
                return
            }
            // Deletion of this channel's camera ends the wait with a not-in-list status.
            if (channelId!!.fromCloudCamera && channelId!!.server == c.id) {
                clearConnection(c)
                output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST)
            }
        }

        @Subscribe(tagged = [Subscribe.Tags.Failed])
        fun channelStreamServerFailed(event: SessionAvailableEvent) {
            val server = event.server
            // A failed session with a last error on the cloud, or on this channel's server, ends
            // the wait with NO_CONNECTION.
            if (server != null && server.last_error != null &&
                    channelId != null && (server is Cloud || server.id == channelId!!.server)) {
                server.appendDebugMessageToLog(this.javaClass.simpleName + " cloud camera failed")
                clearConnection(server)
                output.onUriFailed(VideoViewContract.ConnectionStatus.NO_CONNECTION)
            }
        }

        @Subscribe(tagged = [Subscribe.Tags.Complete, Subscribe.Tags.Finish])
        fun channelStreamServerAvailable(event: SessionAvailableEvent) {
            if (channelId == null) {
                return
            }
            val server = event.server
            // Complete or Finish on this channel's server. A live offline cloud camera is reported
            // as such; an online server clears the wait, reconnects the channel, and starts the
            // stream; otherwise the wait continues.
            if (server != null && server.id == channelId!!.server) {
                if (channelId!!.fromCloudCamera && !isArchiveStream && isOfflineCamera) {
                    output.onUriFailed(VideoViewContract.ConnectionStatus.CAMERA_OFFLINE)
                    return
                }
                server.appendDebugMessageToLog(this.javaClass.simpleName + " cloud camera available " + server.connectionKey())
                if (server.isOnline) {
                    clearConnection(server)
                    val channel = MainActivity.settings.getChannel(channelId)
                    if (channel != null) {
                        channel.connect()
                    }
                    startVideoStream()
                }
            }
        }

        @Subscribe
        fun streamConnectionAvailableChanged(event: SessionAvailableEvent) {
            // Acts only while connecting. Cloud cameras stop waiting only when the cloud is
            // disabled or inactive; other servers map the filtered availability to not-in-list,
            // disabled cloud, or failed to connect.
            if (!isConnecting()) {
                return
            }
            if (channelId == null) {
                return
            }
            val server = event.server
            if (server != null && server.id == channelId!!.server) {
                server.appendDebugMessageToLog(this.javaClass.simpleName + " cloud camera update " + server.convertAvailabilityToDevelopString())
                if (channelId!!.fromCloudCamera) {
                    val c = MainActivity.cloud
                    val state = c?.availability
                    when (state) {
                        null -> {
                        }
                        Server.AvailabilityState.DISABLED_CONNECTION, Server.AvailabilityState.INACTIVE_CONNECTION -> {
                            clearConnection(server)
                            output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD)
                            return
                        }
                        else -> {
                        }
                    }
                } else {
                    val state = updateConnectingDetailsWithFilter(server, event.serverAvailabilityState)
                    when (state) {
                        Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST -> {
                            clearConnection(server)
                            output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_CAMERA_NOT_IN_LIST)
                            return
                        }
                        Server.AvailabilityState.DISABLED_CLOUD, Server.AvailabilityState.INACTIVE_CLOUD -> {
                            clearConnection(server)
                            output.onUriFailed(VideoViewContract.ConnectionStatus.SHOW_DISABLE_CLOUD)
                            return
                        }
                        Server.AvailabilityState.NOT_AVAILABLE -> {
                            clearConnection(server)
                            output.onUriFailed(VideoViewContract.ConnectionStatus.FAILED_TO_CONNECT)
                            return
                        }
                        else -> {
                        }
                    }
                }
            }
        }

        /**
         * Unsubscribes this instance from the buses it joined, then removes the current field
         * value from all three buses and clears it. A later subscribeToStreamAvailabilityChanges
         * can then register a fresh subscriber.
         */
        fun clearConnection(server: Server) {
            if (subscribedToCloudCameraEvents) {
                SubscriptionWindow.getCloudSubscription().unsubscribe(this)
                SubscriptionWindow.getCloudCameraSubscription().unsubscribe(this)
            } else {
                server.eventSubscription.unsubscribe(this)
            }
            SubscriptionWindow.getCloudSubscription().unsubscribe(waitingStreamConnection)
            SubscriptionWindow.getCloudCameraSubscription().unsubscribe(waitingStreamConnection)
            server.eventSubscription.unsubscribe(waitingStreamConnection)
            waitingStreamConnection = null
        }
    }

    /**
     * While connecting, passes each availability event to updateConnectingDetailsWithFilter for
     * status display only.
     */
    private inner class ObserveStreamConnection {
        @Subscribe
        fun streamConnectionAvailableChanged(event: SessionAvailableEvent) {
            if (!isConnecting() || event.server == null) {
                return
            }
            updateConnectingDetailsWithFilter(event.server!!)
        }

    }

    /**
     * Always reports the server to streamStatusChanged. It uses the given state or the server's
     * current one, skips the listed transient states, and shows other states only while the cloud
     * is actively connecting and the state is neither not-in-list nor not-available. Callers
     * decide on the returned state.
     */
    private fun updateConnectingDetailsWithFilter(server: Server, state: Server.AvailabilityState? = null): Server.AvailabilityState {
        output.streamStatusChanged(server)
        val availability = state ?: server.currentAvailability
        val c = Cloud.getInstance()
        if (availability == Server.AvailabilityState.WAITING_TUBE ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_STARTING ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_CONFIGURING ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_STOPPING ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_STOPPED ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_REQUESTING ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_LOCAL ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_RELAY ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_ESTABLISHED ||
                availability == Server.AvailabilityState.TUBE_ACCEPTOR_FINISH ||
                availability == Server.AvailabilityState.REQUESTING_GUID ||
                availability == Server.AvailabilityState.WAIT_RECONNECTING_TIMEOUT ||
                availability == Server.AvailabilityState.INACTIVE_CLOUD_CAMERA ||
                availability == Server.AvailabilityState.AVAILABLE) {
            // connect details are not updated for these states
        } else if (c != null && c.isActiveConnectingNow && availability != Server.AvailabilityState.CLOUD_DEVICE_NOT_IN_LIST && availability != Server.AvailabilityState.NOT_AVAILABLE){
            val status = server.convertAvailabilityToHumanReadable()
            output.updateConnectDetails(status)
        }
        return availability
    }

    /**
     * Key for the stored archive server time: a CloudCamera's user, otherwise the server name;
     * null without a server.
     */
    private val keyNameForHash: String?
        get() {
            val server = serverConnection
            return if (server != null) {
                if (server is CloudCamera) server.user else server.name
            } else null
        }

    /**
     * Examples: a server without archive HQ support gives "archive" or "hardware_archive";
     * otherwise the result is archive_main or archive_sub by isMainStream, each optionally
     * prefixed with "hardware_".
     */
    private fun selectArchiveStream(): String {
        val server = serverConnection
        val hardware_tag = if (isHardwareArchive == true) "hardware_" else ""

        return  if (server != null && !server.support_archive_hq_feature) {
            "${hardware_tag}archive"
        } else if (isMainStream) {
            "${hardware_tag}archive_main"
        } else {
            "${hardware_tag}archive_sub"
        }
    }

    /**
     * The camera must be found in the cloud by the channel's server id; then it is offline when
     * the channel is lost or the camera's health reports a disconnected connection. Without a
     * cloud or a matching camera, the result is false even for a lost channel.
     */
    private val isOfflineCamera: Boolean
        get() {
            val channel = MainActivity.settings.getChannel(channelId)
            val isChannelOffline = channel != null && channel.isLost
            val server = MainActivity.cloud?.getCameraByDeviceGuid(channelId?.server)
            return server != null && (isChannelOffline || server.health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED)
        }

}
