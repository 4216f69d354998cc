/*
 * Reports software keyboard open and close changes for a view while a lifecycle it observes is
 * resumed. On resume, a global layout listener is added to the view's tree observer, and on pause
 * it is removed again. Each layout pass compares isKeyboardOpen with the last state seen and
 * forwards only real changes to the callback, which may decline them.
 */
package dssl.client.common.listeners

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import dssl.client.extensions.isKeyboardOpen

class KeyboardEventListener(
    private val callback: KeyboardCallback,
    private val resizableView: View
) : LifecycleObserver {

    private val listener = object : ViewTreeObserver.OnGlobalLayoutListener {

        // Seeded when this object is built, so the first layout pass fires only if the state has
        // actually changed since then.
        private var lastState: Boolean = resizableView.isKeyboardOpen()

        override fun onGlobalLayout() {
            val isOpen = resizableView.isKeyboardOpen()

            // lastState updates even when the callback declines, so a declined change is never
            // delivered later.
            if (isOpen != lastState) {
                dispatchKeyboardEvent(isOpen)
                lastState = isOpen
            }
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifecycleResume() {
        registerKeyboardListener()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        unregisterKeyboardListener()
    }

    private fun registerKeyboardListener() {
        resizableView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun unregisterKeyboardListener() {
        resizableView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    private fun dispatchKeyboardEvent(isOpen: Boolean) {
        // The callback can suppress events, for example while its screen should ignore keyboard
        // changes.
        if (callback.shouldRegisterKeyboardEvent()) {
            callback.keyboardStateChanged(isOpen)
        }
    }

    interface KeyboardCallback {

        fun keyboardStateChanged(isOpen: Boolean)

        fun shouldRegisterKeyboardEvent(): Boolean

    }
}
