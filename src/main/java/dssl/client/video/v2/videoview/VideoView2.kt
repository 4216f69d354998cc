/*
 * Shows one camera's video on a TextureView, with a thumbnail, an on-screen data layer, control
 * buttons and optional GPIO or PTZ panels on top, and serves as the view half of a presenter
 * contract. A channel comes in through setChannel, and play() waits in pendingPlay until both a
 * channel id and a surface texture exist, then calls the presenter. The first SurfaceTexture is
 * kept in savedTexture under textureLock and put back into every later surface, so the decoder's
 * target survives surface recreation. The presenter drives the UI back through the contract's show
 * and hide methods, most of which use runOnUiThread. Button presses go out as throttled Rx
 * streams, and in grid mode a selected tile draws corner brackets in dispatchDraw.
 */
package dssl.client.video.v2.videoview

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children

import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.single.PermissionListener

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.listeners.FadeInListener
import dssl.client.common.listeners.FadeOutListener
import dssl.client.extensions.RunBehavior
import dssl.client.extensions.activity
import dssl.client.extensions.cancelAnimation
import dssl.client.extensions.runOnUiThread
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.util.Utils
import dssl.client.video.GpioControl
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.videoview.VideoViewContract.VideoButtons.Name
import dssl.client.video.v2.videoview.VideoViewContract.VideoMode
import dssl.client.video.v2.videoview.ptz.PtzView
import dssl.client.widgets.AspectTransformTextureLayout
import dssl.client.widgets.CustomSnackbar
import dssl.client.widgets.PtzFadingJoystick
import dssl.client.widgets.SilentSwitchButton
import dssl.client.widgets.ThumbnailView

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VideoView2 @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyle: Int = 0
) :
  ConstraintLayout(context, attrs, defStyle),
  TextureView.SurfaceTextureListener,
  VideoViewContract.View,
  DragDismissChild {

  /**
   * Quality codes are stored in streamQuality and handed to the presenter;
   * MIN_HQ_STREAM_VIEWPORT_SIZE is the pixel threshold used by onSizeChanged.
   */
  companion object {
    const val STREAM_QUALITY_AUTO = 0
    const val STREAM_QUALITY_HIGH = 1
    const val STREAM_QUALITY_LOW = 2
    private const val MIN_HQ_STREAM_VIEWPORT_SIZE = 512
  }

  /**
   * Every write is forwarded to presenter.defaultStreamQuality, so the presenter must exist first;
   * init calls initLayers before it assigns this property.
   */
  var streamQuality: Int = STREAM_QUALITY_AUTO
    set(value) {
      field = value
      presenter.defaultStreamQuality = value
    }

  /**
   * Lazy lookup, valid only after the inflate at the top of init, which runs before its first use.
   */
  val videoLayout: AspectTransformTextureLayout by lazy { findViewById<AspectTransformTextureLayout>(R.id.textureLayout) }
  /**
   * The initializer writes the backing field directly, so the setter and presenter are not
   * involved at construction. Afterwards each change tells the presenter; the channel-name marquee
   * stops only when leaving single mode on an unselected tile, and runs in every other case.
   */
  var singleVideoMode: Boolean = true
    set(value) {
      field = value
      presenter.videoModeChanged(value)
      if (!value && !isSelected) {
        findViewById<OsdView>(R.id.view_osd).stopChannelNameMarquee()
      } else {
        findViewById<OsdView>(R.id.view_osd).startChannelNameMarquee()
      }
    }

  /**
   * Built in initLayers with this view and the current checked state of the quality button.
   */
  internal lateinit var presenter: VideoViewModulePresenter
  var uiMode = VideoMode.LIVE
    private set
  /**
   * Held when reading savedTexture in isTextureAvailable and when deciding in
   * onSurfaceTextureAvailable whether a texture is the first one.
   */
  private val textureLock = ReentrantLock()
  /**
   * Relays global layout events while attached; because the subject outlives detach and reattach,
   * subscribers of getMicrophoneButtonVisibilityChanges stay subscribed but get nothing while
   * detached.
   */
  private val globalLayoutsSubject = PublishSubject.create<Any>()
  private lateinit var globalLayoutsSubscription: Disposable
  /**
   * Cleared by hideHud and set only when the showHud animation ends; dispatchDraw draws the
   * selection corners only while it is true.
   */
  private var isHudShown = true

  private var watermarkView: View? = null
  private var watermarkDefaultAlpha: Float = 1f
  /**
   * Stroke width of the selection corners: 5 dp on tablets, 2.5 dp otherwise, shrunk to 0.5 dp by
   * animateFadeOutSelector and restored by setSelected.
   */
  private var cornerWidth: Float = 0.0f
  private lateinit var strokePaint: Paint

  /**
   * Order matters: the layout must be inflated before any findViewById, and the presenter must be
   * created before the streamQuality setter runs. Properties declared below this block are
   * initialized after it, so it must not rely on them.
   */
  init {
    inflate(context, R.layout.video_layout, this)
    videoLayout.textureView.surfaceTextureListener = this
    initLayers()
    // Attribute index 0 of the VideoView2 styleable is read as a quality code, defaulting to auto.
    var a = context.obtainStyledAttributes(attrs, R.styleable.VideoView2, 0, 0)
    streamQuality = a.getInt(0, STREAM_QUALITY_AUTO)
    a.recycle()

    // Resolves videoBackgroundColor from the context theme, falling back to black.
    a = context.obtainStyledAttributes(0, intArrayOf(R.attr.videoBackgroundColor))
    setBackgroundColor(a.getColor(0, Color.BLACK))
    a.recycle()

    // Keeps layout-change animations of the OSD and title inside those groups instead of also
    // animating this view and its ancestors.
    findViewById<OsdView>(R.id.view_osd).run {
      layoutTransition?.setAnimateParentHierarchy(false)
    }
    findViewById<ViewGroup>(R.id.title_layout).run {
      layoutTransition?.setAnimateParentHierarchy(false)
    }

    // Always true at this point, since the setter has not run yet.
    if (singleVideoMode) {
      findViewById<OsdView>(R.id.view_osd).startChannelNameMarquee()
    }
    watermarkView = findViewById(R.id.watermark)
    cornerWidth = Utils.pixelSizeFromDp(if (MainActivity.isTablet()) 5f else 2.5f).toFloat()
    strokePaint = Paint().apply {
      color = context.resources.getColor(R.color.textColorPrimary)
      strokeWidth = cornerWidth
    }
  }

  private var gpioLayout: View? = null
  private var ptzLayout: PtzView? = null
  /**
   * Parent for snackbars in showSnackbar; the owner must assign it before the first snackbar is
   * shown, as it is lateinit.
   */
  override lateinit var container: ViewGroup

  /**
   * True when play() was asked for before both a texture and a channel id were ready; the
   * channelId setter or onSurfaceTextureAvailable clears it and starts playback.
   */
  private var pendingPlay = false
  /**
   * First SurfaceTexture received; later surfaces are swapped back to it, and onDetachedFromWindow
   * clears it.
   */
  private var savedTexture: SurfaceTexture? = null
  private val isTextureAvailable: Boolean
    get() {
      textureLock.lock()
      try {
        return savedTexture != null
      } finally {
        textureLock.unlock()
      }
    }

  /**
   * Equal values are ignored. A change updates the presenter and the thumbnail and, if playback is
   * pending, starts it once a texture is present. Example: play() with a texture but no channel
   * sets pendingPlay; the next setChannel finds the texture, clears pendingPlay and calls
   * presenter.play().
   */
  @get:Synchronized
  var channelId: ChannelId? = null
    @Synchronized private set(value) {
      if (value != field) {
        field = value
        presenter.channelId = value
        createThumbnail()
        if (pendingPlay) {
          pendingPlay = !isTextureAvailable
          if (!pendingPlay) presenter.play()
        }
      }
    }

  /**
   * With no channel yet the thumbnail shows its default image; the global-layout subscription made
   * here is disposed in onDetachedFromWindow.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (channelId == null)
      findViewById<ThumbnailView>(R.id.channel_thumbnail).enableDefaultImageDrawable()
    presenter.viewAttached()
    globalLayoutsSubscription = RxView.globalLayouts(this)
      .subscribe(globalLayoutsSubject::onNext)
  }

  /**
   * Only in grid mode and when not GONE. Example: an 400x600 tile is below 512 on one side, so it
   * drops to low quality; this method only lowers quality and never raises it again.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (!singleVideoMode && visibility != View.GONE) {
      if (w < MIN_HQ_STREAM_VIEWPORT_SIZE || h < MIN_HQ_STREAM_VIEWPORT_SIZE)
        presenter.defaultStreamQuality = STREAM_QUALITY_LOW
    }
  }

  /**
   * Clearing savedTexture makes the next available surface count as new, and
   * onSurfaceTextureDestroyed then returns true so the TextureView releases it.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    globalLayoutsSubscription.dispose()
    presenter.viewDetached()
    savedTexture = null
  }

  private var cornerFadeOutAnimator: ValueAnimator? = null

  /**
   * Each call restores the full corner width, undoing any earlier fade; selecting a grid tile then
   * schedules a new fade before the presenter is told.
   */
  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)
    cornerWidth = Utils.pixelSizeFromDp(if (MainActivity.isTablet()) 5f else 2.5f).toFloat()
    strokePaint.strokeWidth = cornerWidth
    if (selected && !singleVideoMode)
      animateFadeOutSelector()
    presenter.viewSelectChanged(selected)
  }

  /**
   * Maps drag progress to opacity as 1 - 4p, clamped to 0..1. Example: p = 0.1 gives alpha 0.6 and
   * background alpha 153; from p = 0.25 on, everything is transparent. mutate() keeps the alpha
   * change off drawables shared with other views.
   */
  override fun onDismissProgressChanged(progress: Float) {
    val fixedProgress = (1 - 4 * progress).coerceIn(0f, 1f)
    val transparency = (255 * fixedProgress).toInt()
    findViewById<View>(R.id.view_osd).alpha = fixedProgress
    findViewById<View>(R.id.layout_buttons).alpha = fixedProgress
    watermarkView?.alpha = fixedProgress
    background?.mutate()?.alpha = transparency
    ViewCompat.postInvalidateOnAnimation(this)
  }

  override val draggableView: View get() = findViewById<FrameLayout>(R.id.video_container)

  /**
   * The views faded during drag-dismiss and by hideHud and showHud; the watermark is left out
   * while it is not inflated.
   */
  override val staticViewGroup: List<View> get() =
    listOfNotNull(
      findViewById<View>(R.id.view_osd),
      findViewById<View>(R.id.layout_buttons),
      watermarkView
    )

  /**
   * Both overloads update the OSD and then go through the channelId setter, which may start
   * pending playback.
   */
  fun setChannel(channel: Channel) {
    findViewById<OsdView>(R.id.view_osd).setChannel(channel)
    channelId = channel.id
  }

  fun setChannel(channelId: ChannelId) {
    findViewById<OsdView>(R.id.view_osd).setChannel(channelId)
    this.channelId = channelId
  }

  /**
   * Plays right away only when a texture and a channel id both exist; otherwise the request waits
   * in pendingPlay.
   */
  fun play() {
    pendingPlay = !(isTextureAvailable && channelId != null)
    if (!pendingPlay) presenter.play()
  }

  fun stop() {
    presenter.stop()
  }

  fun pause() {
    presenter.pause()
  }

  fun resume() {
    presenter.resume()
  }

  fun mute() {
    presenter.mute()
  }

  fun unmute() {
    presenter.unmute()
  }

  fun skipFrames(count: Int) {
    presenter.skipFrames(count)
  }

  fun getButtonEvents(): Observable<Name> = presenter.buttonEvents

  fun clearCache() {
    presenter.clearCache()
  }

  fun setVideoPlaybackMode(playbackMode: MediaPlayer.PlaybackMode) {
    presenter.playbackMode = playbackMode
  }

  fun setTokenListener(listener: ConnectionListener) {
    presenter.tokenListener = listener
  }

  override fun setOsdStyle(style: Int) {
    findViewById<OsdView>(R.id.view_osd).style = style
  }

  /**
   * Pinch zoom and double-tap zoom are switched together.
   */
  override fun setZoomEnabled(enabled: Boolean) {
    with(findViewById<AspectTransformTextureLayout>(R.id.textureLayout)) {
      setZoomEnabled(enabled)
      setDoubleTapZoomEnabled(enabled)
    }
  }

  /**
   * Does nothing when already at the minimum zoom.
   */
  fun zoomOut(animated: Boolean) {
    with(findViewById<AspectTransformTextureLayout>(R.id.textureLayout)) {
      val minZoom = getMinZoom()
      if (getZoom() > minZoom)
        zoomTo(minZoom, animated)
    }
  }

  /**
   * The animated path leaves the buttons INVISIBLE, while the immediate path makes them GONE,
   * which also frees their layout space.
   */
  @JvmOverloads
  fun hideButtons(animated: Boolean = true) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<View>(R.id.layout_buttons).run {
        if (animated)
          animate().apply {
            alpha(0f)
            setListener(FadeOutListener(this@run, View.INVISIBLE))
            duration = 300
            start()
          }
        else {
          visibility = View.GONE
        }
      }
    }
  }

  /**
   * Always animates from the current alpha to 1 over 300 ms.
   */
  fun showButtons() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<View>(R.id.layout_buttons).run {
        animate().apply {
          alpha(1f)
          setListener(FadeInListener(this@run))
          duration = 300
          start()
        }
      }
    }
  }

  /**
   * Instant, unlike showHud; the background alpha is cleared here too.
   */
  fun hideHud() {
    isHudShown = false
    staticViewGroup.forEach {
      it.alpha = 0f
    }
    background = background?.mutate()?.also { it.alpha = 0 }
  }

  /**
   * Fades the static views from 0 to 1 over 250 ms. The background alpha, isHudShown and the
   * callback are set only in onAnimationEnd, which Android also calls after a cancel.
   */
  @JvmOverloads
  fun showHud(onAnimationEnd: () -> Unit = {}) {
    val animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 250
      addUpdateListener {
        val alpha = it.animatedValue as Float
        staticViewGroup.forEach {
          it.alpha = alpha
        }
      }
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {}

        override fun onAnimationEnd(animator: Animator) {
          background = background?.mutate()?.also { it.alpha = 255 }
          isHudShown = true
          onAnimationEnd()
        }

        override fun onAnimationCancel(animator: Animator) {}

        override fun onAnimationStart(animator: Animator) {}
      })
    }
    animator.start()
  }

  fun isZoomedOut() = videoLayout.isZoomedOut()

  /**
   * Hides the title first; showTitle hides the loading indicator in turn, so these two methods
   * never leave both shown. Each message advances the indicator through incrementPos.
   */
  override fun showLoading(msg: String) {
    hideTitle()
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      if (findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility != View.VISIBLE)
        findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility = View.VISIBLE
      findViewById<BlinkingIndicator>(R.id.blinking_indicator).incrementPos(msg)
    }
  }

  override fun hideLoading() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      if (findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility != View.INVISIBLE)
        findViewById<BlinkingIndicator>(R.id.blinking_indicator).visibility = View.INVISIBLE
      findViewById<BlinkingIndicator>(R.id.blinking_indicator).resetState()
    }
  }

  /**
   * Fades the thumbnail in over 300 ms while the video layer stays as it is.
   */
  override fun showThumbnail() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<ThumbnailView>(R.id.channel_thumbnail).run {
        animate().apply {
          alpha(1f)
          setListener(FadeInListener(this@run))
          duration = 300
          start()
        }
      }
    }
  }

  /**
   * The video layer is made visible before the thumbnail fades out, so the fade reveals video
   * rather than background.
   */
  override fun hideThumbnail() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<AspectTransformTextureLayout>(R.id.textureLayout).visibility =
        View.VISIBLE

      findViewById<ThumbnailView>(R.id.channel_thumbnail).run {
        animate().apply {
          alpha(0f)
          setListener(FadeOutListener(this@run, View.INVISIBLE))
          duration = 300
          start()
        }
      }
    }
  }

  /**
   * Called from the channelId setter; fade-in and updating are disabled before the new channel is
   * set on the thumbnail.
   */
  private fun createThumbnail() {
    runOnUiThread(RunBehavior.SYNC) {
      findViewById<ThumbnailView>(R.id.channel_thumbnail).run {
        disableFadeInAnimation()
        doNotUpdate()
        setChannel(this@VideoView2.channelId)
      }
    }
  }

  override fun updateOsd() {
    findViewById<OsdView>(R.id.view_osd).updateOsdInfo()
  }

  /**
   * Goes through getWatermarkView, which can inflate the watermark; hideCloudWatermark only uses
   * the field, so it has nothing to hide until the watermark exists.
   */
  override fun showCloudWatermark() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      getWatermarkView()?.visibility = View.VISIBLE
    }
  }

  override fun hideCloudWatermark() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      watermarkView?.visibility = View.GONE
    }
  }


  /**
   * A delay of -1 hides at once; any other value fades out over 350 ms after that many
   * milliseconds. Running fades are cancelled first, so an earlier fade cannot finish after the
   * new state is set.
   */
  fun hideOverlay(delay: Long) {
    cancelVideoOverlayFading()
    val popupViews = arrayOf<View>(
      findViewById<View>(R.id.layout_buttons),
      findViewById<OsdView>(R.id.view_osd)
    )
    if (delay == -1L) {
      popupViews.forEach {
        it.run {
          alpha = 0f
          visibility = View.INVISIBLE
        }
      }
    } else {
      fadeOutViews(delay, *popupViews)
    }

  }

  /**
   * Mirrors hideOverlay: -1 shows at once, otherwise the views fade in after the delay.
   */
  fun showOverlay(delay: Long) {
    cancelVideoOverlayFading()
    val popupViews = arrayOf<View>(
      findViewById<View>(R.id.layout_buttons),
      findViewById<OsdView>(R.id.view_osd)
    )
    if (delay == -1L) {
      popupViews.forEach {
        it.run {
          visibility = View.VISIBLE
          alpha = 1f
        }
      }
    } else {
      fadeInViews(delay, *popupViews)
    }
  }


  /**
   * When no watermark is known yet, the view with id watermark_stub is made visible and
   * R.id.watermark is looked up again.
   */
  private fun getWatermarkView(): View? {
    watermarkView
      ?: findViewById<View>(R.id.watermark_stub).let {
        it.visibility = View.VISIBLE
        watermarkView = findViewById(R.id.watermark)
      }
    return watermarkView
  }

  private fun cancelVideoOverlayFading() {
    run {
      val view = findViewById<View>(R.id.layout_buttons)
      view.cancelAnimation()
    }
    run {
      val view = findViewById<OsdView>(R.id.view_osd)
      view.cancelAnimation()
    }
  }

  private fun fadeInViews(
    delay: Long,
    vararg popupViews: View?
  ) {
    popupViews
      .forEach { popupView ->
        popupView?.animate()?.apply {
          alpha(1f)
          setListener(FadeInListener(popupView))
          duration = 350
          startDelay = delay
          start()
        }
      }
  }

  private fun fadeOutViews(
    delay: Long,
    vararg popupViews: View?
  ) {
    popupViews
      .forEach { popupView ->
        popupView?.animate()?.apply {
          alpha(0f)
          setListener(FadeOutListener(popupView, View.INVISIBLE))
          duration = 350
          startDelay = delay
          start()
        }
      }
  }

  /**
   * frameCount is incremented on each texture update and read and reset once a second by the fps
   * job, so the OSD shows the frames of the last second, for example 25 updates giving 25.
   */
  private var fpsJob: Job? = null
  private var frameCount = 0

  /**
   * Cancels any earlier job so only one counter runs; the loop runs on the main thread and stops
   * when the job is cancelled.
   */
  override fun startFpsCounter() {
    fpsJob?.cancel()
    fpsJob = GlobalScope.launch(Dispatchers.Main) {
      while (isActive) {
        delay(1000)
        findViewById<OsdView>(R.id.view_osd).also {
          it.updateFps(frameCount)
        }
        frameCount = 0
      }
    }
  }

  override fun stopFpsCounter() {
    fpsJob?.cancel()
  }

  override fun hideOsd() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<OsdView>(R.id.view_osd).also {
        it.visibility = View.INVISIBLE
      }
    }
  }

  override fun showOsd() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<OsdView>(R.id.view_osd).also {
        it.visibility = View.VISIBLE
      }
    }
  }

  override fun updateContainerInfo(container: String) {
    findViewById<OsdView>(R.id.view_osd).also {
      it.updateContainerText(container)
    }
  }

  override fun updateSizeInfo(sizeString: String) {
    findViewById<OsdView>(R.id.view_osd).also {
      it.updateSizeText(sizeString)
    }
  }

  /**
   * throttleFirst lets the first click of each 200 ms window through and drops the rest.
   */
  override fun getScreenshotButtonEvents(): Observable<Any> =
    RxView.clicks(findViewById<ImageButton>(R.id.button_screenshot))
      .throttleFirst(200, TimeUnit.MILLISECONDS)

  /**
   * The state at subscription is skipped. throttleLatest passes at most one value per 200 ms on
   * the main thread, and distinctUntilChanged drops repeats; for example on, off, on within one
   * window emits on and then drops the trailing on.
   */
  override fun getQualityButtonEvents(): Observable<Boolean> =
    RxCompoundButton.checkedChanges(findViewById<SilentSwitchButton>(R.id.button_quality))
      .skipInitialValue()
      .throttleLatest(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
      .distinctUntilChanged()

  override fun getGpioButtonEvents(): Observable<Any> {
    return RxView.clicks(findViewById<ImageButton>(R.id.button_gpio))
      .throttleFirst(200, TimeUnit.MILLISECONDS)
  }

  /**
   * Clicks that the downstream cannot take yet are dropped.
   */
  override fun getPtzButtonEvents(): Flowable<Any> {
    return RxView.clicks(findViewById<ImageButton>(R.id.button_ptz)).toFlowable(BackpressureStrategy.DROP)
  }

  /**
   * Fails with an error when no PtzView exists, which is the case outside PTZ mode.
   */
  override fun getPtzSavePresetEvents(): Observable<Int> {
    return ptzLayout?.getPresetUpdateEvents() ?: Observable.error(Error("Ptz not available"))
  }

  override fun getPtzPresetEvents(): Observable<Int> {
    return ptzLayout?.getPresetChooseEvents() ?: Observable.error(Error("Ptz not available"))
  }

  override fun getMicrophoneButtonEvents(): Observable<Boolean> =
    RxCompoundButton.checkedChanges(findViewById<SilentSwitchButton>(R.id.button_mic))
      .skipInitialValue()
      .throttleLatest(200, TimeUnit.MILLISECONDS,AndroidSchedulers.mainThread())

  override fun getMuteButtonEvents(): Observable<Boolean> =
    RxCompoundButton.checkedChanges(findViewById<android.widget.ToggleButton>(R.id.button_mute))
      .skipInitialValue()
      .throttleLatest(200, TimeUnit.MILLISECONDS,AndroidSchedulers.mainThread())

  override fun getArchiveButtonEvents(): Observable<Any> =
    RxView.clicks(findViewById<ImageButton>(R.id.button_archive))
      .throttleFirst(200, TimeUnit.MILLISECONDS)

  override fun getHardwareArchiveButtoneEvents(): Observable<Any> =
    RxView.clicks(findViewById<ImageButton>(R.id.button_hardware_archive))
      .throttleFirst(200, TimeUnit.MILLISECONDS)

  override fun setMuteButtonChecked(checked: Boolean) {
      runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
          findViewById<android.widget.ToggleButton>(R.id.button_mute).isChecked = checked
      }
  }

  override fun setHQButtonState(state: Boolean) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<SilentSwitchButton>(R.id.button_quality).setChecked(state, false)
    }
  }

  /**
   * Each global layout is mapped to whether the mic button is visible; only changes are emitted.
   */
  override fun getMicrophoneButtonVisibilityChanges(): Observable<Boolean> {
    return globalLayoutsSubject
      .map { findViewById<SilentSwitchButton>(R.id.button_mic).visibility == VISIBLE }
      .distinctUntilChanged()
  }

  override fun setMicrophoneButtonChecked(checked: Boolean) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<SilentSwitchButton>(R.id.button_mic).setChecked(checked, false)
    }
  }

  override fun showTitle(msg: String) {
    hideLoading()
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      if (findViewById<View>(R.id.title_layout).visibility != View.VISIBLE)
        findViewById<View>(R.id.title_layout).visibility = View.VISIBLE
      findViewById<View>(R.id.title_layout).findViewById<TextView>(R.id.title_text).text = msg
    }
  }

  override fun hideTitle() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      if (findViewById<View>(R.id.title_layout).visibility != View.GONE)
        findViewById<View>(R.id.title_layout).visibility = View.GONE
      findViewById<View>(R.id.title_layout).findViewById<TextView>(R.id.title_text).text = ""
    }
  }

  /**
   * Builds a two-digit drawable name, for example level 7 gives video_button_mic_loudness07.
   * getIdentifier returns 0 when no such drawable exists, and setBackgroundResource(0) removes the
   * background.
   */
  override fun setMicrophoneButtonLoudness(loudnessLevel: Int) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<SilentSwitchButton>(R.id.button_mic).setBackgroundResource(
        resources.getIdentifier(
          String.format(Locale.getDefault(), "video_button_mic_loudness%02d", loudnessLevel),
          "drawable",
          context.packageName
        )
      )
    }
  }

  /**
   * One lambda instance is shared by postDelayed and post, so both schedule the same reset.
   */
  private val resetMicrophoneButtonAction: () -> Unit = {
    findViewById<SilentSwitchButton>(R.id.button_mic).run {
      setBackgroundResource(R.drawable.video_button_microphone)
      invalidate()
    }
  }

  /**
   * Shows the error background, then restores the normal one after 500 ms.
   */
  override fun flickerMicrophoneButton() {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<SilentSwitchButton>(R.id.button_mic).run {
        setBackgroundResource(R.drawable.video_button_mic_error)
      }
      postDelayed(resetMicrophoneButtonAction, 500)
    }
  }

  override fun resetMicrophoneButton() {
    post(resetMicrophoneButtonAction)
  }

  /**
   * The when covers every Name, so it picks exactly one button.
   */
  override fun setButtonVisibility(visibility: Boolean, buttonName: Name) {
    setButtonVisibility(
      visibility, when (buttonName) {
        Name.QUALITY -> findViewById<SilentSwitchButton>(R.id.button_quality)
        Name.ARCHIVE -> findViewById<ImageButton>(R.id.button_archive)
        Name.HARDWARE_ARCHIVE -> findViewById<ImageButton>(R.id.button_hardware_archive)
        Name.SCREENSHOT -> findViewById<ImageButton>(R.id.button_screenshot)
        Name.GPIO -> findViewById<ImageButton>(R.id.button_gpio)
        Name.PTZ -> findViewById<ImageButton>(R.id.button_ptz)
        Name.P2P_AUDIO -> findViewById<SilentSwitchButton>(R.id.button_mic)
        Name.MUTE -> findViewById<android.widget.ToggleButton>(R.id.button_mute)
      }
    )
  }

  private fun setButtonVisibility(visibility: Boolean, button: View) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      button.visibility = if (visibility) View.VISIBLE else View.GONE
    }
  }

  /**
   * Keeps a reference to the listener, then runs the Dexter check against this view's activity.
   */
  override fun checkPermission(name: String, listener: PermissionListener) {
    permissionListener =
      listener.also { Dexter.withActivity(activity).withPermission(name).withListener(it).check() }
  }

  private var permissionListener: PermissionListener? = null

  override fun showSnackbar(
    text: CharSequence,
    duration: Int,
    block: CustomSnackbar.() -> Unit
  ) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      CustomSnackbar.make(container, text, duration).apply(block).show()
    }
  }

  /**
   * LIVE removes both control panels, closing PTZ first, and shows the buttons. GPIO hides the
   * buttons and adds an inflated GPIO panel. PTZ zooms out and creates a PtzView that is added
   * later by setPtz. The listener is told in every case.
   */
  override fun setControlMode(mode: VideoMode) {
    runOnUiThread(RunBehavior.SYNC) {
      this.uiMode = mode
      when (mode) {
        VideoMode.LIVE -> {
          gpioLayout?.let { removeView(it) }
          gpioLayout = null
          ptzLayout?.apply {
            closeControl()
            this@VideoView2.removeView(this)
          }
          ptzLayout = null
          findViewById<View>(R.id.layout_buttons).also {
            it.visibility = View.VISIBLE
          }
        }
        VideoMode.GPIO -> {
          findViewById<View>(R.id.layout_buttons).also {
            it.visibility = View.GONE
          }
          gpioLayout = View.inflate(context, R.layout.layout_gpio, null).also { addView(it) }
        }
        VideoMode.PTZ -> {
          zoomOut(true)
          findViewById<View>(R.id.layout_buttons).also {
            it.visibility = View.GONE
          }
          ptzLayout = PtzView(context)
        }
        else -> {
        }
      }
      onControlModeChangeListener?.onControlModeChanged(mode)
    }

  }

  override fun setFlipMode(flipMode: AspectTransformTextureLayout.FlipMode) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<AspectTransformTextureLayout>(R.id.textureLayout).flipMode = flipMode
    }
  }

  override fun setRotateMode(rotateMode: AspectTransformTextureLayout.RotateMode) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<AspectTransformTextureLayout>(R.id.textureLayout).rotateMode = rotateMode
    }
  }

  /**
   * Does nothing unless a GPIO panel is present.
   */
  override fun updateGpio(controls: List<GpioControl.Gpio>) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      gpioLayout?.let { GpioControl.fillLayout(it, controls) }
    }
  }

  /**
   * Only acts while the PtzView exists and has no parent; it attaches the joystick before adding
   * the panel.
   */
  override fun setPtz(ptzStick: PtzFadingJoystick) {
    if (ptzLayout?.parent == null) {
      runOnUiThread(RunBehavior.SYNC) {
        ptzLayout?.attachJoystick(ptzStick)
        ptzLayout?.run { this@VideoView2.addView(this) }
      }
    }
  }

  private fun initLayers() {
    presenter = VideoViewModulePresenter(
      context, this, findViewById<SilentSwitchButton>(R.id.button_quality).isChecked
    )
  }

  /**
   * Called after each new video frame with the view that shows it.
   */
  interface FrameUpdateListener {
    fun frameUpdated(texture: TextureView)
  }

  override fun onSurfaceTextureSizeChanged(
    surface: SurfaceTexture,
    width: Int,
    height: Int
  ) {
    presenter.player?.updateSize(width, height)
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    frameCount++
    frameListener?.frameUpdated(findViewById<AspectTransformTextureLayout>(R.id.textureLayout).textureView)
  }

  /**
   * Returning false while a texture is saved keeps the TextureView from releasing it, so it can be
   * put back into the next surface.
   */
  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    return savedTexture == null
  }

  override fun onSurfaceTextureAvailable(
    surface: SurfaceTexture,
    width: Int,
    height: Int
  ) {
    // The video layer stays hidden while the thumbnail is shown; hideThumbnail makes it visible
    // again.
    if (findViewById<ThumbnailView>(R.id.channel_thumbnail).visibility == VISIBLE)
      findViewById<AspectTransformTextureLayout>(R.id.textureLayout).run {
        visibility = View.INVISIBLE
      }

    // The first texture is kept and reused when the view gets a new surface
    val shouldUpdateSurface = textureLock.withLock {
      if (savedTexture == null) {
        savedTexture = surface
        presenter.surfaceTexture = surface
        true
      } else {
        findViewById<AspectTransformTextureLayout>(R.id.textureLayout).textureView.setSurfaceTexture(
          savedTexture
        )
        false
      }
    }
    // Only a first texture can start pending playback, and only if a channel id is set.
    if (shouldUpdateSurface && pendingPlay) playIf { channelId != null }
  }

  /**
   * After normal dispatch, the current screen is told about any touch.
   */
  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    val result = super.dispatchTouchEvent(ev)
    MainActivity.current_screen?.apply {
      anyKey()
    }
    return result
  }

  fun backPressed(): Boolean {
    return presenter.onBackPressed()
  }

  override fun setAspectRatio(ratio: Float) {
    runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
      findViewById<AspectTransformTextureLayout>(R.id.textureLayout).aspectRatio = ratio
    }
  }

  /**
   * Clears pendingPlay and plays when the condition holds; otherwise leaves the request pending.
   */
  private fun playIf(condition: () -> Boolean) {
    pendingPlay = !condition()
    if (!pendingPlay) presenter.play()
  }

  interface OnControlModeChangeListener {
    fun onControlModeChanged(mode: VideoMode)
  }

  fun isArchive(): Boolean {
    return presenter.isArchive
  }

  fun setArchive(value: Boolean) {
    presenter.isArchive = value
  }

  fun isHardware(): Boolean? {
    return presenter.isHardware
  }

  fun setHardware(value: Boolean?) {
    presenter.isHardware = value
  }

  var frameListener: FrameUpdateListener? = null
  var onControlModeChangeListener: OnControlModeChangeListener? = null
  /**
   * The presenter decides whether touches are taken from the children.
   */
  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    return presenter.shouldInterceptEvent(ev)
  }

  var extraTouchListener: OnTouchListener? = null

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    // A press on a visible button is turned into a click on that button
    if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
      val buttonLayout = findViewById<ViewGroup>(R.id.layout_buttons)

      buttonLayout.children
        .filter { it.visibility == VISIBLE && (it is Button || it is ImageButton) }
        .forEach {
          // Hit rectangles are in the button layout's coordinates and are compared with the
          // event's coordinates in this view.
          val rect = Rect().apply { it.getHitRect(this) }
          if (rect.contains(
              event.x.toInt(),
              event.y.toInt()
            )
          ) {
            it.performClick()
            // Returning false on ACTION_DOWN means this view gets no further events of that
            // gesture.
            return false
          }
        }
    }
    // The extra listener gets the event only when the presenter allows it.
    if (presenter.callExtraTouchListener()) {
      extraTouchListener?.onTouch(this@VideoView2, event)
    }
    // Only in single mode does the video layer get touches for pan and zoom; returning true keeps
    // the gesture coming to this view.
    if (singleVideoMode)
      findViewById<AspectTransformTextureLayout>(R.id.textureLayout).onTouchEvent(event)
    return true
  }

  /**
   * Cancels any running fade, then after 3 s shrinks the corner stroke from its current width to
   * 0.5 dp over 600 ms, redrawing on each frame.
   */
  private fun animateFadeOutSelector() {
    cornerFadeOutAnimator?.cancel()
    cornerFadeOutAnimator = ValueAnimator
      .ofFloat(cornerWidth, Utils.pixelSizeFromDp(0.5f).toFloat())
      .apply {
        addUpdateListener {
          cornerWidth = it.animatedValue as Float
          strokePaint.strokeWidth = cornerWidth
          invalidate()
        }
        startDelay = 3000
        duration = 600
        start()
      }
  }

  /**
   * The corners are drawn after the children so they lie over the video, and only for a selected
   * grid tile while the HUD is shown.
   */
  override fun dispatchDraw(canvas: Canvas) {
    try {
      super.dispatchDraw(canvas)
      if (isHudShown && isSelected && !singleVideoMode) {
        canvas.drawSelectedStroke()
      }
    } catch (e: StackOverflowError) {
      // the frame is skipped
    }
    // Records the watermark's current alpha after each draw.
    watermarkView?.alpha?.also { watermarkDefaultAlpha = it }
  }

  /**
   * Draws a bracket at each corner with arms 10% of the shorter side; for example 600x400 gives 40
   * px arms. halfPadding moves each line in by half the stroke width, so the whole stroke stays on
   * the view.
   */
  private fun Canvas.drawSelectedStroke() {
    val halfPadding = cornerWidth / 2
    val lineXW = width.toFloat()
    val lineYH = height.toFloat()
    val lineW = min(0.1f * lineXW, 0.1f * lineYH)
    drawLine(0f, halfPadding, lineW, halfPadding, strokePaint)//первый_горизонтальный
    drawLine(halfPadding, halfPadding, halfPadding, lineW, strokePaint)//первый_вертикальный
    drawLine(lineXW, halfPadding, lineXW - lineW, halfPadding, strokePaint)//второй g
    drawLine(
      lineXW - halfPadding,
      halfPadding,
      lineXW - halfPadding,
      lineW,
      strokePaint
    )//второй v

    drawLine(
      lineXW,
      lineYH - halfPadding,
      lineXW - lineW,
      lineYH - halfPadding,
      strokePaint
    )//третий g
    drawLine(
      lineXW - halfPadding,
      lineYH - halfPadding,
      lineXW - halfPadding,
      lineYH - lineW,
      strokePaint
    )//третий v
    drawLine(
      halfPadding,
      lineYH - halfPadding,
      lineW,
      lineYH - halfPadding,
      strokePaint
    )//четвертый g

    drawLine(
      halfPadding,
      lineYH,
      halfPadding,
      lineYH - lineW,
      strokePaint
    )//четвертый v
  }

  /**
   * Re-runs the presenter's attach step without a window change.
   */
  fun startUpdates() {
    presenter.viewAttached()
  }

  /**
   * Hides the video layer while the thumbnail is visible, then runs the presenter's detach step,
   * as onDetachedFromWindow would.
   */
  fun stopUpdates() {
    findViewById<ThumbnailView>(R.id.channel_thumbnail).apply {
      if (visibility == VISIBLE) this@VideoView2.findViewById<AspectTransformTextureLayout>(R.id.textureLayout).visibility =
        View.INVISIBLE
    }
    presenter.viewDetached()
  }
}
