/*
 * Builds a Material bottom bar whose content is a CustomSnackbarContentLayout instead of the stock
 * Snackbar view. make finds a FrameLayout parent and inflates the content layout. It then passes
 * that layout to BaseTransientBottomBar as both the content view and the content animation
 * callback. The text and action setters write into the content layout's views and return the bar
 * for chaining. Added callbacks are tracked so removeCallbacks can detach all of them.
 */
package dssl.client.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import dssl.client.R
import kotlin.jvm.JvmStatic

@Suppress("MemberVisibilityCanBePrivate")
class CustomSnackbar private constructor(
        parent: ViewGroup,
        private val contentLayout: CustomSnackbarContentLayout
)
    : BaseTransientBottomBar<CustomSnackbar>(parent, contentLayout, contentLayout) {

    fun setText(text: CharSequence): CustomSnackbar {
        contentLayout.messageView.text = text
        return this
    }

    fun setText(@StringRes resId: Int): CustomSnackbar {
        return setText(context.getText(resId))
    }

    fun setAction(text: CharSequence, listener: (View) -> Unit): CustomSnackbar {
        val button: Button = contentLayout.actionView
        button.text = text
        button.visibility = View.VISIBLE
        // The listener runs first. The bar then dismisses itself with the action event, so
        // callbacks receive DISMISS_EVENT_ACTION.
        button.setOnClickListener {
            listener(it)
            dispatchDismiss(Callback.DISMISS_EVENT_ACTION)
        }
        return this
    }

    fun setAction(text: CharSequence, listener: View.OnClickListener): CustomSnackbar {
        return setAction(text, { view: View -> listener.onClick(view) })
    }

    /**
     * Holds only the non-null callbacks given to addCallback. removeCallbacks empties it.
     */
    private val addedCallbacks = mutableListOf<BaseCallback<CustomSnackbar>>()

    override fun addCallback(callback: BaseCallback<CustomSnackbar>?): CustomSnackbar {
        callback?.let { addedCallbacks.add(it) }
        return super.addCallback(callback)
    }

    /**
     * Removes every callback added so far, so that a bar shown again reports only to new ones.
     */
    fun removeCallbacks() {
        addedCallbacks.forEach { removeCallback(it) }
        addedCallbacks.clear()
    }

    /**
     * The base class asks for this behavior, and NoSwipeBehavior refuses every swipe, so the bar
     * cannot be swiped away.
     */
    override fun getNewBehavior(): SwipeDismissBehavior<out View> {
        return NoSwipeBehavior()
    }

    private class NoSwipeBehavior : SwipeDismissBehavior<View>() {
        override fun canSwipeDismissView(child: View)=false
    }

    open class Callback : BaseCallback<CustomSnackbar>() {
        companion object {
            /**
             * These match Snackbar.Callback's values, so onDismissed events can be compared
             * against either set.
             */
            const val DISMISS_EVENT_SWIPE = Snackbar.Callback.DISMISS_EVENT_SWIPE
            const val DISMISS_EVENT_ACTION = Snackbar.Callback.DISMISS_EVENT_ACTION
            const val DISMISS_EVENT_TIMEOUT = Snackbar.Callback.DISMISS_EVENT_TIMEOUT
            const val DISMISS_EVENT_MANUAL = Snackbar.Callback.DISMISS_EVENT_MANUAL
            const val DISMISS_EVENT_CONSECUTIVE = Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE
        }
    }

    companion object {
        /**
         * These are positive durations, which BaseTransientBottomBar reads as milliseconds: 4 s
         * and 10 s.
         */
        const val LENGTH_SHORT = 4_000
        const val LENGTH_LONG = 10_000

        /**
         * Walks up from the container itself and returns the first FrameLayout it finds. Returns
         * null once the parent chain leaves ViewGroups.
         */
        private fun findSuitableParent(container: ViewGroup?): ViewGroup? {
            var view = container
            do {
                if (view is FrameLayout) {
                    return view
                }
                view = view?.parent as? ViewGroup
            } while (view != null)
            return null
        }

        @JvmStatic
        fun make(
            container: ViewGroup,
            text: CharSequence,
            duration: Int
        ): CustomSnackbar {
            val parent = findSuitableParent(container)
            if (parent == null) {
                throw IllegalArgumentException("No suitable parent found from the given container." +
                                               " Please provide a valid container.")
            }
            // Inflated with attachToRoot false, so the parent only supplies layout params.
            val content = LayoutInflater.from(parent.context).inflate(
                R.layout.layout_custom_snackbar_content, parent, false)
            val snackbar = CustomSnackbar(parent, content as CustomSnackbarContentLayout)
            // The content views already exist here because the layout looks them up in
            // onFinishInflate, which runs during inflation.
            snackbar.setText(text)
            snackbar.duration = duration
            return snackbar
        }
    }
}
