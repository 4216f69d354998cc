/*
 * Stand-in for the "ripple" library's RippleView, the root of lollipin's keyboard button
 * layout (that library is not served by any registry). A plain RelativeLayout that takes the
 * attributes lollipin sets (stubs/res/values/ripple_attrs.xml) and draws no ripple: the end of
 * a touch is where its listener hears that the ripple ended.
 */
package com.andexert.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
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

    private RippleAnimationListener listener;

    public void setRippleAnimationListener(RippleAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null)
            post(listener::onRippleAnimationEnd);
        return true;
    }
}
