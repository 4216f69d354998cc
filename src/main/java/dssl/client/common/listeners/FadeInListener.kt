/*
 * Makes the view visible as the animation starts, so the fade-in shows from its start.
 */
package dssl.client.common.listeners

import android.animation.Animator
import android.view.View

class FadeInListener(private val view: View) : SimpleAnimatorListener() {

    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
    }

}
