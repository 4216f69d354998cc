/*
 * Keeps the action bar and system bars hidden or shown by writing system UI visibility flags to an
 * anchor view and reacting to the platform's visibility callbacks. The constructor builds three
 * masks from the caller's flags and the API level: one to show the bars, one to hide them, and one
 * to recognise a hidden state. Later API checks overwrite the masks set by earlier ones. setup()
 * registers the listener on every device except tablets. hide() and show() apply a mask and set
 * needShowingNavigationBar, which decides how the listener answers the next callback. When the
 * bars come back, the listener marks the UI visible and schedules an automatic hide.
 */
package dssl.client.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import dssl.client.MainActivity;

import timber.log.Timber;

/**
 * An extension of {@link SystemUiHiderBase} that uses APIs introduced in Honeycomb. These APIs
 * allow a UI to be made fullscreen (similar to "SYSTEM_UI_FLAG_HIDE_NAVIGATION"), and also offer
 * more nuanced control over which navigational elements to hide or show.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
    /**
     * Reacts to system UI visibility changes of the anchor view by hiding or
     * showing the action bar and system bars.
     */
    private android.view.View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener;
    /**
     * Set true by show() and false by hide(). In the listener it decides whether a callback is
     * answered by showing the bars or by hiding them again.
     */
    private boolean needShowingNavigationBar;

    /**
     * Mask applied to show the bars. From Jelly Bean on it is SYSTEM_UI_FLAG_VISIBLE, which is 0,
     * so applying it clears every visibility flag.
     */
    private int mShowFlags = 0;
    /**
     * Mask applied to hide the bars. LOW_PROFILE is the base, and the constructor adds or replaces
     * bits for each API level.
     */
    private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * A callback whose visibility value shares any bit with this mask counts as the hidden state.
     * It is LOW_PROFILE on every level except API 19, where it is IMMERSIVE_STICKY.
     */
    private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    /**
     * Stays false until setup() has run once, so showOnlyToolBar() is skipped on the first setup()
     * and applied on each later call.
     */
    private boolean needShowOnlyToolBar = false;

    /**
     * Constructor.
     *
     * @param activity The current Activity.
     * @param anchorView The view on which
     *                   {@link View#setSystemUiVisibility(int)} will be called.
     * @param flags Flags that can be used to control the behavior of this
     *              utility class.
     */
    protected SystemUiHiderHoneycomb(AppCompatActivity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);

        mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                Timber.d("systemui", "current:" + uiVisibilityFlagToText(mAnchorView.getSystemUiVisibility()));
                // When the visibility change includes systembar visibility, react to
                // it.
                if ((mTestFlags & vis) != 0) {
                    Timber.d("systemui", "change:" + uiVisibilityFlagToText(vis) + ", test:" + uiVisibilityFlagToText(mTestFlags) + " visible:" + mVisible + " nav:" + mActivity.getSupportActionBar().isShowing() + " needsn: " + needShowingNavigationBar);
                    // After show(), a hidden-state callback is answered by applying the show mask
                    // again. Leaving mVisible false lets the visible branch apply mShowFlags on
                    // the next callback too.
                    if(needShowingNavigationBar) {
                        mVisible = false;
                        mAnchorView.setSystemUiVisibility(mShowFlags);
                    }
                    else {
                        // Without a show request, the hidden state is enforced: the full hide mask
                        // is applied again and the action bar is hidden, keeping it in step with
                        // the system bars.
                        mAnchorView.setSystemUiVisibility(mHideFlags);
                        mActivity.getSupportActionBar().hide();
                        Timber.d("Fullscreen system visibility changed hide");
                        // Below API 16 the status bar is hidden through the window's
                        // FLAG_FULLSCREEN rather than through view flags.
                        if (Build.VERSION.SDK_INT < 16) {
                            Timber.d("systemui", "Pre-Jelly Bean, we must manually show the action bar");
                            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        mVisible = false;
                    }
                } else {
                    Timber.d("systemui", "change:" + uiVisibilityFlagToText(vis) + ", show:" + uiVisibilityFlagToText(mShowFlags) + " visible:" + mVisible + " nav:" + mActivity.getSupportActionBar().isShowing() + " needsn: " + needShowingNavigationBar);
                    if (Build.VERSION.SDK_INT < 16) {
                        Timber.d("systemui", "Pre-Jelly Bean, we must manually show the action bar");
                        // Calling setFlags with value 0 and FLAG_FULLSCREEN as the mask clears
                        // only that flag, which brings the status bar back below API 16.
                        mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                    // After a show request, the show mask is applied again only if the UI is
                    // marked hidden. Then the action bar is shown and the FLAG_LAYOUT_NO_LIMITS
                    // that showOnlyToolBar() adds is dropped.
                    if (needShowingNavigationBar) {
                        if(!mVisible) {
                            mAnchorView.setSystemUiVisibility(mShowFlags);
                        }
                        mActivity.getSupportActionBar().show();
                        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                    else {
                        // Without a show request, the show flags are applied again only up to API
                        // 18, and the action bar is left as it is.
                        if(Build.VERSION.SDK_INT <= 18) {
                            if (!mVisible) {
                                mAnchorView.setSystemUiVisibility(mShowFlags);
                            }
                        }
                    }
                    // Lays out the anchor again so its content adjusts to the bars that
                    // reappeared.
                    mAnchorView.requestLayout();
                    mVisible = true;

                    // Schedule a hide().
                    delayedAutoHide();
                }
            }
        };

        // Before Jelly Bean the masks follow the caller's flags. With both FLAG_FULLSCREEN and
        // FLAG_HIDE_NAVIGATION, mHideFlags becomes LOW_PROFILE plus both layout flags, FULLSCREEN
        // and HIDE_NAVIGATION, and mTestFlags gains HIDE_NAVIGATION.
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // From here on the API level overrides the caller's flags. On API 19 this block runs and
        // then the KitKat block. On API 21 and later this block runs, then the Lollipop block
        // replaces the show and hide masks while mTestFlags stays LOW_PROFILE.
        if (MainActivity.currentAPI >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
            mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            mHideFlags =
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            ;
        }
        // This block runs only at exactly API 19, so only that level recognises hiding through the
        // immersive bit.
        if (MainActivity.currentAPI == android.os.Build.VERSION_CODES.KITKAT) {
            mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
            int immersiveFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            mTestFlags = immersiveFlags;
            mHideFlags = immersiveFlags |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        // Lollipop and later also hide the navigation bar, in sticky immersive mode. LOW_PROFILE
        // stays in the hide mask so that mTestFlags still matches the hidden state.
        if(MainActivity.currentAPI >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
            mHideFlags =
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            ;
        }
    }

    /**
     * On tablets the method returns before the listener is registered, so no callback ever hides
     * the bars again or schedules an auto hide.
     */
    @Override
    public void setup() {

        if (MainActivity.isTablet()) {
            return;
        }

        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
        if (MainActivity.currentAPI >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(needShowOnlyToolBar) showOnlyToolBar();
        }
        needShowOnlyToolBar = true; // Any further call to this method will require showing only the toolbar
    }

    // Resets the window flags so that only the toolbar is laid out, with the
    // window drawing the system bar backgrounds itself.
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showOnlyToolBar() {
        Window window = mActivity.getWindow();
        // Clear all window flags
        window.clearFlags(-1);
        // Each setFlags call here passes the same flag as value and mask, so it only adds that
        // flag. FLAG_LAYOUT_NO_LIMITS, added last, is cleared again by show() and by the
        // listener's visible branch.
        window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Clears needShowingNavigationBar so that later hidden-state callbacks keep the bars hidden.
     * MainActivity.context must be a MainActivity, because it is cast in order to hide the bottom
     * tab bar.
     */
    @Override
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
        mActivity.getSupportActionBar().hide();
        needShowingNavigationBar = false;
        mVisible = false;
        ((MainActivity) MainActivity.context).setBottomTabBarVisibilityIfPossible(false);
    }

    /**
     * Builds a log label that lists each set flag followed by a space. A value of 0 gives only
     * "SYSTEM_UI_FLAG_VISIBLE", and LOW_PROFILE with FULLSCREEN gives "SYSTEM_UI_FLAG_LOW_PROFILE
     * SYSTEM_UI_FLAG_FULLSCREEN ".
     */
    private String uiVisibilityFlagToText(int flags) {
        String s = "";
        if(flags == View.SYSTEM_UI_FLAG_VISIBLE) s = "SYSTEM_UI_FLAG_VISIBLE";
        if((flags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0) s += "SYSTEM_UI_FLAG_LAYOUT_STABLE ";
        if((flags & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) s += "SYSTEM_UI_FLAG_LOW_PROFILE ";
        if((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) s += "SYSTEM_UI_FLAG_FULLSCREEN ";
        if((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) s += "SYSTEM_UI_FLAG_HIDE_NAVIGATION ";
        if((flags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) s += "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION ";
        if((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0) s += "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN ";
        if((flags & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0) s += "SYSTEM_UI_FLAG_IMMERSIVE ";
        if((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0) s += "SYSTEM_UI_FLAG_IMMERSIVE_STICKY ";
        return s;
    }

    /**
     * needShowingNavigationBar and mVisible are set before the mask is applied. A callback raised
     * by this change therefore already sees the show request and skips applying the mask again.
     */
    @Override
    public void show() {
        Timber.d(getClass().getSimpleName(), "show:" + uiVisibilityFlagToText(mShowFlags) + " current:" + uiVisibilityFlagToText(mAnchorView.getSystemUiVisibility()));
        needShowingNavigationBar = true;
        mVisible = true;
        ((MainActivity) MainActivity.context).setBottomTabBarVisibilityIfPossible(true);
        mAnchorView.setSystemUiVisibility(mShowFlags);
        mActivity.getSupportActionBar().show();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Returns the state last recorded by hide(), show() or the listener, not a reading of the
     * current system flags.
     */
    @Override
    public boolean isVisible() {
        return mVisible;
    }
}
