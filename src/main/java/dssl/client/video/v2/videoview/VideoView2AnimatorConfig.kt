/*
 * A function object that sets a 300 ms duration on any animator it receives.
 */
package dssl.client.video.v2.videoview

import android.view.ViewPropertyAnimator

internal object VideoView2AnimatorConfig : (ViewPropertyAnimator) -> Unit {
    override fun invoke(animator: ViewPropertyAnimator) {
        animator.setDuration(300L)
    }
}
