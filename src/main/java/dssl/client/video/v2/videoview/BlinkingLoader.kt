/*
 * Draws a row or column of dots and pulses one dot at a time, driven by end listeners on shared
 * AnimatorSet objects. The pulse set animates the dot at pos. When it ends, it either repeats and
 * calls onNextAnimation, or, once incrementPos has set nextIndex, runs the scale-up set, which
 * advances pos, calls onStartBlinking and pulses the next dot. Every start is posted to a Handler
 * and skipped once stop is set. startCondition halts everything and drops the dots, and the next
 * incrementPos rebuilds animators and dots.
 */
package dssl.client.video.v2.videoview

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.LinearLayout

import androidx.annotation.AnimatorRes
import androidx.core.content.ContextCompat

import dssl.client.R

import kotlin.math.abs

class BlinkingLoader : LinearLayout {
    companion object {
        private const val DEFAULT_INDICATOR_MARGIN = 10
        private const val DEFAULT_DOT_RADIUS = 20
        private const val DEFAULT_NUM_DOTS = 3
        private const val DEFAULT_BLINKING_COLOR = R.color.progressActiveColor
        private const val DEFAULT_NEUTRAL_COLOR = R.color.progressIdleColor
        private const val DEFAULT_ANIMATOR = R.anim.du_dot_animator
    }
    /**
     * Animator resource loaded for both the scale-up and the pulse sets; a value of 0 is replaced
     * by the default in checkIndicatorConfig.
     */
    @AnimatorRes
    private var animatorResId = 0
    @AnimatorRes
    private var animatorReverseResId = 0
    private var animatorSetScaleUp: AnimatorSet? = null
    private var animatorSetScaleDown: AnimatorSet? = null
    /**
     * Runs each child forward and then back once, so a dot pulses and returns to its start; its
     * end listener decides whether to repeat or advance.
     */
    private var animatorSetReverse: AnimatorSet? = null
    /**
     * Set by startCondition; posted starts check it, so blinks queued before a stop do nothing,
     * and incrementPos uses it with an empty view list to decide on a rebuild.
     */
    private var stop = false
    /**
     * Request from incrementPos to move on after the current pulse; the pulse end listener
     * consumes it unless pos is already the last dot.
     */
    private var nextIndex = false
    /**
     * Index of the dot now animating; the scale-up listener keeps it at most numDots - 1, and
     * startCondition resets it to 0.
     */
    private var pos = 0

    private var autoStart = false

    private var neutralColor = 0
    private var blinkingColor = 0
    private var dotRadius = DEFAULT_DOT_RADIUS

    private val blinkingViews = mutableListOf<BlinkingView>()

    private var indicatorVerticalMargin = -1

    private var indicatorHorizontalMargin = -1

    private var numDots = DEFAULT_NUM_DOTS

    interface BlinkListener {
        fun onStartBlinking()
        fun onNextAnimation()
        fun onFinishBlinking()
    }

    var listener: BlinkListener? = null

    constructor(context: Context) : super(context) {
        checkIndicatorConfig(context)
        createIndicators()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        handleTypedArray(context, attrs)
        checkIndicatorConfig(context)
        createIndicators()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        handleTypedArray(context, attrs)
        checkIndicatorConfig(context)
        createIndicators()
    }

    private fun handleTypedArray(context: Context, attrs: AttributeSet?) {
        // The obtained array must be recycled at the end; both margins read the same
        // blinking_margin attribute.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BlinkingLoader, 0, 0)

        indicatorHorizontalMargin = typedArray
                .getDimensionPixelSize(R.styleable.BlinkingLoader_blinking_margin, DEFAULT_INDICATOR_MARGIN)
        indicatorVerticalMargin = typedArray
                .getDimensionPixelSize(R.styleable.BlinkingLoader_blinking_margin, DEFAULT_INDICATOR_MARGIN)

        numDots = typedArray
                .getInt(R.styleable.BlinkingLoader_num_blinking, DEFAULT_NUM_DOTS)

        dotRadius = typedArray
                .getDimensionPixelSize(R.styleable.BlinkingLoader_blinking_radius,
                    DEFAULT_DOT_RADIUS)

        animatorResId = typedArray.getResourceId(R.styleable.BlinkingLoader_blinking_animation,
            DEFAULT_ANIMATOR)
        animatorReverseResId = typedArray.getResourceId(
            R.styleable.BlinkingLoader_blinking_animation_reverse, 0)
        // Colours are read here, before checkIndicatorConfig, because the animator sets copy them
        // when they are created.
        neutralColor = typedArray.getColor(R.styleable.BlinkingLoader_blinking_color, ContextCompat.getColor(context, DEFAULT_NEUTRAL_COLOR))
        blinkingColor = typedArray.getColor(R.styleable.BlinkingLoader_blinking_selected_color, ContextCompat.getColor(context, DEFAULT_BLINKING_COLOR))

        autoStart = typedArray.getBoolean(R.styleable.BlinkingLoader_start_auto, false)

        // Only the value 1 selects vertical; a missing attribute (-1) or any other value gives
        // horizontal.
        val orientation = when (typedArray.getInt(R.styleable.BlinkingLoader_blinking_orientation, -1)) {
            1 -> VERTICAL
            else -> HORIZONTAL
        }
        setOrientation(orientation)

        val gravity = typedArray.getInt(R.styleable.BlinkingLoader_blinking_gravity, -1)
        // A negative value means the attribute is unset, so gravity defaults to centred.
        setGravity(if (gravity < 0) Gravity.CENTER else gravity)

        typedArray.recycle()
    }

    fun configureIndicator(indicatorWidth: Int, indicatorHeight: Int, indicatorMargin: Int) {
        configureIndicator(indicatorWidth, indicatorHeight, indicatorMargin, R.anim.du_dot_animator, 0)
    }

    /**
     * The margin is only applied to dots built by the next createIndicators call, while the
     * animator sets are rebuilt at once.
     */
    fun configureIndicator(indicatorWidth: Int, indicatorHeight: Int, indicatorMargin: Int,
                           animatorId: Int, animatorReverseId: Int) {
        indicatorVerticalMargin = indicatorMargin
        animatorResId = animatorId
        animatorReverseResId = animatorReverseId
        checkIndicatorConfig(context)
    }

    fun checkIndicatorConfig(context: Context) {
        if (animatorResId == 0) animatorResId = R.anim.du_dot_animator

        // Recreating all three sets also reattaches their end listeners, which startCondition
        // removes.
        animatorSetScaleDown = createAnimatorSetScaleDown(context)
        animatorSetScaleUp = createAnimatorSetScaleUp(context)
        animatorSetReverse = createReverseAnimation(context)
    }

    private fun createAnimatorSetScaleUp(context: Context): AnimatorSet? {
        // as? yields null when the resource is not an AnimatorSet, and then no set or listener is
        // made.
        val animator = AnimatorInflater.loadAnimator(context,
            animatorResId) as? AnimatorSet
        val childs = animator?.childAnimations
        if (animator != null && childs != null) {
            for (a in childs) {
                if (a is ObjectAnimator) {
                    // Only child ObjectAnimators animating "color" get the neutral-to-blinking
                    // range, and ArgbEvaluator blends the colour channel by channel rather than as
                    // a raw int.
                    if (a.propertyName == "color") {
                        a.setIntValues(neutralColor, blinkingColor)
                        a.setEvaluator(ArgbEvaluator())
                    }
                }
            }
            animator.addListener(object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Advance after the dot has scaled. With numDots 3, pos 1 becomes 2 and dot 2
                    // starts pulsing, while pos 2 would become 3, be clamped back to 2 and start
                    // nothing.
                    pos++
                    if(pos >= numDots) pos = numDots - 1
                    else {
                        listener?.onStartBlinking()
                        startBlinking(pos)
                    }
                }
            })
            return animator
        }
        return null
    }

    private fun createReverseAnimation(context: Context): AnimatorSet? {
        val animator = AnimatorInflater.loadAnimator(context,
            animatorResId) as? AnimatorSet
        val childs = animator?.childAnimations
        if (animator != null && childs != null) {
            for (a in childs) {
                if (a is ObjectAnimator) {
                    if (a.propertyName == "color") {
                        a.setIntValues(neutralColor, blinkingColor)
                        a.setEvaluator(ArgbEvaluator())
                    }
                    // REVERSE with one repeat makes each child run forward and then backward, so a
                    // pulse ends where it began.
                    a.repeatMode = ValueAnimator.REVERSE
                    a.repeatCount = 1
                }
            }
            animator.addListener(object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Advance only when asked and not already on the last dot. On the last dot
                    // nextIndex stays true and the dot keeps pulsing, calling onNextAnimation at
                    // each end.
                    if (nextIndex && pos != numDots - 1){
                        nextIndex = false
                        endBlinking(pos)
                    }
                    else {
                        listener?.onNextAnimation()
                        startBlinking(pos)
                    }

                }
            })
            return animator
        }
        return null
    }

    private fun createAnimatorSetScaleDown(context: Context): AnimatorSet? {
        val animatorSet = createAnimatorSetScaleUp(context)
        // This is the scale-up set with a reversing interpolator, so it carries the same
        // pos-advancing end listener.
        animatorSet?.interpolator = ReverseInterpolator()
        return animatorSet
    }

    // Plays the animation backwards
    private inner class ReverseInterpolator : Interpolator {
        override fun getInterpolation(value: Float): Float {
            // Maps 0 to 1 and 1 to 0; for example 0.25 becomes 0.75, so the animation moves from
            // its end values back to its start.
            return abs(1.0f - value)
        }
    }

    fun scaleUp(view: View) {
        // Each set drives one target, so the same set is retargeted to whichever dot is current
        // before starting.
        animatorSetScaleUp?.setTarget(view)
        animatorSetScaleUp?.start()
    }

    fun scaleDown(view: View) {
        animatorSetScaleDown?.setTarget(view)
        animatorSetScaleDown?.start()
    }

    fun scaleReverse(view: View) {
        animatorSetReverse?.setTarget(view)
        animatorSetReverse?.start()
    }

    fun createIndicators() {
        // Clears old dots before adding numDots new ones, each with the neutral colour and
        // dotRadius.
        removeAllViews()
        val indicatorCount = numDots

        for (i in 0 until indicatorCount) {
            val view = BlinkingView(context)
            view.setColor(neutralColor)
            view.setRadius(dotRadius)
            blinkingViews.add(view)
            addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val params = view.layoutParams as LinearLayout.LayoutParams
            params.rightMargin = indicatorHorizontalMargin
            params.leftMargin = indicatorHorizontalMargin
            params.topMargin = indicatorVerticalMargin
            params.bottomMargin = indicatorVerticalMargin
            // End dots use the vertical margin on their outer side; with a single dot only the
            // left side changes, since the else branch is skipped.
            if (i == 0)
                params.leftMargin = indicatorVerticalMargin
            else if (i == numDots - 1)
                params.rightMargin = indicatorVerticalMargin
            view.layoutParams = params

        }

        if (autoStart) {
            startBlinking(pos)
        }
    }

    private fun endBlinking(index: Int) {
        // Posting defers the start until after the current animation callback returns, and stop is
        // checked again when it runs, so a startCondition in between cancels it.
        Handler().post {
            if(!stop)
                scaleUp(getChildAt(index))
        }
    }

    private fun startBlinking(index: Int) {
        Handler().post {
            if(!stop)
                scaleReverse(getChildAt(index))
        }
    }

    fun incrementPos() {
        // After startCondition the dots and listeners are gone, so the first call rebuilds them
        // and clears stop; otherwise it only requests a move to the next dot.
        if(stop && blinkingViews.isEmpty()){
            checkIndicatorConfig(context)
            createIndicators()
            stop = false;
        }
        else nextIndex = true
    }

    fun startCondition(){
        // Does nothing if already stopped, so repeated calls have no further effect.
        if(!stop) {
            stop = true
            // Listeners are removed before end() because end() fires onAnimationEnd, which would
            // otherwise advance pos or post another blink.
            animatorSetReverse?.removeAllListeners()
            animatorSetReverse?.end()
            animatorSetReverse?.cancel()
            animatorSetScaleUp?.removeAllListeners()
            animatorSetScaleUp?.end()
            animatorSetScaleUp?.cancel()
            animatorSetScaleDown?.removeAllListeners()
            animatorSetScaleDown?.end()
            animatorSetScaleDown?.cancel()
            for (view in blinkingViews)
                view.resetView(dotRadius, neutralColor)
            listener?.onFinishBlinking()
            // Emptying the list is what lets the next incrementPos rebuild; the child views stay
            // in the layout until createIndicators removes them.
            blinkingViews.clear()
            pos = 0
        }
    }

}
