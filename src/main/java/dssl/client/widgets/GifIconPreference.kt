/*
 * Preference whose icon can be either a still image or an animated GIF, shown in the bound icon
 * view with tint turned off.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class GifIconPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : IndicationPreference(context, attrs, defStyleAttr, defStyleRes) {

    private var gifImage: GifImageView? = null

    init {
        disableTint()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        gifImage = view.findViewById(android.R.id.icon)
    }

    /**
     * Setting a still icon stops any animation running in the icon view.
     */
    override fun setIcon(iconResId: Int) {
        super.setIcon(iconResId)
        if (gifImage?.isAnimating == true)
            gifImage?.stopAnimation()
    }

    /**
     * The icon is set through the parent first and the GIF is then started in the bound view.
     * Before binding, only the parent icon is set.
     */
    fun setGif(iconId: Int) {
        super.setIcon(iconId)
        gifImage?.let { gifImage ->
            gifImage.setGif(iconId)
        }
    }

}
