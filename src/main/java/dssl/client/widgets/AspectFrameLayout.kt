/*
 * Shrinks one side of a FrameLayout during measuring so that its content area matches
 * targetAspectRatio. The setter rejects negatives and requests a new layout only when the value
 * actually changes. onMeasure compares the size inside the padding with the target. When the two
 * differ by 1% or more, it replaces both specs with EXACTLY sizes before handing off to
 * FrameLayout.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import timber.log.Timber

/**
 * A layout that forces its contents to have a specific aspect ratio.
 */
class AspectFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The target width/height ratio. Values not above zero leave measuring unchanged;
     * negative values are rejected.
     */
    var targetAspectRatio = -1.0
        set(aspectRatio) {
            if (aspectRatio < 0)
                throw IllegalArgumentException()

            if (field != aspectRatio) {
                field = aspectRatio
                requestLayout()
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec
        if (targetAspectRatio > 0) {
            val initialWidth = MeasureSpec.getSize(widthMeasureSpec)
            val initialHeight = MeasureSpec.getSize(heightMeasureSpec)

            // Get padding for width and height.
            val horizontalPadding = paddingLeft + paddingRight
            val verticalPadding = paddingTop + paddingBottom
            var adjustedWidth = initialWidth - horizontalPadding
            var adjustedHeight = initialHeight - verticalPadding

            // This is the ratio of the space inside the padding, taken from the sizes the parent
            // specs offer, whatever their mode.
            val viewAspectRatio = adjustedWidth.toDouble() / adjustedHeight
            // Positive when the view is taller than the target and negative when it is wider. For
            // a target of 16/9 ≈ 1.778 and a 1000×1000 view, the difference is 0.778.
            val aspectDifference = targetAspectRatio / viewAspectRatio - 1

            if (Math.abs(aspectDifference) < 0.01) {
                Timber.d("aspect ratio is good (target= $targetAspectRatio, view=$adjustedWidth x $adjustedHeight)")
            } else {
                // Too tall: keep the width and cut the height, so 1000/1.778 = 562. Too wide, e.g.
                // 1000×400 (ratio 2.5, difference −0.29): keep the height, and the width becomes
                // 400×1.778 = 711.
                if (aspectDifference > 0) {
                    adjustedHeight = (adjustedWidth / targetAspectRatio).toInt()
                } else {
                    adjustedWidth = (adjustedHeight * targetAspectRatio).toInt()
                }
                // Padding is added back so the specs cover the whole view and not just its
                // content.
                adjustedHeight += verticalPadding
                widthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(adjustedWidth + horizontalPadding, MeasureSpec.EXACTLY)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
