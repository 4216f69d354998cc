/*
 * Shows a two-part setup screen: a headers fragment and a content fragment, both supplied by the
 * subclass. On tablets the two sit side by side, with widths set by orientation. On phones only
 * the headers fragment is placed, into the single phone container. Leaving the screen removes
 * these child fragments. On phones, content screens stacked above this one are popped first. Back
 * presses on phones go first to the screen in the phone container, then pop the back stack until a
 * Screen can be brought back.
 */
package dssl.client.screens;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dssl.client.MainActivity;
import dssl.client.R;

import timber.log.Timber;

public abstract class AdaptiveSetupScreen extends Screen {
    protected Fragment headersFragment = null;

    public AdaptiveSetupScreen() {
        super();
        screenSection = 3;
        // The layout is picked with isPhoneDevice, while onViewCreated and leave decide where
        // fragments go with isTablet.
        int layoutId = MainActivity.isPhoneDevice() ? R.layout.screen_setup_phone : R.layout.screen_setup_tablet;
        setSectionId(layoutId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Timber.tag(getClass().getSimpleName()).d("onAttach");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;
        // Weights are applied before any fragment is placed, so the first layout pass already has
        // the split for the current orientation.
        adaptViewForOrientation(orientation);

        headersFragment = createHeadersFragment();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // On tablets both containers are filled at once. On phones the content fragment is never
        // created here, and content screens are placed later over the headers.
        if (MainActivity.isTablet()) {
            ft.replace(R.id.PreferenceHeaders, headersFragment);
            ft.replace(R.id.PreferenceContent, createContentFragment());
        } else {
            Timber.tag(getClass().getSimpleName())
                    .d("replace PreferenceContent: %s", headersFragment.getClass().getSimpleName());

            ft.replace(R.id.screen_container_phone, headersFragment);
        }
        // Allowing state loss lets the commit run even after the activity has saved its state,
        // which would otherwise throw IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adaptViewForOrientation(newConfig.orientation);
    }

    private void adaptViewForOrientation(int orientation) {
        if (MainActivity.isPhoneDevice()) {
            return;
        }

        // Portrait gives headers 0.4 and content 0.6; landscape, and any other orientation value,
        // gives 0.3 and 0.7.
        float headersWeight = orientation == Configuration.ORIENTATION_PORTRAIT ? 0.4f : 0.3f;

        // Both containers must be children of a LinearLayout in this fragment's view; otherwise
        // the casts below throw ClassCastException.
        View headersView = getView().findViewById(R.id.PreferenceHeaders);
        LinearLayout.LayoutParams headersViewParams = (LinearLayout.LayoutParams) headersView.getLayoutParams();
        headersViewParams.weight = headersWeight;
        headersView.setLayoutParams(headersViewParams);


        View contentView = getView().findViewById(R.id.PreferenceContent);
        LinearLayout.LayoutParams contentViewParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        contentViewParams.weight = 1f - headersWeight;
        contentView.setLayoutParams(contentViewParams);
    }

    protected abstract Fragment createHeadersFragment();

    protected abstract Fragment createContentFragment();

    @Override
    public void leave() {
        Timber.i("SetupStyledScreen.leave");
        Timber.tag(getClass().getSimpleName()).d("leave");

        final boolean isTablet = MainActivity.isTablet();

        try {
            // On phones the content screens stacked above this one are popped one by one first:
            // popped together with this screen, they would put the headers back into its gone view.
            while (!isTablet && fragmentManager.getBackStackEntryCount() > 1 && !getClass().getSimpleName().equals(
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())) {
                fragmentManager.popBackStackImmediate();
            }
            // Once the loop stops, the top entry is this screen, or only one entry is left. Both
            // child fragments can then be removed in a single transaction.
            FragmentTransaction ft = fragmentManager.beginTransaction();

            if (isTablet) {
                Fragment headers = fragmentManager.findFragmentById(R.id.PreferenceHeaders);
                ft.remove(headers);
            }

            // This is the same container choice used in onViewCreated and placeFragmentToContent.
            final int contentId = isTablet
                    ? R.id.PreferenceContent : R.id.screen_container_phone;

            Fragment contentFragment = fragmentManager.findFragmentById(contentId);
            if (contentFragment != null) {
                Timber.tag(getClass().getSimpleName())
                    .d("remove PreferenceContent: %s", contentFragment.getClass().getSimpleName());
                ft.remove(contentFragment);
            }

            // Any failure during the pops or the removal is only printed, so super.leave still
            // runs.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.leave();
    }

    // Keeps the saved state bundle from being empty
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(
            "WORKAROUND_FOR_BUG_19917_KEY",
            "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean performInnerBackPressed() {
        // Returns true when the back press was handled here, and false to let the caller handle
        // it, as on tablets.
        if (MainActivity.isTablet() || fragmentManager == null) {
            return false;
        }
        Fragment containerFragment
                = fragmentManager.findFragmentById(R.id.screen_container_phone);

        // The screen in the phone container gets the first chance to handle back; if it declines,
        // its state is reset before the stack is unwound.
        if (containerFragment instanceof Screen) {
            Screen screen = (Screen)containerFragment;

            if(screen.performInnerBackPressed()) {
                return true;
            }

            screen.resetState();
        }

        if (fragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }

        FragmentManager.BackStackEntry entry = fragmentManager
                .getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
        Fragment topLevelFragment = fragmentManager
                .findFragmentByTag(entry.getName());

        // When this setup screen is the top entry, nothing is stacked above it, so back must leave
        // the setup screen itself.
        if (topLevelFragment == this) {
            return false;
        }

        // at least one pop for setup screen,
        // then show screens from stack until screen is found
        try {
            // Each pass pops one entry and reads the new top. If that top is this screen, the
            // fragment now in the phone container is brought back instead. For example, with a
            // content screen stacked above this one, one pop leaves this screen on top, and the
            // container's fragment gets comeback and a title update.
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
                fragmentManager.executePendingTransactions();

                entry = fragmentManager
                        .getBackStackEntryAt(
                                fragmentManager.getBackStackEntryCount() - 1);
                topLevelFragment = fragmentManager.findFragmentByTag(entry.getName());
                if (topLevelFragment == this) {
                    Fragment containerScreen
                            = fragmentManager.findFragmentById(R.id.screen_container_phone);
                    if (containerScreen instanceof Screen) {
                        topLevelFragment = containerScreen;
                    }
                }
                if (topLevelFragment instanceof Screen) {
                    Screen scr = (Screen) topLevelFragment;
                    scr.comeback();
                    scr.updateScreenTitle();
                    return true;
                }
            }
            return false;
        }
        catch(Exception e)
        {
            Timber.e(e, "Failed to perform onBackPressed() for content screens");
            return false;
        }
    }
}
