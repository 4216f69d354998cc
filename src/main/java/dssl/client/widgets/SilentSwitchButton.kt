/*
 * Toggle button that can change its checked state either with or without calling its
 * checked-change listener.
 */
package dssl.client.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.ToggleButton

class SilentSwitchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyleToggle
) : ToggleButton(context, attrs, defStyleAttr) {
    /**
     * The listener is kept here so it can be reattached after a silent change.
     */
    private var mListener: CompoundButton.OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        // Every listener, null included, is recorded before it is passed on, so a silent
        // setChecked restores the latest one.
        mListener = listener
        super.setOnCheckedChangeListener(listener)
    }

    // Without alsoNotify the listener is detached for the change, so it is not called.
    fun setChecked(checked: Boolean, alsoNotify: Boolean) {
        if (!alsoNotify) {
            super.setOnCheckedChangeListener(null)
            super.setChecked(checked)
            super.setOnCheckedChangeListener(mListener)
        } else {
            super.setChecked(checked)
        }
    }
}
