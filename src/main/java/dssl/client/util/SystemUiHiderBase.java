/*
 * Shows and hides the system UI with window flags alone. hide sets FLAG_FULLSCREEN and show clears
 * it, each only when the FLAG_FULLSCREEN option was passed in. mVisible records the state for
 * isVisible either way. setup optionally lets the layout extend under the system bars.
 */
package dssl.client.util;

import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows and hides the system UI of devices before Honeycomb through the window's fullscreen flag.
 */
public class SystemUiHiderBase extends SystemUiHider {

    protected SystemUiHiderBase(AppCompatActivity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
    }

    @Override
    public void setup() {
        // setFlags takes a value and a mask; passing the same bits as both sets the two layout
        // flags and leaves every other flag unchanged.
        if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) != 0) {
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mVisible = false;
    }

    @Override
    public void show() {
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            // A value of 0 under the fullscreen mask clears just that flag.
            mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mVisible = true;
    }
}
