/*
 * Declares the contract for one video tile, split into a View, an Interactor, an
 * InteractorOutputListener and a Presenter, plus the enums and data classes they pass to each
 * other. The Presenter takes lifecycle and user calls. The Interactor supplies channel data
 * through RxJava types: Single for one result, Flowable or Observable for ongoing updates, and
 * Completable for commands. Stream URI results reach an InteractorOutputListener. The View shows
 * state and exposes button presses as streams.
 */
package dssl.client.video.v2.videoview

import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup

import com.karumi.dexter.listener.single.PermissionListener

import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Server
import dssl.client.video.GpioControl
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.widgets.AspectTransformTextureLayout
import dssl.client.widgets.CustomSnackbar
import dssl.client.widgets.PtzFadingJoystick

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single

interface VideoViewContract {

    /**
     * Passed to View.setControlMode to choose which control set the tile shows.
     */
    enum class VideoMode {
        LIVE,
        GPIO,
        PTZ
    }

    /**
     * Reaches listeners through InteractorOutputListener.onUriFailed when no video URI can be
     * delivered.
     */
    enum class ConnectionStatus {
        NO_CONNECTION,
        NO_STREAM,
        NO_SIGNAL,
        SHOW_NO_SERVER,
        SHOW_DISABLED_SERVER,
        SHOW_CAMERA_NOT_IN_LIST,
        ACCESS_DENIED,
        NULL_TOKEN,
        RESTART_SESSION,
        FAILED_TO_CONNECT,
        CAMERA_OFFLINE,
        SHOW_DISABLE_CLOUD
    }

    /**
     * Emitted by Interactor.startAudioCapture until stopAudioCapture is called. The Int level has
     * the same type as the parameter of setMicrophoneButtonLoudness.
     */
    sealed class AudioCaptureEvent {
        data class ChangeVolume(val gain: Float) : AudioCaptureEvent()
        data class ChangeLoudness(val level: Int) : AudioCaptureEvent()
    }

    /**
     * Extends VideoButtons, so one implementation handles both the display calls and the button
     * event streams.
     */
    interface View : VideoButtons {
        var container: ViewGroup
        fun showTitle(msg: String)
        fun hideTitle()
        fun showOsd()
        fun hideOsd()
        fun updateOsd()
        fun showThumbnail()
        fun hideThumbnail()
        fun showLoading(msg: String)
        fun hideLoading()
        fun startFpsCounter()
        fun stopFpsCounter()
        fun updateSizeInfo(sizeString: String)
        fun updateContainerInfo(container: String)
        fun showCloudWatermark()
        fun hideCloudWatermark()
        fun setControlMode(mode: VideoMode)
        fun updateGpio(controls: List<GpioControl.Gpio>)
        fun setAspectRatio(ratio: Float)
        fun setOsdStyle(style: Int)
        /**
         * With the defaults, the snackbar shows for 4000 with no extra setup. Pass block to adjust
         * the CustomSnackbar instance.
         */
        fun showSnackbar(
            text: CharSequence,
            duration: Int = 4000,
            block: (CustomSnackbar) -> Unit = {}
        )

        /**
         * The permission result arrives later through the Dexter listener, not as a return value.
         */
        fun checkPermission(name: String, listener: PermissionListener)

        fun setFlipMode(flipMode: AspectTransformTextureLayout.FlipMode)

        fun setRotateMode(rotateMode: AspectTransformTextureLayout.RotateMode)

        fun setPtz(ptzStick: PtzFadingJoystick)
        fun setZoomEnabled(enabled: Boolean)
    }

    /**
     * Name is the key that setButtonVisibility uses to pick a button. Each get...Events method
     * returns a stream that subscribers observe for presses or toggles.
     */
    interface VideoButtons {
        enum class Name { QUALITY, ARCHIVE, HARDWARE_ARCHIVE, SCREENSHOT, GPIO, PTZ, P2P_AUDIO, MUTE }
        fun setButtonVisibility(visibility: Boolean, buttonName: Name)
        fun setHQButtonState(state: Boolean)
        fun getQualityButtonEvents(): Observable<Boolean>
        fun getArchiveButtonEvents(): Observable<Any>
        fun getHardwareArchiveButtoneEvents(): Observable<Any>
        fun getScreenshotButtonEvents(): Observable<Any>
        /**
         * Unlike the other button streams, this one is a Flowable, so backpressure rules apply to
         * its subscribers.
         */
        fun getPtzButtonEvents(): Flowable<Any>
        fun getPtzSavePresetEvents(): Observable<Int>
        fun getPtzPresetEvents(): Observable<Int>
        fun getGpioButtonEvents(): Observable<Any>
        fun setMicrophoneButtonLoudness(loudnessLevel: Int)
        fun flickerMicrophoneButton()
        fun getMicrophoneButtonEvents(): Observable<Boolean>
        fun getMicrophoneButtonVisibilityChanges(): Observable<Boolean>
        fun setMicrophoneButtonChecked(checked: Boolean)
        fun resetMicrophoneButton()
        fun getMuteButtonEvents(): Observable<Boolean>
        fun setMuteButtonChecked(checked: Boolean)
    }

    /**
     * Pairs the channel's aspect setting with the numeric ratio, which has the Float type that
     * View.setAspectRatio takes.
     */
    data class AspectRatio(
            val type: Channel.AspectRatio,
            val ratio: Float
    )

    /**
     * Holds the channel's Channel operation values. The View takes AspectTransformTextureLayout
     * modes instead, so a caller has to map between them.
     */
    data class FlipRotate(
            val flipOperation: Channel.FlipOperations,
            val rotateOperation: Channel.RotateOperations
    )

    interface Interactor {
        /**
         * The delegate receives GPIO changes until unsubscribeGpioUpdates is called, so call the
         * two as a pair.
         */
        fun subscribeGpioUpdates(delegate: GpioControl.GpioListener)
        fun unsubscribeGpioUpdates()
        fun getChannelGpio(channelId: ChannelId): Single<List<GpioControl.Gpio>>
        fun switchGpio(gpioName: String, high: Boolean)
        fun getChannelUpdates(channelId: ChannelId): Flowable<Channel>
        fun getPtzControl(channelId: ChannelId): Single<PtzFadingJoystick>
        fun getChannelCapabilities(): Observable<Int>
        fun updatePresetAtPosition(position: Int): Completable
        fun setPtzPosition(position: Int): Completable
        fun closePtz(channelId: ChannelId)
        fun getAspectRatio(): Single<AspectRatio>
        fun getFlipRotate(): Single<FlipRotate>
        fun unregistered()
        /**
         * Audio capture is a start/stop pair: stopAudioCapture ends the capture this method began.
         */
        fun startAudioCapture(): Observable<AudioCaptureEvent>
        fun stopAudioCapture()
        fun startTokenRequest(is_main_stream: Boolean)
    }

    /**
     * A URI lookup reports success through onUriReceived and failure through onUriFailed with a
     * status.
     */
    interface InteractorOutputListener {
        fun streamStatusChanged(server: Server?)
        fun onUriFailed(status: ConnectionStatus)
        fun onRestart(msg: String)
        fun updateConnectDetails(msg: String)
        fun onUriReceived(videoUri: Uri)
    }

    interface Presenter {
        fun play()
        fun pause()
        fun resume()
        fun stop()
        fun unmute()
        fun mute()
        fun videoModeChanged(singleVideo: Boolean)
        fun gpioSwitched(gpioName: String, checked: Boolean)
        fun viewAttached()
        fun viewDetached()
        fun viewSelectChanged(selected: Boolean)
        fun clearCache()
        fun onBackPressed(): Boolean
        fun shouldInterceptEvent(event: MotionEvent?): Boolean
        fun callExtraTouchListener(): Boolean
        /**
         * Mutable, so callers can switch the player's playback mode without a dedicated method.
         */
        var playbackMode: MediaPlayer.PlaybackMode
    }
}
