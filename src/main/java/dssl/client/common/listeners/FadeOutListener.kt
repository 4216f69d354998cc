/*
 * Applies the given visibility, INVISIBLE by default, once the animation ends, hiding the view
 * after it fades out.
 */
package dssl.client.common.listeners

import android.animation.Animator
import android.view.View

class FadeOutListener @JvmOverloads constructor(private val view: View, private val visibility: Int = View.INVISIBLE) :
    SimpleAnimatorListener() {

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = visibility
    }
}
