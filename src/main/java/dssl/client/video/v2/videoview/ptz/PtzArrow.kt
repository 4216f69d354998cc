/*
 * Fades a PTZ arrow view in and out, or hides it at once. setVisibility starts an alpha animation
 * only when it would change what is shown. The two nullable animation fields mark a fade in
 * progress, and the listeners null them when each fade ends. A fade-out leaves the view VISIBLE
 * until its end listener sets INVISIBLE, which is why a fade-in also checks fadeOutArrow.
 * hideArrow skips the fade and cancels both animations.
 */
package dssl.client.video.v2.videoview.ptz

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class PtzArrow(private val arrow: View) {
    /**
     * Non-null while a fade-in runs, so a second visible request is ignored until onAnimationEnd
     * nulls it.
     */
    private var fadeInArrow: AlphaAnimation? = null
    private var fadeOutArrow: AlphaAnimation? = null

    private val fadeInListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
            showArrow()
        }

        override fun onAnimationEnd(animation: Animation) {
            fadeInArrow = null
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    private val fadeOutListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        // The view only becomes INVISIBLE here, 800 ms after the fade-out began.
        override fun onAnimationEnd(animation: Animation) {
            arrow.visibility = View.INVISIBLE
            fadeOutArrow = null
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    /**
     * Gracefully change the visibility of the arrow
     */
    fun setVisibility(visible: Boolean) {
        // Fade-in starts from INVISIBLE or during a fade-out. Repeated calls during a fade-in are
        // ignored, but a running fade-out is cleared and reversed.
        if (visible && (arrow.visibility == View.INVISIBLE || fadeOutArrow != null) && fadeInArrow == null) {
            if (arrow.animation != null) {
                arrow.clearAnimation()
            }
            fadeOutArrow = null
            fadeInArrow = AlphaAnimation(0.0f, 1.0f)
            fadeInArrow?.apply {
                duration = FADING_DURATION_MS.toLong()
                setAnimationListener(fadeInListener)
            }
            // Set after clearing any running fade, so the arrow shows from the first frame of the
            // 0 to 1 alpha fade.
            arrow.visibility = View.VISIBLE
            arrow.startAnimation(fadeInArrow)
        }
        if (!visible && arrow.visibility == View.VISIBLE && fadeOutArrow == null) {
            if (arrow.animation != null){
                arrow.clearAnimation()
            }

            fadeOutArrow = AlphaAnimation(1.0f, 0.0f)
            fadeOutArrow?.apply {
                // The fade-out lasts 1.6 times as long as the fade-in: 500 ms × 1.6 = 800 ms.
                duration = (FADING_DURATION_MS * 1.6).toLong()
                setAnimationListener(fadeOutListener)
            }
            arrow.startAnimation(fadeOutArrow)
        }
    }

    fun showArrow() {
        arrow.visibility = View.VISIBLE
    }

    /**
     * Hides the arrow at once by clearing and cancelling any fade and resetting both flags, so the
     * next setVisibility(true) starts a fresh fade-in.
     */
    fun hideArrow() {
        if (arrow.animation != null) {
            arrow.clearAnimation()
        }
        if (fadeOutArrow != null) {
            fadeOutArrow?.cancel()
            fadeOutArrow = null
        }
        if (fadeInArrow != null) {
            fadeInArrow?.cancel()
            fadeInArrow = null
        }
        arrow.visibility = View.INVISIBLE
    }

    companion object {
        private const val FADING_DURATION_MS = 500
    }
}
