/*
 * Preference category whose bound view holds a progress bar that callers can show or hide as a
 * wait indicator.
 */
package dssl.client.widgets

import android.content.Context
import android.preference.PreferenceCategory
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

import dssl.client.R

class ExpectancePreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.expectancePreferenceCategoryStyle,
    defStyleRes: Int = 0
) : PreferenceCategory(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * This stays null until onBindView runs, so visibility calls made before binding do nothing.
     * After that it refers to the bar from the latest bind.
     */
    private var progressBar: ProgressBar? = null

    override fun onBindView(view: View) {
        super.onBindView(view)
        progressBar = view.findViewById(R.id.preference_category_progress)
    }

    fun setWaitIndicatorVisibility(visibility: Int) {
        progressBar?.visibility = visibility
    }
}
