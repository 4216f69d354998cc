/*
 * Abstract controller that hides and shows the system UI for an activity around an anchor view,
 * with an optional auto-hide timer. getInstance picks a platform-specific subclass that implements
 * setup, isVisible, hide and show. The base class owns the timer, which posts mHideRunnable on a
 * Handler, and setFullscreenMode switches auto-hide and visibility together.
 */
package dssl.client.util;

import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

public abstract class SystemUiHider {
    public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;
    public static final int FLAG_FULLSCREEN = 0x2;
    /**
     * 0x6 is 0x4 | 0x2, so this flag also contains the FLAG_FULLSCREEN bit.
     */
    public static final int FLAG_HIDE_NAVIGATION = 0x6;
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;
    protected boolean mVisible = true;
    protected AppCompatActivity mActivity;
    protected View mAnchorView;
    protected int mFlags;
    public boolean auto_hide = false;
    public boolean currentFullscreenMode = false;

    /**
     * The no-arg Handler binds to the looper of the constructing thread. The runnable rechecks
     * auto_hide when it runs, so a hide posted earlier does nothing once fullscreen has been
     * turned off.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!auto_hide)
                return; // disabled by fullscreen setup
            Timber.tag(getClass().getSimpleName()).d("Fullscreen delayedHide run");
            hide();
        }
    };

    protected SystemUiHider(AppCompatActivity activity, View anchorView, int flags) {
        mActivity = activity;
        mAnchorView = anchorView;
        mFlags = flags;
    }

    public static SystemUiHider getInstance(AppCompatActivity activity, View anchorView, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new SystemUiHiderHoneycomb(activity, anchorView, flags);
        } else {
            return new SystemUiHiderBase(activity, anchorView, flags);
        }
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    public void stopAutoHide() {
        mHideHandler.removeCallbacks(mHideRunnable);
    }

    /**
     * Replaces any pending hide with one after delayMillis, and schedules it regardless of
     * auto_hide, unlike delayedAutoHide.
     */
    public void delayedHide(int delayMillis) {
        Timber.tag(getClass().getSimpleName()).d("Fullscreen delayedHide after: %d", delayMillis);
        stopAutoHide();
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    public void delayedAutoHide() {
        stopAutoHide();
        if (!auto_hide)
            return; // disabled by fullscreen setup
        // Schedule a runnable to remove the status and navigation bar after a delay
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Turning fullscreen on also enables auto-hide and hides at once; turning it off disables
     * auto-hide, cancels pending hides and shows the UI.
     */
    public void setFullscreenMode(boolean fullscreen) {
        currentFullscreenMode = fullscreen;
        auto_hide = fullscreen;
        stopAutoHide();
        Timber.tag(getClass().getSimpleName()).d("Fullscreen set mode: %b current visible:%b", fullscreen, mVisible);
        if (fullscreen) {
            hide();
        } else {
            stopAutoHide();
            show();
        }
    }
}
