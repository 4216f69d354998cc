/*
 * Content view for CustomSnackbar: a LinearLayout holding a message and an action button.
 * onMeasure measures once, then places the action beside the message or below it, depending on
 * whether the button fits within a styled fraction of the layout's width. It measures a second
 * time only if that changed the orientation or margin. It also runs the bar's content animations
 * by fading the message and, when visible, the action.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.snackbar.ContentViewCallback
import dssl.client.R
import kotlin.math.roundToInt

@Suppress("MemberVisibilityCanBePrivate")
class CustomSnackbarContentLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), ContentViewCallback {
    private val maxActionInlineWidthPercent: Float
    lateinit var messageView: TextView
        private set
    lateinit var actionView: Button
        private set

    init {
        context.obtainStyledAttributes(attrs, R.styleable.CustomSnackbarContentLayout).let {
            // Reads index 0 of the styleable as a fraction with base 1. With no value set it is 1,
            // so the action moves only when it is wider than the whole layout.
            maxActionInlineWidthPercent = it.getFraction(0, 1, 1, 1f)
            it.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Both ids must exist in the inflated layout, or the !! fails. The views are set here, so
        // they cannot be used before inflation finishes.
        messageView = findViewById(R.id.snackbar_text)!!
        actionView = findViewById(R.id.snackbar_action)!!
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val parentW = measuredWidth
        // For example, a fraction of 0.25 and a width of 1080 give maxW = 270, so a 300 px button
        // goes on its own line.
        val maxW = (maxActionInlineWidthPercent * parentW).roundToInt()
        val actionTooWide = actionView.measuredWidth > maxW
        if (if (actionTooWide) {
                // action on its own line
                val margin = resources.getDimensionPixelSize(R.dimen.custom_snackbar_action_long_margin_bottom)
                updateViewsWithinLayout(VERTICAL, margin)
            } else {
                updateViewsWithinLayout(HORIZONTAL, 0)
            }) {
            // The second measure happens only when something changed, so that the new orientation
            // and margin take effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun updateViewsWithinLayout(orientation: Int, actionBottomMargin: Int): Boolean {
        var changed = false
        if (orientation != this.orientation) {
            this.orientation = orientation
            changed = true
        }
        val lp = actionView.layoutParams as MarginLayoutParams
        if (lp.bottomMargin != actionBottomMargin) {
            lp.bottomMargin = actionBottomMargin
            // The layout params are assigned again so the view picks up the new margin.
            actionView.layoutParams = lp
            changed = true
        }
        return changed
    }

    override fun animateContentIn(delay: Int, duration: Int) = applyAnimation {
        it.alpha = 0f
        it.animate().alpha(1f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
    }

    override fun animateContentOut(delay: Int, duration: Int) = applyAnimation {
        it.alpha = 1f
        it.animate().alpha(0f).setDuration(duration.toLong()).setStartDelay(delay.toLong()).start()
    }

    private fun applyAnimation(animation: (View) -> Unit) {
        animation(messageView)
        actionView.takeIf { it.visibility == View.VISIBLE }?.run(animation)
    }
}
