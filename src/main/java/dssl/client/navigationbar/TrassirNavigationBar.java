/*
 * Fragment that draws the navigation drawer: a header with a cloud sign-in row and a balance row,
 * plus a list of navigation items whose count and contents come from the presenter. It is the view
 * half of a presenter built in onCreate, which is told on every resume and on destroy, and which
 * calls back in to fill item rows, update counters, set the login label and switch the balance row
 * between display modes. setUp must run with the drawer layout before any call that uses
 * mDrawerToggle or mDrawerLayout. The toolbar icon moves between hamburger and back arrow by
 * feeding progress values to the toggle's onDrawerSlide.
 */
package dssl.client.navigationbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.common.listeners.SimpleAnimatorListener;
import dssl.client.navigationbar.TrassirNavigationContracts.BalanceLabelType;
import dssl.client.restful.Cloud;
import dssl.client.util.GlideApp;
import dssl.client.util.ResourceUtils;
import dssl.client.util.UtilsK;

import timber.log.Timber;

public class TrassirNavigationBar extends Fragment implements TrassirNavigationContracts.TrassirNavigationViewContractor {
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Assigned only in setUp; closeDrawer, openDrawer and selectItem check it for null, so they do
     * nothing before setUp.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * Drawer child looked up in the activity by the id given to setUp; openDrawer, closeDrawer and
     * isDrawerOpen all address this view.
     */
    private View mFragmentContainerView;

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Set by the binding in onCreateView and cleared by unbind in onDestroy; stays null when the
     * layout has no such view, which onViewCreated checks.
     */
    @BindView(R.id.navigation_drawer_background)
    @Nullable
    ImageView backgroundImage;

    private TrassirNavigationPresenter presenter;

    private NavigationItemsAdapter mDrawerListAdapter;

    private TextView cloudUserLabel, cloudUserHint;

    private ImageView cloudUserPic;

    /**
     * Every balance-mode switch checks this row for null before posting changes to it.
     */
    @Nullable
    private View cloudBalanceNavigationCompound;
    private TextView cloudBalanceLabel, cloudBalanceHint;
    private ImageView cloudBalancePic;

    /**
     * Starts unset, so the first switch of any kind lays out the row.
     */
    private BalanceLabelType balanceLabelType = null;

    /**
     * Header's first row; setCloudLoginLabel posts its updates onto this view's queue.
     */
    private View cloudSignNavigationCompound;

    /**
     * Duration in milliseconds of the hamburger-to-arrow and arrow-to-hamburger animations.
     */
    static private int DEFAULT_ACTION_BAR_TOGGLE_ANIMATION = 350;

    private Unbinder unbinder;

    /**
     * Null until setUp has run.
     */
    @Nullable
    @Override
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    //================================================================
    // Actionbar
    //================================================================
    @Override
    public void setNavigationButtonAsUp() {
        // Animates from the current progress up to 1 (full arrow) over 350 ms. Only when the
        // animation ends is the drawer indicator turned off and home-as-up turned on, so the
        // toggle's own drawable stays on screen for the whole run.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar == null) {
            return;
        }
        // Brings back an action bar hidden by disableNavigation, even when no animation follows.
        if (!supportActionBar.isShowing()) {
            supportActionBar.show();
        }
        // Indicator already off means up mode is already in place, so there is nothing to animate.
        if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
            return;
        }
        ValueAnimator toggleAnimator = ValueAnimator.ofFloat(mDrawerToggle.getDrawerArrowDrawable().getProgress(), 1.0F);
        toggleAnimator.setDuration(DEFAULT_ACTION_BAR_TOGGLE_ANIMATION);
        toggleAnimator.setInterpolator(new DecelerateInterpolator());
        toggleAnimator.addUpdateListener(animation -> {
            if(mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(mDrawerLayout, (Float) animation.getAnimatedValue());
            }
        });
        toggleAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        });
        toggleAnimator.start();
    }

    @Override
    public void setNavigationButtonAsHome() {
        // Reverse of setNavigationButtonAsUp: from up mode the progress is 1, so it animates 1 to
        // 0. It returns early only when the hamburger is already enabled and fully at 0.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar == null) {
            return;
        }
        if (!supportActionBar.isShowing()) {
            supportActionBar.show();
        }
        float currentProgress = mDrawerToggle.getDrawerArrowDrawable().getProgress();
        if (mDrawerToggle.isDrawerIndicatorEnabled() && currentProgress == 0.0F) {
            return;
        }
        // Home-as-up is switched off and the indicator on before animating, so the animated
        // drawable is the one shown while progress falls.
        supportActionBar.setDisplayHomeAsUpEnabled(false);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        ValueAnimator toggleAnimator = ValueAnimator.ofFloat(currentProgress, 0.0F);
        toggleAnimator.setDuration(DEFAULT_ACTION_BAR_TOGGLE_ANIMATION);
        toggleAnimator.setInterpolator(new DecelerateInterpolator());
        toggleAnimator.addUpdateListener(animation -> {
            if(mDrawerToggle != null) {
                mDrawerToggle.onDrawerSlide(mDrawerLayout, (Float) animation.getAnimatedValue());
            }
        });
        toggleAnimator.start();
    }

    @Override
    public void disableNavigation() {
        // Only hides the action bar; the two navigation-button methods show it again.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar == null) {
            return;
        }
        supportActionBar.hide();
    }

    @Override
    public void setNavigationButtonProgress(float progress) {
        // Restores hamburger mode first if up mode was on; assumes the fragment is attached to an
        // activity with a support action bar.
        if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        // Progress is inverted: 1 gives slide 0 (hamburger), 0 gives slide 1 (arrow), and 0.25
        // gives 0.75.
        mDrawerToggle.onDrawerSlide(mDrawerLayout, (1 - progress));
    }

    @Override
    public void setNavigationItemImage(View view, Drawable drawable) {
        // The view passed in is an item row inflated from navigation_item and filled by the
        // presenter.
        ImageView imageView = view.findViewById(R.id.navigation_item_icon);
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void setNavigationItemTitle(View view, int titleId) {
        TextView textView = view.findViewById(R.id.navigation_item_text);
        // Returns early when the row has no title view or the fragment has no context, because
        // getString needs one.
        if (textView == null || getContext() == null) {
            return;
        }
        textView.setText(getString(titleId));
        // The row's id becomes the title string resource id; the list click handler passes
        // view.getId() to selectItem, so this id is what the presenter receives as the item id.
        view.setId(titleId);
    }

    @Override
    public void setNavigationItemCounter(View view, final String counter) {
        final TextView counterTextView = view.findViewById(R.id.navigation_item_counter);
        // Posting lets callers on any thread update the counter; the text is applied on a later UI
        // loop pass.
        counterTextView.post(() -> counterTextView.setText(counter));
    }

    @Override
    public void updateBadgeCountAtPos(String item, int position) {
        // Only on-screen rows exist as children, so the adapter position is mapped to a child
        // index. For example, with the first visible position 3 and 5 children, positions 3 to 7
        // are visible and position 5 is child 2; positions outside that range are ignored.
        int firstVisiblePosition = mDrawerListView.getFirstVisiblePosition();
        int lastVisiblePosition = firstVisiblePosition + mDrawerListView.getChildCount() - 1;

        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            View childView = mDrawerListView.getChildAt(position - firstVisiblePosition);
            if (childView != null) {
                setNavigationItemCounter(childView, item);
            }
        }
    }

    @Override
    public void setCloudLoginLabel(String label, boolean logined) {
        // Posted, so it may be called off the UI thread. When logged in it shows the label, the
        // logout hint and the exit icon; otherwise it shows an empty label, the login hint and the
        // enter icon. The presenter's login flag is set inside the posted block, so it changes
        // only after this call returns.
        cloudSignNavigationCompound.post(() -> {
            if (logined) {
                cloudUserLabel.setText(label);
                cloudUserHint.setText(MainActivity.context.getText(R.string.logout_navigation_bar_hint));
                cloudUserPic.setImageResource(R.drawable.ic_exit);
                presenter.setCloudLoginFlag(true);
            } else {
                cloudUserLabel.setText("");
                cloudUserHint.setText(MainActivity.context.getText(R.string.login_navigation_bar_hint));
                cloudUserPic.setImageResource(R.drawable.ic_enter);
                presenter.setCloudLoginFlag(false);
            }
            cloudSignNavigationCompound.invalidate();
        });
    }

    @Override
    public BalanceLabelType getBalanceLabelType() {
        return balanceLabelType;
    }

    @Override
    public void switchToBalanceLabelNoUser() {
        // Every switch method returns early when already in its mode. The type is recorded at
        // once, even when the row is null, while the view changes are posted, so
        // getBalanceLabelType reflects the request before the row is redrawn.
        if (balanceLabelType == BalanceLabelType.NO_USER) {
            return;
        }
        balanceLabelType = BalanceLabelType.NO_USER;
        if (cloudBalanceNavigationCompound != null) {
            cloudBalanceNavigationCompound.post(() -> {
                cloudBalanceNavigationCompound.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public void switchToMainBalanceLabelForIndividual() {
        // Shows the row with the bill icon and hint and routes clicks to
        // presenter.balanceCompoundClicked; the label's text and visibility stay as they were
        // until setMainBalanceLabelText.
        if (balanceLabelType == BalanceLabelType.MAIN_INDIVIDUAL) {
            return;
        }
        balanceLabelType = BalanceLabelType.MAIN_INDIVIDUAL;
        if (cloudBalanceNavigationCompound != null) {
            cloudBalanceNavigationCompound.post(() -> {
                setBalanceRowClickListener(v -> presenter.balanceCompoundClicked());
                cloudBalanceNavigationCompound.setVisibility(View.VISIBLE);
                cloudBalancePic.setImageResource(R.drawable.ic_bill);
                cloudBalancePic.setVisibility(View.VISIBLE);
                cloudBalanceHint.setText(MainActivity.context.getString(R.string.balance_navigation_bar_hint));
                cloudBalanceHint.setVisibility(View.VISIBLE);
                cloudBalanceNavigationCompound.invalidate();
            });
        }
    }

    @Override
    public void switchToMainBalanceLabelForVarPartner() {
        if (balanceLabelType == BalanceLabelType.MAIN_VAR_PARTNER) {
            return;
        }
        balanceLabelType = BalanceLabelType.MAIN_VAR_PARTNER;
        if (cloudBalanceNavigationCompound != null) {
            cloudBalanceNavigationCompound.post(() -> {
                setBalanceRowClickListener(null);
                cloudBalanceLabel.setVisibility(View.INVISIBLE);
                cloudBalanceNavigationCompound.setVisibility(View.GONE);
                cloudBalancePic.setVisibility(View.INVISIBLE);
                cloudBalanceHint.setVisibility(View.INVISIBLE);
            });
        }
    }

    @Override
    public void switchToMainBalanceLabelForLegalEntitity() {
        if (balanceLabelType == BalanceLabelType.MAIN_LEGAL_ENTITY) {
            return;
        }
        balanceLabelType = BalanceLabelType.MAIN_LEGAL_ENTITY;
        if (cloudBalanceNavigationCompound != null) {
            setBalanceRowClickListener(null);
            cloudBalanceNavigationCompound.post(() -> {
                cloudBalanceNavigationCompound.setVisibility(View.VISIBLE);
                cloudBalancePic.setVisibility(View.INVISIBLE);
                cloudBalanceHint.setVisibility(View.INVISIBLE);
            });
        }
    }

    @Override
    public void setMainBalanceLabelText(String balanceText, boolean isPositive) {
        // Text is accepted only in MAIN_INDIVIDUAL or MAIN_LEGAL_ENTITY; in any other mode it is
        // logged and dropped, so callers must switch mode first.
        if (balanceLabelType != BalanceLabelType.MAIN_INDIVIDUAL
                && balanceLabelType != BalanceLabelType.MAIN_LEGAL_ENTITY) {
            Timber.tag(getClass().getSimpleName()).d("Attempted to set main balance label text, while showing label of another type");
            return;
        }
        if (cloudBalanceNavigationCompound != null) {
            // Uses the same row queue as the switch methods, so a switch posted earlier is applied
            // before this text. A positive balance gets the success colour and anything else the
            // error colour.
            cloudBalanceNavigationCompound.post(() -> {
                int labelColor = isPositive ? ResourceUtils.safeGetColor(R.color.colorSuccess)
                        : ResourceUtils.safeGetColor(R.color.colorError);
                cloudBalanceLabel.setVisibility(View.VISIBLE);
                cloudBalanceLabel.setText(balanceText);
                cloudBalanceLabel.setTextColor(labelColor);
                cloudBalanceNavigationCompound.setVisibility(View.VISIBLE);
            });
        }
    }

    //================================================================
    // Life-cycle
    //================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, so the adapter's getCount and getView can call the
        // presenter as soon as the list is attached.
        presenter = new TrassirNavigationPresenter(getContext(),
                this,
                new TrassirNavigationDataLayerDoorway(), Cloud.getInstance());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the toolbar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.navigation_bar, container, false);
        // Binds backgroundImage; the unbinder is kept for onDestroy.
        unbinder = ButterKnife.bind(this, rootView);

        cloudUserLabel = rootView.findViewById(R.id.navigation_bar_sign_state_label);
        cloudUserHint = rootView.findViewById(R.id.cloud_sign_navigation_compound_hint);
        cloudUserPic = rootView.findViewById(R.id.navigation_sign_icon);

        cloudBalanceLabel = rootView.findViewById(R.id.navigation_bar_balance_state_label);
        cloudBalanceHint = rootView.findViewById(R.id.cloud_balance_navigation_compound_hint);
        cloudBalancePic = rootView.findViewById(R.id.navigation_balance_icon);

        cloudBalanceNavigationCompound = rootView.findViewById(R.id.headerSecondRow);
        cloudSignNavigationCompound = rootView.findViewById(R.id.headerFirstRow);

        //login click
        cloudUserPic.setOnClickListener(v -> presenter.cloudSignInClicked());
        // Both the icon and the hint start the sign-in flow, whether the user is currently signed
        // in or out.
        cloudUserHint.setOnClickListener(v -> presenter.cloudSignInClicked());

        mDrawerListView = (ListView) rootView.findViewById(
                R.id.navigation_bar_main_buttons_list_view);

        mDrawerListView.setOnItemClickListener(
                (parent, view, position, id) -> {
                    // Marks the row checked, then selects by the row's view id, which
                    // setNavigationItemTitle set to the title resource id.
                    mDrawerListView.setItemChecked(position, true);
                    selectItem(view.getId());
                });

        mDrawerListAdapter = new NavigationItemsAdapter(MainActivity.context, R.layout.navigation_item);
        mDrawerListView.setAdapter(mDrawerListAdapter);

        // Sets the list's height to the total of all its rows, so the list is as tall as its
        // content.
        setListViewHeightBasedOnChildren(mDrawerListView);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (backgroundImage != null) {
            // Glide is given a null model, so it shows the placeholder: the sky drawable chosen
            // for the current orientation, center-cropped.
            int backgroundImageId = UtilsK.getSkyBackgroundImageId(getResources().getConfiguration().orientation);
            GlideApp.with(this)
                    .load((Bitmap) null)
                    .placeholder(backgroundImageId)
                    .centerCrop()
                    .into(backgroundImage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only the first.
        presenter.viewReadyToUse();
    }

    @Override
    public void onDestroy() {
        // The presenter is notified before the views are unbound.
        presenter.viewWillBeDestroyed();
        unbinder.unbind();
        super.onDestroy();
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the fragment attached and MainActivity.context set to a MainActivity with mToolbar
        // ready, since both are cast and read here.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new TrassirActionBarDrawerToggle(getActivity(),
                mDrawerLayout,
                ((MainActivity) MainActivity.context).mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // The toolbar navigation click fires when the indicator is off (up mode) and goes to the
        // activity's back handling.
        mDrawerToggle.setToolbarNavigationClickListener(v -> ((MainActivity) MainActivity.context).onBackPressed());

        mDrawerLayout.post(() -> {
            // Posted so the icon is synced on a later UI loop pass rather than during setUp.
            mDrawerToggle.syncState();
        });

        // As a drawer listener, the toggle also has real drawer drags drive the same icon progress
        // that the animations use.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * After the drawer opens or closes it does nothing more when the fragment is detached.
     * Otherwise it rebuilds the options menu and sets requestDisallowInterceptTouchEvent on the
     * drawer layout, true while open and false once closed.
     */
    private class TrassirActionBarDrawerToggle extends ActionBarDrawerToggle {

        TrassirActionBarDrawerToggle(Activity activity,
                                     DrawerLayout drawerLayout,
                                     Toolbar toolbar,
                                     @StringRes int openDrawerContentDescRes,
                                     @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            if (!isAdded()) {
                return;
            }
            getActivity().invalidateOptionsMenu();
            mDrawerLayout.requestDisallowInterceptTouchEvent(false);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            if (!isAdded()) {
                return;
            }
            mDrawerLayout.requestDisallowInterceptTouchEvent(true);
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void updateMenu() {
        // Runs on the UI thread: the presenter reselects the current items, the adapter refreshes,
        // and the list is re-measured because the item count may have changed.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                presenter.selectCurrentMenuItems();
                if (mDrawerListAdapter != null) {
                    mDrawerListAdapter.notifyDataSetChanged();
                }
                setListViewHeightBasedOnChildren(mDrawerListView);
            });
        }
    }

    public boolean isDrawerOpen() {
        // Requires setUp first; it does not check for null.
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void selectItem(long itemId) {
        // Closes the drawer before passing the id on. For list clicks the id is the row's title
        // string resource id.
        if (mDrawerLayout != null) {
            closeDrawer();
        }

        presenter.onNavigationDrawerItemSelected(itemId);
    }

    /**
     * Builds each row through the adapter, reusing one view as convertView, measures it and sums
     * the heights, then adds dividers between rows. For example, 4 rows of 48 px with 1 px
     * dividers give 192 + 3 = 195.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // UNSPECIFIED mode ignores the size value, so rows are measured at their natural width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Lets the toggle re-read its resources after rotation and other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfiguration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button while the hamburger is showing, which opens or closes
        // the drawer. Otherwise home in up mode is handled as a back press.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // react item at the left
            Activity activity = getActivity();
            activity.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setBalanceRowClickListener(View.OnClickListener listener) {
        // Runs on the UI thread; a null listener removes clicks from the icon, hint and label. The
        // row container itself never gets a listener.
        requireActivity().runOnUiThread(() -> {
            cloudBalancePic.setOnClickListener(listener);
            cloudBalanceHint.setOnClickListener(listener);
            cloudBalanceLabel.setOnClickListener(listener);
        });
    }

    /**
     * An ArrayAdapter with no backing items: the count comes from the presenter, and each row is
     * filled by the presenter through the view's setNavigationItem callbacks.
     */
    private class NavigationItemsAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater = null;

        NavigationItemsAdapter(Context context, int res) {
            super(context, res);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return presenter.getNavigationItemCount();
        }

        @Override
        public View getView(int position, View row, @NonNull ViewGroup parent) {
            // Reuses the recycled row when given one and inflates a new row only when none is
            // passed in.
            if (row == null) {
                row = inflater.inflate(R.layout.navigation_item, null);
            }

            presenter.fillNavigationItem(position, row);

            return row;
        }
    }
}
