/*
 * Lets a vertical drag move a child's view and then either plays a dismiss animation or returns
 * the view to its place. onInterceptTouchEvent decides whether a gesture is a vertical drag. Once
 * intercepted, onTouchEvent feeds the GestureDetector, whose PanListener adds to totalDistance and
 * totalProgress and moves the view through doTransform. On up or cancel, endDismissInteraction
 * compares progress with DISMISS_THRESHOLD and startCompleteAnimation plays the chosen Observable.
 * Each progress value goes to the delegate and the child, and the shared totals reset when the
 * animation completes.
 */
package dssl.client.widgets

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.interfaces.DragDismissDelegate
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlin.math.abs

/**
 * Content that could be dismissed by swipe down/up gesture.
 * While swipe down/up you will see animation running depending on swipe distance.
 *
 * @property dragDismissDelegate Callback with signal that dismiss gesture has been detected or not.
 * @property animatedContainer Container view that will be animated depending on swipe distance and direction.
 * @property dragDismissChild Draggable child. Implement [DragDismissChild] method and
 * return whatever is the view that should move while swipe.
 * @property cancelAnimation Animation that should run when dismiss interaction start but not completed.
 * @property completeAnimation Animation will be played when user dismiss the view.
 */
class DragDismissContainer @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  @AttrRes defStyleAttr: Int = 0,
  @StyleRes defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

  var dragDismissDelegate: DragDismissDelegate? = null
  var dragDismissChild: DragDismissChild? = null

  /**
   * The default complete animation uses this container's height and window position to work out
   * how far the view must travel off screen.
   */
  var animatedContainer: ViewGroup = this
  /**
   * Each animation gets the draggable view, animatedContainer, the totalProgress at release and
   * the direction. It must emit progress values and then complete, because totals reset and
   * completeAction runs only in onComplete.
   */
  var cancelAnimation: (View, ViewGroup, Float, Int) -> Observable<Float> = defaultCancelAnimation

  var completeAnimation: (View, ViewGroup, Float, Int) -> Observable<Float> = defaultCompleteAnimation

  /**
   * Disposing this triggers the emitter's cancellable, which cancels the running ValueAnimator.
   */
  private var animationDisposable: Disposable? = null
  private var panGestureDetector: GestureDetector
  private val touchSlop: Int

  /**
   * isScrolling marks an accepted vertical drag. isUnableToScroll marks a gesture judged
   * horizontal, which is then ignored until it ends. Both reset on up or cancel.
   */
  private var isScrolling = false
  private var isUnableToScroll = false
  private var isMultitouch = false

  private var startTouchX = 0f
  private var startTouchY = 0f

  /**
   * totalDistance sums onScroll's distanceY, which is the previous position minus the current one.
   * A 30px drag down gives -30, which counts as DOWN and moves the view to originalY + 30.
   */
  internal var totalProgress = 0f
  internal var totalDistance = 0f

  /**
   * A distance of exactly zero counts as a downward direction.
   */
  private val direction get() = if (totalDistance <= 0) SCROLL_DIRECTION_DOWN else SCROLL_DIRECTION_UP

  init {
    panGestureDetector = GestureDetector(context, PanListener())
    val configuration = ViewConfiguration.get(context)
    touchSlop = configuration.scaledPagingTouchSlop
  }

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    dragDismissChild ?: return false
    // Once a second pointer appears, this flag stays set until up or cancel and keeps the detector
    // from seeing further events.
    isMultitouch = isMultitouch || ev.pointerCount > 1
    val dragDismissDelegate = dragDismissDelegate ?: return false
    return if (dragDismissDelegate.shouldStartDismiss()) {
      // Before a drag is accepted, a multi-pointer event is not intercepted. After acceptance,
      // extra pointers do not stop interception.
      if (!isScrolling && ev.pointerCount != 1) {
        return false
      }

      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          startTouchX = ev.x
          startTouchY = ev.y
          // The detector must see the down event so PanListener.onDown records originalY. After
          // interception, onTouchEvent only receives later events.
          panGestureDetector.onTouchEvent(MotionEvent.obtain(ev))
          isScrolling = false
          isUnableToScroll = false
        }
        MotionEvent.ACTION_MOVE -> {
          if (isScrolling) {
            return true
          }
          if (isUnableToScroll) {
            return false
          }

          val dx = abs(ev.x - startTouchX).toInt()
          val dy = abs(ev.y - startTouchY).toInt()

          // Here the drag must be clearly vertical. With a slop of 16, dy=40 and dx=15 starts a
          // drag because 20 > 15. dx=25 fails the ratio and marks the gesture unable to scroll for
          // its rest.
          if (dy > touchSlop && dy * 0.5f > dx) {
            isScrolling = true
          } else if (dx > touchSlop) {
            isUnableToScroll = true
          }
        }
        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
          isScrolling = false
          isMultitouch = false
          isUnableToScroll = false
        }
      }
      // Returning true makes the framework route the rest of the gesture to onTouchEvent.
      return isScrolling
    } else {
      // the delegate does not allow dismissing right now
      false
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    dragDismissChild ?: return false

    // During multitouch, scroll updates stop, but up and cancel below still end the interaction.
    if (!isMultitouch) {
      panGestureDetector.onTouchEvent(event)
    }
    if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
      isScrolling = false
      isMultitouch = false
      isUnableToScroll = false

      // A cancel always ends the interaction, but only ACTION_UP can lead to a dismiss.
      if (event.pointerCount == 1 || event.actionMasked == MotionEvent.ACTION_CANCEL) {
        endDismissInteraction(dismiss = event.actionMasked == MotionEvent.ACTION_UP)
      }
    }
    return true
  }

  private fun endDismissInteraction(dismiss: Boolean = true) {
    val completeAction: () -> Unit
    // For example, with a container 1000px high and a child 800px high, the divisor is 900. A 60px
    // drag gives about 0.067 and dismisses, while 50px gives about 0.056 and cancels.
    if (dismiss && totalProgress > DISMISS_THRESHOLD) {
      // view should be closed
      completeAction = {
        (dragDismissDelegate as? Activity)?.finish()
        dragDismissDelegate?.onDismissProgress(1f)
        dragDismissDelegate?.onDismissCompleted()
      }
      // The complete action finishes the delegate if it is an Activity, reports full progress,
      // then reports completion.
      startCompleteAnimation(completeAnimation, completeAction)
    } else {
      // view should return to its position
      completeAction = {
        totalDistance = 0f
        totalProgress = 0f
        dragDismissDelegate?.onDismissCanceled()
      }
      // The cancel action clears the totals again and tells the delegate the dismiss was called
      // off.
      startCompleteAnimation(cancelAnimation, completeAction)
    }
  }

  private inner class PanListener : GestureDetector.SimpleOnGestureListener() {

    /**
     * This holds the draggable view's y at the start of the gesture. Each scroll places the view
     * relative to it, not relative to its current position.
     */
    private var originalY: Float = 0f

    override fun onDown(e: MotionEvent): Boolean {
      originalY = checkNotNull(dragDismissChild).draggableView.y
      return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
      isScrolling = true
      totalDistance += distanceY
      val dragDismissChild = checkNotNull(dragDismissChild)
      // (height + child height) / 2 is integer division, so an odd sum loses half a pixel before
      // the float division.
      totalProgress = abs(totalDistance) / ((height + dragDismissChild.draggableView.height) / 2)
      doTransform(dragDismissChild, totalProgress, originalY - totalDistance)
      return true
    }
  }

  private fun startCompleteAnimation(
    animationProgress: (View, ViewGroup, Float, Int) -> Observable<Float>,
    completeAction: () -> Unit
  ) {
    // Any running animation is cancelled first so two animators never move the same view.
    animationDisposable?.dispose()
    animationDisposable = dragDismissChild?.let {
      // A null child means no animation runs, so completeAction never fires and the totals are not
      // reset.
      animationProgress(it.draggableView, animatedContainer, totalProgress, direction).subscribeBy(
        onNext = { progress ->
          dragDismissDelegate?.onDismissProgress(progress)
          it.onDismissProgressChanged(progress)
        },
        onComplete = {
          totalDistance = 0f
          totalProgress = 0f
          completeAction()
        },
        onError = { }
      )
    }
  }

  /**
   * The delegate sees each progress value before the view moves. The child sees it after.
   */
  private fun doTransform(view: DragDismissChild, progress: Float, newPosition: Float) {
    dragDismissDelegate?.onDismissProgress(progress)
    view.draggableView.y = newPosition
    view.onDismissProgressChanged(progress)
  }

  companion object {

    const val ANIMATION_TIME = 200L
    /**
     * This threshold is a fraction of totalProgress, not a pixel distance.
     */
    const val DISMISS_THRESHOLD = 0.06
    const val SCROLL_DIRECTION_UP = 0
    const val SCROLL_DIRECTION_DOWN = 1

    /**
     * This animation ignores the container, the progress and the direction. It moves the view so
     * it is centred vertically in its parent.
     */
    private val defaultCancelAnimation: (View, ViewGroup, Float, Int) -> Observable<Float> =
      { animatedView, _, _, _ ->
        Observable.create { emitter ->
          val yOriginal = animatedView.y
          // With a parent 1000px high, a view 800px high and a current y of 160, the target y is
          // 100, so the translation is -60.
          val translationY =
            ((animatedView.parent as ViewGroup).height - animatedView.height).toFloat() / 2 - animatedView.y

          val animator = ValueAnimator.ofFloat(0f, translationY).apply {
            duration = ANIMATION_TIME

            addUpdateListener {
              val newValue = (it.animatedValue as Float + yOriginal)
              // This progress is the absolute y over the parent height. It is on a different scale
              // from the drag progress computed in onScroll.
              val progress = abs(newValue) / (animatedView.parent as ViewGroup).height.toFloat()
              animatedView.y = newValue
              emitter.onNext(progress)
            }

            addListener(object : Animator.AnimatorListener {
              override fun onAnimationRepeat(animation: Animator) = Unit
              override fun onAnimationEnd(animation: Animator) = emitter.onComplete()
              override fun onAnimationCancel(animation: Animator) = Unit
              override fun onAnimationStart(animation: Animator) = Unit
            })
          }
          // Disposing the subscription cancels the animator. onAnimationEnd still fires after a
          // cancel, but its completion signal follows disposal.
          emitter.setCancellable { animator.cancel() }
          animator.start()
        }
      }

    private val defaultCompleteAnimation: (View, ViewGroup, Float, Int) -> Observable<Float> =
      { animatedView, animatedContainer, _, direction ->
        Observable.create { emitter ->
          val parentHeight = animatedContainer.height.toFloat()
          // Window coordinates give the view's offset from the container even when the container
          // is not its direct parent.
          val y = animatedView.globalY - animatedContainer.globalY
          // Upward, the view travels until its bottom edge reaches the container's top. Downward,
          // its top edge reaches the container's bottom. For example, with a 1000px container and
          // an offset of 150, the view moves 850px down.
          val translateY = if (direction == SCROLL_DIRECTION_UP) {
            -animatedView.height.toFloat() - y
          } else {
            parentHeight - y
          }

          val yOriginal = animatedView.y
          val animator = ValueAnimator.ofFloat(0f, translateY).apply {
            duration = ANIMATION_TIME

            addUpdateListener {
              val newValue = (it.animatedValue as Float + yOriginal)
              // Progress is emitted before y is set, so each value reflects the position the view
              // is about to take.
              val progress = abs(newValue) / (animatedView.parent as ViewGroup).height.toFloat()
              emitter.onNext(progress)
              animatedView.y = newValue
            }

            addListener(object : Animator.AnimatorListener {
              override fun onAnimationRepeat(animation: Animator) = Unit
              override fun onAnimationEnd(animation: Animator) = emitter.onComplete()
              override fun onAnimationCancel(animation: Animator) = Unit
              override fun onAnimationStart(animation: Animator) = Unit
            })
          }
          emitter.setCancellable { animator.cancel() }
          animator.start()
        }
      }

    private val View.globalY: Int
      get() {
        // getLocationInWindow fills x then y, so index 1 is the window-relative top.
        return IntArray(2).apply { getLocationInWindow(this) }[1]
      }
  }
}
