/*
 * Gives every androidx Transition.TransitionListener callback an empty body, so subclasses
 * override just the transition events they handle.
 */
package dssl.client.common.listeners

import androidx.transition.Transition

open class SimpleTransitionListener : Transition.TransitionListener {

    override fun onTransitionResume(transition: Transition) {
    }

    override fun onTransitionPause(transition: Transition) {
    }

    override fun onTransitionCancel(transition: Transition) {
    }

    override fun onTransitionStart(transition: Transition) {
    }

    override fun onTransitionEnd(transition: Transition) {
    }
}
