/*
 * Stand-in for the "ripple" library's RippleView, the root of lollipin's keyboard button
 * layout (that library is not served by any registry). A plain RelativeLayout that takes the
 * attributes lollipin sets (stubs/res/values/ripple_attrs.xml) and draws no ripple.
 */
package com.andexert.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RippleView extends RelativeLayout {
    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
