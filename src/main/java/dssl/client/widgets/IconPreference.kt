/*
 * Preference using a custom layout whose icon tint can be turned off, either by a layout attribute
 * or by calling disableTint. Turning tint off sets the icon view's tint mode to DST, which leaves
 * the drawable's own colors unchanged.
 */
package dssl.client.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.core.widget.ImageViewCompat

import dssl.client.R

open class IconPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : CustomPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var isTintDisabled: Boolean = false
    private var iconImage: ImageView? = null

    init {
        layoutResource = R.layout.preference_custom
        context.obtainStyledAttributes(attrs,
                R.styleable.IconPreference,
                defStyleAttr,
                defStyleRes
        ).apply {
            // The flag is read from index 1 of the IconPreference styleable array. If that
            // attribute is absent, tint stays on.
            isTintDisabled = getBoolean(1, false)
        }.also {
            it.recycle()
        }
    }

    override fun onBindView(view: View) {
        super.onBindView(view)

        val icon = view.findViewById<ImageView>(android.R.id.icon)
        // This is applied on every bind because the icon view may be a freshly inflated one.
        if (isTintDisabled)
            ImageViewCompat.setImageTintMode(icon!!, PorterDuff.Mode.DST)
        iconImage = icon
    }

    override fun setIcon(iconResId: Int) {
        super.setIcon(iconResId)

        willBeInvalidate()
    }

    /**
     * Works before or after binding: the flag covers later binds, and an icon view that is already
     * bound is changed at once.
     */
    fun disableTint() {
        isTintDisabled = true

        iconImage?.let { ImageViewCompat.setImageTintMode(it, PorterDuff.Mode.DST) }
    }


}
