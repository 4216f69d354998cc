package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import dssl.client.extensions.performFakeDragBy

class CustomViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    /**
     * When false, swipes are neither intercepted nor reported as scrollable, so parent views can
     * handle them.
     */
    var isPagingEnabled = true

    override fun canScrollHorizontally(direction: Int) =
        isPagingEnabled && super.canScrollHorizontally(direction)

    override fun onInterceptTouchEvent(ev: MotionEvent) =
        isPagingEnabled && super.onInterceptTouchEvent(ev)

    // Consumed while disabled, so the drag-dismiss parent's onTouchEvent does not take the gesture.
    override fun onTouchEvent(ev: MotionEvent) =
        if (isPagingEnabled) super.onTouchEvent(ev) else true

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The first sizing, with oldw equal to 0, is skipped.
        if (oldw > 0 && oldw != w) {
            // After a width change, an empty fake drag lays the current page out again
            // for the new size.
            performFakeDragBy(0f)
        }
    }
}
