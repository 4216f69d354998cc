package dssl.client.video.v2.videoview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * One dot of [BlinkingLoader]: a filled circle. The loader's animators change its colour through
 * [setColor] and its scale through the view's scale properties.
 */
class BlinkingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var radius = 0

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    fun setRadius(radius: Int) {
        this.radius = radius
        requestLayout()
        invalidate()
    }

    /**
     * Back to the idle look: unscaled, opaque, with the given radius and colour.
     */
    fun resetView(radius: Int, color: Int) {
        animate().cancel()
        scaleX = 1f
        scaleY = 1f
        alpha = 1f
        setRadius(radius)
        setColor(color)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(2 * radius, 2 * radius)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, radius.toFloat(), paint)
    }
}
