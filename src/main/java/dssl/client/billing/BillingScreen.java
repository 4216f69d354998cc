/*
 * Displays the billing screen: it wires a presenter, interactor and doorway together when its view
 * is created, then acts as the passive view the presenter calls to show loading, the list of
 * purchasable products, messages and promo-code errors. User actions such as tapping a product,
 * applying a promo code or pressing retry are passed straight back to the presenter. Most
 * presenter callbacks post their work to the main activity's UI thread. One snackbar is tracked at
 * a time in the shared snackbar field; showing a new one first slides the current one off screen
 * and only then brings the new one up from the bottom.
 */
package dssl.client.billing;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.databinding.BillingItemBinding;
import dssl.client.restful.Cloud;
import dssl.client.util.GlideApp;
import dssl.client.util.UtilsK;
import dssl.client.widgets.CustomSnackbar;
import dssl.client.widgets.CustomSnackbarContentLayout;

import java.util.List;

import timber.log.Timber;

public class BillingScreen extends BillingContracts.BillingView {
    @BindView(R.id.available_purchases_list)
    LinearLayout availablePurchases;

    @BindView(R.id.promo_code_view)
    PromocodeView promoView;

    /**
     * Current snackbar; the show transition sets it, and dismissSnackBar clears it before the
     * slide-out starts, so a second dismiss call finds nothing to hide.
     */
    CustomSnackbar snackbar;
    /**
     * Action to run once the dismissed snackbar finishes; only one is held, so a later
     * dismissSnackBar call replaces one still pending.
     */
    Runnable snackbarEndAction;
    /**
     * Set by assembleModule during onViewCreated; click listeners and onResume call it, so it must
     * be set before any of them fire.
     */
    BillingContracts.IBillingPresenter presenter;
    /**
     * The container passed to onCreateView, used as the parent of every snackbar this screen
     * creates.
     */
    private ViewGroup viewContainer;
    private ViewGroup containedView;

    public static BillingScreen newInstance() {
        return new BillingScreen();
    }

    public BillingScreen() {
        super();
        // Layout id handed to the superclass, which inflates it in onCreateView.
        setSectionId(R.layout.billing_screen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        {
            // Margins are re-read from resources so that a value defined for the new configuration
            // replaces the one applied at inflation.
            View v = containedView.findViewById(R.id.billingScrollView);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp.leftMargin = (int) getResources().getDimension(R.dimen.billing_content_margin);
            lp.rightMargin = (int) getResources().getDimension(R.dimen.billing_content_margin);
            v.setLayoutParams(lp);
        }
    }

    @Override
    public void onPossiblePurchasesLoadedWithError(final String errorMessage) {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            Timber.i("Billing.onPossiblePurchasesLoadedWithError");
            // Indefinite so the error stays until the user acts; retry calls viewWillResume, the
            // same entry point onResume uses to request purchases.
            CustomSnackbar snackbar = CustomSnackbar.make(viewContainer, errorMessage, BaseTransientBottomBar.LENGTH_INDEFINITE);
            BillingScreen.this.snackBarSetAction(
                    snackbar,
                    getResources().getString(R.string.retry),
                    (v) -> presenter.viewWillResume());
            // showSnackBar replaces any snackbar already up, such as the loading one; the list
            // container is then hidden until showPurchases makes it visible again.
            showSnackBar(snackbar);
            ((LinearLayout) availablePurchases.getParent()).setVisibility(LinearLayout.GONE);
        });
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.i("Billing.onCreateView");

        containedView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // Binding must come before the listener setup below, since promoView is null until
        // ButterKnife fills it.
        ButterKnife.bind(this, containedView);
        // The presenter field is read only when the button is tapped, so it may still be unset at
        // this point.
        promoView.setOnApplyClickListener(p -> presenter.enteredPromocode(promoView.getPromoCode()));
        viewContainer = container;
        return containedView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds the presenter before anything that calls it, such as onResume.
        assembleModule();

        // Background is picked for the current orientation; loading a null bitmap makes Glide show
        // the placeholder, so this resource appears center-cropped.
        int imageResource = UtilsK.getSkyBackgroundImageId(getResources().getConfiguration().orientation);

        GlideApp.with(this)
                .load((Bitmap) null)
                .placeholder(imageResource)
                .centerCrop()
                .into((ImageView) view.findViewById(R.id.billing_screen_background));
    }

    @Override
    public void showLoading() {
        // The loading snackbar carries an indeterminate horizontal progress bar pinned to its top
        // edge.
        CustomSnackbar snackbar = CustomSnackbar.make(viewContainer, getResources().getString(R.string.billing_loading), BaseTransientBottomBar.LENGTH_INDEFINITE);

        ProgressBar progress = new ProgressBar(MainActivity.context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // -6 dp is converted to pixels for the screen density (density 2.0 gives -12 px), pulling
        // the bar up over the snackbar's top edge.
        int w = -6;
        params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, getResources().getDisplayMetrics());

        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
        // Padding removed so the progress bar spans the snackbar's full width.
        snackBarView.setPadding(0, 0, 0, 0);
        snackBarView.addView(progress, params);

        showSnackBar(snackbar);
    }

    @Override
    public void dismissLoading() {
        // Null means the snackbar is only dismissed, with nothing run afterwards.
        dismissSnackBar(null);
    }

    @Override
    public void onStart() {
        Timber.i("Billing.onStart");

        super.onStart();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The tab bar is hidden while the screen is started; onStop shows it again.
            activity.setBottomTabBarVisibilityIfPossible(false, true);
            Window window = activity.getWindow();
            // Adjust-resize lets the layout shrink when the soft keyboard opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) MainActivity.context).setBottomTabBarVisibilityIfPossible(true, true);
        // Dismisses any snackbar so it does not stay up after the screen stops.
        dismissSnackBar(null);
    }

    @Override
    public void onResume() {
        Timber.i("Billing.onResume");

        super.onResume();
        // Purchases are requested on each resume unless the inherited recreated flag is set.
        if (!recreated) {
            presenter.viewWillResume();
        }
    }

    @Override
    public String getScreenTitle() {
        return MainActivity.context.getString(R.string.billing);
    }

    @Override
    public void showPurchases(List<BillingPossiblePurchaseEntity> purchasesEntities) {
        MainActivity mainActivity = (MainActivity) MainActivity.context;
        mainActivity.runOnUiThread(() -> {
            // Old rows are cleared first so repeated calls replace the list instead of appending
            // to it.
            availablePurchases.removeAllViews();

            // Removes the loading or error snackbar and reveals the list container that
            // onPossiblePurchasesLoadedWithError hides.
            dismissSnackBar(null);
            ((LinearLayout) availablePurchases.getParent()).setVisibility(LinearLayout.VISIBLE);

            for (BillingPossiblePurchaseEntity entity : purchasesEntities) {
                // Inflated without attaching, then added explicitly below; each row is bound to a
                // PaymentItem built from its entity.
                BillingItemBinding billingItemBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.billing_item, availablePurchases, false);
                billingItemBinding.setProduct(new PaymentItem(entity));
                View v = billingItemBinding.getRoot();
                // Tapping a row passes that entity's SKU details to the presenter.
                v.setOnClickListener(view -> presenter.onSelectItem(entity.getSkuDetails()));
                availablePurchases.addView(v);
            }
            availablePurchases.invalidate();
        });
    }

    @Override
    public void pushMessage(final String message) {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            // OK only dismisses the message; LENGTH_INDEFINITE keeps it up until then or until
            // another snackbar replaces it.
            CustomSnackbar snackbar = CustomSnackbar.make(viewContainer, message, BaseTransientBottomBar.LENGTH_INDEFINITE);
            BillingScreen.this.snackBarSetAction(
                    snackbar,
                    getResources().getString(R.string.ok),
                    (v) -> BillingScreen.this.dismissSnackBar(null));
            BillingScreen.this.showSnackBar(snackbar);
        });
    }

    @Override
    public void clearPromoCode() {
        ((MainActivity) MainActivity.context).runOnUiThread(() -> promoView.clearPromoCode());
    }

    @Override
    public void showPromocodeError(@NonNull String detail) {
        // A rejected promo code gives a 500 ms vibration when the vibrator service is available,
        // then a shake animation of the promo view on the UI thread.
        Vibrator vibrator = (Vibrator) MainActivity.context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
        ((MainActivity) MainActivity.context).runOnUiThread(() -> {
            Animation animation = AnimationUtils.loadAnimation(MainActivity.context, R.anim.shake);
            promoView.startAnimation(animation);
        });
    }

    private void assembleModule() {
        // The interactor gets its dependencies injected before the presenter is built around it;
        // the presenter is then registered as both the interactor's purchase listener and its
        // output, so results flow from interactor to presenter to this view.
        final Cloud controller = Cloud.getInstance();
        final BillingInteractor interactor = new BillingInteractor();
        final BillingDoorway doorway = new BillingDoorway();

        TrassirApp.getAppComponent().inject(interactor);

        BillingPresenter presenter = new BillingPresenter(this, interactor, controller, doorway);

        interactor.addPurchaseListener(presenter);
        interactor.setOutput(presenter);
        this.presenter = presenter;
    }

    private void dismissSnackBar(Runnable andThen) {
        // Runs on the main thread because it touches snackbar and snackbarEndAction and animates
        // views.
        MainActivity.runOnMainThread(() -> {
            // Stored even when there is no snackbar to dismiss; in that case it is not run.
            snackbarEndAction = andThen;
            CustomSnackbar currentSnackbar = snackbar;
            // Cleared before the slide-out so a following showSnackBar treats the screen as empty.
            snackbar = null;
            if (currentSnackbar == null) {
                return;
            }
            Point size = new Point();
            ((MainActivity) MainActivity.context).getWindowManager().getDefaultDisplay().getSize(size);
            // Slides the view down until its top sits at the display height, just below the bottom
            // edge; on a 1920 px tall display its y goes to 1920.
            currentSnackbar.getView().animate().y(size.y).setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // If the snackbar is no longer shown when the slide ends, nothing
                            // further happens and any stored end action is not run.
                            if (currentSnackbar.isShown()) {
                                // With no end action the snackbar is simply dismissed.
                                if (snackbarEndAction == null) {
                                    currentSnackbar.dismiss();
                                } else {
                                    // Otherwise the snackbar gets a short duration and a callback
                                    // that takes the stored end action, clears the field and runs
                                    // it, so each stored action runs at most once.
                                    currentSnackbar.removeCallbacks();
                                    currentSnackbar.setDuration(BaseTransientBottomBar.LENGTH_SHORT);
                                    currentSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<CustomSnackbar>() {
                                        @Override
                                        public void onDismissed(CustomSnackbar transientBottomBar, int event) {
                                            super.onDismissed(transientBottomBar, event);
                                            Runnable a = snackbarEndAction;
                                            snackbarEndAction = null;
                                            if (a != null) {
                                                a.run();
                                            }
                                        }
                                    });
                                    currentSnackbar.dismiss();
                                    currentSnackbar.show();
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        });
    }

    private void showSnackBar(CustomSnackbar toShow) {
        Runnable makeTransition = () -> {
            // Runs on the main thread, either directly or as the end action of dismissing the
            // previous snackbar.
            CustomSnackbar localSnackbar = toShow;
            if (localSnackbar == null) {
                return;
            }
            // Hide initially
            localSnackbar.getView().setVisibility(View.INVISIBLE);
            // Once shown, the view is made visible and slid up so its bottom meets the display's
            // bottom: y = display height - view height, e.g. 1920 - 144 = 1776.
            localSnackbar.addCallback(
                    new BaseTransientBottomBar.BaseCallback<CustomSnackbar>() {
                        @Override
                        public void onShown(CustomSnackbar snackbar) {
                            super.onShown(snackbar);
                            snackbar.getView().setVisibility(View.VISIBLE);
                            Point size = new Point();
                            ((MainActivity) MainActivity.context).getWindowManager().getDefaultDisplay().getSize(size);
                            float dstY = size.y - snackbar.getView().getHeight();
                            snackbar.getView().animate().y(dstY).setListener(null);
                        }
                    });
            // Becomes the current snackbar only when the transition runs, after any previous one
            // has been dismissed.
            snackbar = localSnackbar;
            snackbar.show();
        };
        // A snackbar already up is slid away first, and the new one is shown from its dismissal
        // callback.
        if (snackbar != null) {
            dismissSnackBar(makeTransition);
        } else {
            MainActivity.runOnMainThread(makeTransition);
        }
    }

    private void snackBarSetAction(CustomSnackbar snackbar, String title, View.OnClickListener action) {
        // Expects the snackbar root to be a FrameLayout whose first child is a
        // CustomSnackbarContentLayout holding a snackbar_action view, which is made visible with
        // the given title and listener.
        CustomSnackbarContentLayout contentLayout = (CustomSnackbarContentLayout) ((FrameLayout) snackbar.getView()).getChildAt(0);
        TextView actionView = contentLayout.findViewById(R.id.snackbar_action);
        actionView.setVisibility(View.VISIBLE);
        actionView.setText(title);
        actionView.setOnClickListener(action);
    }

}
