/*
 * Base fragment for the app's screens: it inflates a layout chosen by a section id, keeps that
 * content view and may return it again when the view is recreated, and on each resume pushes
 * title, orientation lock, fullscreen mode and navigation-button style to the host. The host
 * context must implement NavigationRoot, and much of the work goes through static state on
 * MainActivity: its context, device type, settings and current screen. Screens are placed through
 * MainActivity.setCurrentScreen or, from another screen, through openFromBackStackOrPlace, which
 * either pops back to a matching back stack entry or pops entries and places a new instance.
 * Subclasses override hooks such as isFullscreen, getScreenTitle, performInnerBackPressed,
 * resetState, saveState and the button show/hide pair, which a one-shot timer drives.
 */
package dssl.client.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.single.PermissionListener;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.navigationbar.NavigationRoot;
import dssl.client.restful.Cloud;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class Screen extends Fragment {

    /**
     * Key under which the layout resource id is kept in the fragment arguments, so the id survives
     * fragment recreation.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    protected NavigationRoot navRoot;
    /**
     * One-shot flag set by showWelcomeScreenOnStartInstead and cleared in onStart when the welcome
     * screen is placed.
     */
    protected boolean showWelcomeScreen = false;
    protected FragmentManager fragmentManager = null;
    protected LayoutInflater dsslInflater = null;
    /**
     * Layout resource to inflate; the default fragment_main is treated as an unknown section in
     * onCreateView.
     */
    protected int dsslSectionId = R.layout.fragment_main;
    /**
     * Inflated content kept across onCreateView calls so the same view tree can be returned again
     * instead of being inflated anew.
     */
    protected View dsslScreenContentView = null;
    /**
     * Container from the last onCreateView; a non-null value on entry means this instance has
     * already created its view once.
     */
    protected ViewGroup dsslScreenLayout = null;
    /**
     * Records the last showButtons or hideButtons call so anyKey reshows buttons only when they
     * are hidden.
     */
    private boolean buttonsVisible = true;
    /**
     * Non-null only while an auto-hide countdown is pending; anyKey uses this to decide whether to
     * restart the countdown.
     */
    private Timer hide_buttons_timer = null;
    protected boolean recreated = false;
    private PermissionListener permissionListener = null;
    /**
     * Copied from MainActivity.currentScreenSection at construction, so it holds the section that
     * was current when this instance was made, not when it is shown.
     */
    protected int screenSection;

    public Screen() {
        Timber.d(this.getClass().getSimpleName(), "construct");
        screenSection = MainActivity.currentScreenSection;
    }

    /**
     * Stores the layout id both in the field and in the arguments; onCreateView reads it back from
     * the arguments without a null check, so this must be called before the view is created.
     */
    public void setSectionId(int sectionId) {
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionId);
        setArguments(args);
        this.dsslSectionId = sectionId;
    }

    @Override
    public void onAttach(Context context) {
        // Checked before super.onAttach so an unsupported host fails at once; every later
        // navigation and title call goes through navRoot.
        if (!(context instanceof NavigationRoot))
            throw new IllegalArgumentException("Screen context should implement NavigationRoot interface");

        super.onAttach(context);
        navRoot = (NavigationRoot) context;
    }

    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        recreated = savedInstanceState != null;

        // The fragment manager comes from the static MainActivity context rather than from this
        // fragment, so openFromBackStackOrPlace works on the activity's own back stack.
        fragmentManager = ((MainActivity)MainActivity.context).getSupportFragmentManager();

        // On phones the single content container is emptied so the new screen's view does not sit
        // over the previous one.
        if(MainActivity.isPhoneDevice()) {
            final ViewGroup screen_container = ((MainActivity)MainActivity.context).findViewById(R.id.screen_container_phone);
            Timber.d("remove all phone content from " + screen_container);
            if(screen_container != null)
                screen_container.removeAllViews();
        }

        // Must be read before dsslScreenLayout is overwritten below, since that assignment makes
        // it non-null on every later call.
        boolean was_rotated = dsslScreenLayout != null;
        Bundle args = getArguments();
        dsslSectionId = args.getInt(ARG_SECTION_NUMBER);
        Timber.d(this.getClass().getSimpleName(), "section number " + dsslSectionId);
        dsslInflater = inflater;
        dsslScreenLayout = container;

        requireActivity().invalidateOptionsMenu();

        // A retained view that is still attached elsewhere is detached and returned; a detached
        // one is returned only for the wall layout on a repeat creation; every other case inflates
        // a fresh view.
        if(dsslScreenContentView != null) {
            ViewGroup parent = (ViewGroup)dsslScreenContentView.getParent();
            Timber.d("content view are present " + (parent == null?"without parent":"with parent"));
            if(parent != null) {
                // reuse the existing content view after detaching it from its old parent
                parent.removeView(dsslScreenContentView);
                return dsslScreenContentView;
            } else if(was_rotated && dsslSectionId == R.layout.screen_wall)
                return dsslScreenContentView;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View screenContent = inflater.inflate(dsslSectionId, container, false);
        Timber.d(this.getClass().getSimpleName(), "inflate view");

        // fragment_main is the default layout, so reaching it means no real section id was
        // supplied, and the label shows the id to make that visible.
        if(dsslSectionId == R.layout.fragment_main)
        {
            TextView textView = screenContent.findViewById(R.id.section_label);
            textView.setText("Unknown resource id: " + dsslSectionId);
        }

        dsslScreenContentView = screenContent;

        return screenContent;
    }

    /**
     * True only while the fragment is added to its host and is neither detached nor being removed.
     */
    public boolean isActiveScreen() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Both placement methods do nothing until MainActivity has set its static context; the flag
     * they pass to setCurrentScreen is the only difference between them.
     */
    public void placeExclusive() {
        if(MainActivity.context == null) {
            return;
        }
        Timber.d(this.getClass().getSimpleName(), "placeFragment exclusive");
        ((MainActivity)MainActivity.context).setCurrentScreen(this, true);
    }

    public void placeInclusive() {
        if(MainActivity.context == null) {
            return;
        }
        Timber.d(this.getClass().getSimpleName(), "placeFragment inclusive");
        ((MainActivity)MainActivity.context).setCurrentScreen(this, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running this in onStart places the welcome screen over this one once, since the flag is
        // cleared before placement.
        showWelcomeScreenIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These settings live on the shared activity and host, so each resume reapplies this
        // screen's values.
        updateScreenTitle();
        updateOrientationChangesState();
        updateFullscreenState();
        updateNavigationState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Gives subclasses a chance to persist state each time the screen is paused.
        saveState();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Cancels any pending auto-hide so the timer thread does not call hideButtons while the
        // screen is stopped.
        stopHideButtonsTimer();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreenState();
        updateNavigationState();
    }

    public void showWelcomeScreenOnStartInstead() {
        showWelcomeScreen = true;
    }

    protected void updateNavigationState() {
        // Screens not visible to the user leave the shared navigation button alone.
        if(!getUserVisibleHint())
            return;
        switch (getScreenType()) {
            case ROOT:
                setNavigationButtonAsHome();
                break;
            case CHILD:
                setNavigationButtonAsUp();
                break;
            case NO_NAVIGATION:
                disableNavigation();
                break;
        }
    }

    /**
     * The navigation helpers forward to the host except on a phone while this screen is
     * fullscreen, where the host's navigation controls are left untouched.
     */
    protected void setNavigationButtonAsHome() {
        if(!MainActivity.isPhoneDevice() || !isFullscreen())
            navRoot.setNavigationButtonAsHome();
    }

    protected void setNavigationButtonAsUp() {
        if(!MainActivity.isPhoneDevice() || !isFullscreen())
            navRoot.setNavigationButtonAsUp();
    }

    protected void disableNavigation() {
        if(!MainActivity.isPhoneDevice() || !isFullscreen())
            navRoot.disableNavigation();
    }

    protected void setNavigationProgress(float progress) {
        if(!MainActivity.isPhoneDevice() || !isFullscreen())
            navRoot.setNavigationProgress(progress);
    }

    /**
     * A screen counts as root when exactly one back stack entry exists or there is no activity;
     * for example, a count of 2 gives CHILD, and subclasses can override the boolean overload to
     * pick another type.
     */
    protected Type getScreenType() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        boolean isRootScreen = activity == null || activity.getSupportFragmentManager().getBackStackEntryCount() == 1;
        return getScreenType(isRootScreen);
    }

    protected Type getScreenType(boolean isRootScreen) {
        return isRootScreen ? Type.ROOT : Type.CHILD;
    }

    /**
     * Default false keeps phones out of fullscreen mode and lets the navigation helpers reach the
     * host.
     */
    public boolean isFullscreen() {
        return false;
    }

    /**
     * Default false makes updateOrientationChangesState lock phones to portrait.
     */
    protected boolean isSupportOrientationChanges() {
        return false;
    }

    protected void updateOrientationChangesState() {
        if(!getUserVisibleHint())
            return;
        if(isSupportOrientationChanges()) {
            allowOrientationChanges();
        } else {
            forbidLandscapeOrientation();
        }
    }

    private void showWelcomeScreenIfNeeded() {
        if(showWelcomeScreen) {
            showWelcomeScreen = false;
            ScreenWelcome.createInstance().placeInclusive();
        }
    }

    /**
     * Only phones switch fullscreen mode, and only for the screen the user sees.
     */
    protected void updateFullscreenState() {
        if(!MainActivity.isPhoneDevice() || !getUserVisibleHint())
            return;
        MainActivity.setFullscreenMode(isFullscreen());
    }

    /**
     * Subclasses return true after handling a back press themselves; false makes onBackPressed
     * navigate back.
     */
    public boolean performInnerBackPressed() {
        return false;
    }

    /**
     * Empty hook; navigateBack calls it before the host navigates back.
     */
    public void resetState() {

    }

    public void saveState() {

    }

    public void printFragmentUsages(String parentName) {
    }

    /**
     * Inflating against a throwaway root gives the layout's root attributes their layout params
     * without attaching the view; dsslInflater is set only in onCreateView, so these helpers need
     * the view to have been created.
     */
    protected LinearLayout inflateLinearLayout(int layout_id) {
        final LinearLayout root = new LinearLayout(MainActivity.context);
        return (LinearLayout)dsslInflater.inflate(layout_id, root, false);
    }

    protected ConstraintLayout inflateConstraintLayout(int layout_id) {
        final LinearLayout root = new LinearLayout(MainActivity.context);
        return (ConstraintLayout)dsslInflater.inflate(layout_id, root, false);
    }

    protected RelativeLayout inflateRelativeLayout(int layout_id) {
        final RelativeLayout root = new RelativeLayout(MainActivity.context);
        return (RelativeLayout)dsslInflater.inflate(layout_id, root, false);
    }

    /**
     * Copies the Cloud singleton's enable flag, account and password into default shared
     * preferences; commit writes synchronously on the calling thread.
     */
    public void saveCloudLogin() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
        Cloud cloud = Cloud.getInstance();
        SharedPreferences.Editor edit = pref.edit();

        edit.putBoolean("preference_key_cloud_enable", cloud.enable);
        edit.putString("preference_key_cloud_account", cloud.user);
        edit.putString("preference_key_cloud_password", cloud.password);
        edit.commit();
    }

    public void setScreenTitle(String title) {
        // Only the visible screen sets the host title, so screens the user cannot see do not
        // overwrite it.
        if(getUserVisibleHint())
            navRoot.setTitle(title);
    }

    public String getScreenTitle() {
        return this.getClass().getSimpleName();
    }

    public void updateScreenTitle() {
        // An exception from a subclass's getScreenTitle is logged instead of breaking onResume.
        if(isAdded()) {
            try {
                setScreenTitle(getScreenTitle());
            } catch(Exception e) {
                Timber.e("Failed to update screen title", e);
            }
        }
    }

    public void reassign() {
        Timber.d(this.getClass().getSimpleName(), "reassign");
    }

    public void comeback() {
        Timber.d(this.getClass().getSimpleName(), "comeback");
    }

    /**
     * On leaving, the keyboard is hidden, the auto-hide timer cancelled and the keep-screen-on
     * flag cleared if that setting is enabled.
     */
    public void leave() {
        Timber.d(this.getClass().getSimpleName(), "leave");
        hideSoftKeyboard();
        stopHideButtonsTimer();
        setKeepScreenOnIfEnabled(false);
    }

    /**
     * A key press brings hidden buttons back and, when a countdown is running, starts it afresh,
     * so buttons hide only after a full idle period.
     */
    public void anyKey() {
        if(!buttonsVisible)
            showButtons();
        if(hide_buttons_timer != null)
            startHideButtonsTimer();
    }

    public final void navigateBack() {
        Timber.i("%s.navigateBack", this.getClass().getSimpleName());
        resetState();
        navRoot.navigateBack();
    }

    /**
     * performInnerBackPressed gets the first chance; resetState then runs inside navigateBack
     * before the host navigates.
     */
    public final void onBackPressed() {
        if(!performInnerBackPressed())
            navigateBack();
    }

    /**
     * Phones first try to return to a matching entry: popping to an entry with flags 0 removes
     * everything above it and returns false when nothing was above. With entries [A, B, C] and
     * target B, index 2 returns false, index 1 pops C and matches B, so the method returns; index
     * 0 is never popped.
     */
    public  void openFromBackStackOrPlace(Class fragmentClass) {
        try {
            final boolean is_phone = MainActivity.isPhoneDevice();

            if(is_phone) {
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentClass.getSimpleName());

                for(int i = fragmentManager.getBackStackEntryCount() - 1; i > 0; --i) {
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                    if(!fragmentManager.popBackStackImmediate(entry.getId(), 0)) continue;
                    if(entry.getName().contentEquals(fragmentClass.getSimpleName()))
                        return;
                }
            }

            // Reached on tablets, or on phones when no entry matched; newInstance needs a public
            // no-argument constructor, and its exceptions are only printed.
            Fragment fragment = (Fragment)fragmentClass.newInstance();

            // Flag 1 is POP_BACK_STACK_INCLUSIVE, so each visited entry is itself removed; with
            // [A, B, C] and no match, C then B are popped and A stays, while a match stops the
            // loop right after that entry is popped.
            for(int i = fragmentManager.getBackStackEntryCount() - 1; i > 0; --i) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                fragmentManager.popBackStackImmediate(entry.getId(), 1);
                if(entry.getName().contentEquals(fragment.getClass().getSimpleName()))
                    break;
            }

            // A pending tablet restore bundle is used once: it is cleared from MainActivity and
            // merged into the new fragment's arguments.
            Bundle args = fragment.getArguments(), restore_bnudle = MainActivity.tabletRestoreBundle;
            if(args == null)
                args = new Bundle();
            if(restore_bnudle != null) {
                MainActivity.tabletRestoreBundle = null;
                // keep the section number out of the restored state
                restore_bnudle.remove("section_number");
                // putAll overwrites arguments with the same keys.
                args.putAll(restore_bnudle);
                fragment.setArguments(args);
            }

            ((MainActivity)MainActivity.context).placeFragmentToContent(fragment,
                    is_phone?R.id.screen_container:R.id.PreferenceContent);

            // On phones the title is set from whatever MainActivity.current_screen holds after
            // placement.
            if(is_phone)
                setScreenTitle(MainActivity.current_screen.getScreenTitle());
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    protected void hideSoftKeyboard(View view) {
        if(view == null)
            return;
        InputMethodManager imm = (InputMethodManager) MainActivity.context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void hideSoftKeyboard() {
        // Does nothing when the fragment has no view.
        hideSoftKeyboard(getView());
    }

    /**
     * The base versions only record visibility for anyKey, so overrides that skip the super call
     * leave that flag stale.
     */
    protected void showButtons() {
        buttonsVisible = true;
    }

    protected void hideButtons() {
        buttonsVisible = false;
    }

    protected void stopHideButtonsTimer() {
        if(hide_buttons_timer != null) {
            hide_buttons_timer.cancel();
            // purge drops cancelled tasks from the timer queue, and nulling the field stops anyKey
            // from restarting the countdown.
            hide_buttons_timer.purge();
            hide_buttons_timer = null;
        }
    }

    protected void startHideButtonsTimer() {
        // Any earlier countdown is cancelled first, so at most one timer exists.
        stopHideButtonsTimer();
        if(getView() == null)
            return;
        final Resources resources = safeGetResources();
        if(resources == null) {
            return;
        }
        // the timeout setting names an integer resource holding the delay
        int timeout_id = resources.getIdentifier(
                MainActivity.settings.app.hide_buttons_timeout,
                "integer", MainActivity.context.getPackageName());
        // getIdentifier returns 0 when no such integer resource exists, in which case buttons are
        // never auto-hidden.
        if(timeout_id <= 0) {
            return;
        }
        hide_buttons_timer = new Timer("AutoHideButtons");
        // The delay from the resource is in milliseconds, the task fires once, and hideButtons
        // runs on the timer's own thread rather than the UI thread.
        hide_buttons_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideButtons();
            }
        }, resources.getInteger(timeout_id));
    }

    enum Type {
        ROOT,
        CHILD,
        NO_NAVIGATION,
    }


    /**
     * Both orientation helpers act only on phones and only while attached to an activity.
     */
    protected void forbidLandscapeOrientation() {
        if(!MainActivity.isPhoneDevice()) return;
        Activity activity = getActivity();
        if (activity != null)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void allowOrientationChanges() {
        if(!MainActivity.isPhoneDevice()) return;
        Activity activity = getActivity();
        if (activity != null)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    protected void setKeepScreenOnIfEnabled(boolean keepOn) {
        // The window flag is touched only when the app setting is enabled, so with it off neither
        // adding nor clearing happens.
        if(MainActivity.settings.app.keep_screen_on) {
            if(keepOn)
                ((Activity)MainActivity.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                ((Activity) MainActivity.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Returns false when detached instead of failing.
     */
    protected boolean isLandscapeOrientation() {
        final Resources resources = safeGetResources();
        if(resources != null)
            return ConfigurationUtils.isLandscape(resources.getConfiguration());
        return false;
    }

    protected void checkPermission(@NonNull String permission, @NonNull PermissionListener listener) {
        // Dexter checks the permission against this fragment's activity and reports the result
        // through the listener, which is also kept in a field.
        permissionListener = listener;
        Dexter.withActivity(getActivity())
                .withPermission(permission)
                .withListener(listener).check();
    }

    @Nullable
    private Resources safeGetResources() {
        // Fragment.getResources throws when the fragment is not attached, so callers get null
        // instead.
        if(!isAdded())
            return null;
        return getResources();
    }
}
