/*
 * Extensions on View that start and cancel property animations and fade views in or out. They also
 * run code on the main thread, find the hosting Activity and guess whether the soft keyboard is
 * shown. Java callers see them as static methods of ViewUtils.
 */
@file:JvmName("ViewUtils")

package dssl.client.extensions

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewPropertyAnimator

import dssl.client.common.listeners.FadeInListener
import dssl.client.common.listeners.FadeOutListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

const val KEYBOARD_OPEN_RATIO = 0.15

fun View.startAnimation(animation: ViewPropertyAnimator.() -> Unit) = animate().apply(animation).start()

fun View.cancelAnimation() = animate().cancel()

fun View.startFadeInAnimation(animatorConfig: ViewPropertyAnimator.() -> Unit = {}) {
    animate().apply {
        alpha(1f)
        setListener(FadeInListener(this@startFadeInAnimation))
        // Applied last, so the caller's block can override the target alpha or replace the fade
        // listener.
        this.animatorConfig()
    }.start()
}

fun View.startFadeOutAnimation(visibility: Int = View.INVISIBLE,
                               animatorConfig: ViewPropertyAnimator.() -> Unit = {}) {
    animate().apply {
        alpha(0f)
        setListener(FadeOutListener(this@startFadeOutAnimation, visibility))
        this.animatorConfig()
    }.start()
}

fun View.runOnUiThread(behavior: RunBehavior = RunBehavior.ASYNC, action: () -> Unit) {
    when {
        // ASYNC always posts, even on the main thread; other behaviors run inline when already on
        // the main thread.
        Looper.myLooper() == Looper.getMainLooper() && behavior != RunBehavior.ASYNC -> {
            // Already on the main thread, run directly
            action()
        }
        // Off the main thread, SYNC blocks the caller until the action finishes on the main
        // dispatcher.
        behavior == RunBehavior.SYNC -> {
            // Wait for result on this thread
            runBlocking(Dispatchers.Main) {
                action()
            }
        }
        else -> post { action() }
    }
}

val View.activity: Activity?
    get() {
        var context = context
        // Walks the wrapper chain through baseContext until an Activity turns up, returning null
        // if the chain ends first.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

fun View.isKeyboardOpen(): Boolean {
    val rect = Rect()
    getWindowVisibleDisplayFrame(rect)

    // Example: root height 2000 and visible frame height 1500 give 500, above 2000 * 0.15 = 300,
    // so the keyboard counts as open.
    val keyboardHeight = (rootView.height - rect.height()).toDouble()

    return keyboardHeight > rootView.height * KEYBOARD_OPEN_RATIO
}

fun View.isKeyboardClosed(): Boolean {
    return !isKeyboardOpen()
}
