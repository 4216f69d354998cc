package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class StableAlphaImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : ImageView(context, attrs, defStyleAttr, defStyleRes) {

    private var initialAlpha: Float? = null

    // The first alpha set is kept and scales every later value.
    override fun setAlpha(alpha: Float) {
        // If the first value is 0.5, it is applied as is; a later setAlpha(0.8f) then gives 0.5 ×
        // 0.8 = 0.4.
        super.setAlpha((initialAlpha ?: 1f) * alpha)
        if (initialAlpha == null)
            initialAlpha = alpha
    }

}
