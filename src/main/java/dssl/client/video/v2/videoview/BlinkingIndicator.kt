/*
 * Pairs a BlinkingLoader with a detail line and paces status messages so that each new one appears
 * as the loader moves to its next dot. The first message after a reset shows at once, and later
 * ones are queued. Each onNextAnimation pops one queued message, and the following onStartBlinking
 * shows it.
 */
package dssl.client.video.v2.videoview

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import dssl.client.R

import timber.log.Timber

class BlinkingIndicator : FrameLayout, BlinkingLoader.BlinkListener {
    private var blinkingLoader: BlinkingLoader? = null
    private var loadingDetails: TextView? = null

    /**
     * False while a popped message waits in msg_last, which blocks further pops until
     * onStartBlinking shows it.
     */
    private var finish = true
    private var start = true
    private var msg_last = ""
    /**
     * Used first in, first out: new messages go to the end and are taken from index 0.
     */
    private var msgStack = ArrayList<String>()


    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,
        attrs,
        defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        View.inflate(context, R.layout.indicator_layout, this)
        val linearLayout = findViewById<LinearLayout>(R.id.indicator_layout)

        // Stops the layout transition from also animating ancestor views when the text changes.
        linearLayout.layoutTransition?.setAnimateParentHierarchy(false)
        blinkingLoader = findViewById(R.id.loading_indicator)
        blinkingLoader?.listener = this
        loadingDetails = findViewById(R.id.loading_details)
        loadingDetails?.setText("")
    }

    fun resetState() {
        msgStack.clear()
        finish = true
        start = true
        loadingDetails?.setText("")
        blinkingLoader?.startCondition()
    }

    fun incrementPos(msg: String) {
        // Only the first message since a reset skips the queue, and later ones wait so their order
        // is kept.
        if (msgStack.isEmpty() && start) {
            start = false
            loadingDetails?.setText(msg)
            blinkingLoader?.incrementPos()
        } else {
            msgStack.add(msg)
        }
    }

    override fun onStartBlinking() {
        if (!finish) {
            loadingDetails?.setText(msg_last)
            finish = true
        }
    }

    override fun onNextAnimation() {
        if (!msgStack.isEmpty() && !start && finish) {
            finish = false
            msg_last = msgStack[0]
            Timber.d("pop front $msg_last")
            msgStack.removeAt(0)
            blinkingLoader?.incrementPos()
        }
    }

    override fun onFinishBlinking() {
        msgStack.clear()
        finish = true
        start = true
    }
}
