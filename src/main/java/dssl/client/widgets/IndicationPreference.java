/*
 * Shows a server connection's state in a preference row: a title, a summary and a progress bar
 * that is inflated into the row's content layout on first bind. indicateRegistratorConnectionTitle
 * picks the title and summary from the Server's flags and last_error, then hands off to
 * indicateRegistratorConnectionState. That method animates the bar toward a weight the Server
 * supplies, hides or shows it, and swaps its drawable between success and failed variants. From
 * Honeycomb on, visibility is driven through alpha; older devices toggle View visibility. Every
 * indicate method returns early until onBindView has set mIndicator.
 */
package dssl.client.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Server;

import timber.log.Timber;

public class IndicationPreference extends IconPreference
{
	/**
	 * Null until the first onBindView; the indicate methods use that as their not-yet-bound guard.
	 */
	private ProgressBar mIndicator;
	/**
	 * Progress value the last animation was started toward, so a later update can snap an
	 * unfinished animation to its goal.
	 */
	private int mIndicatorTarget;
	private int mIndicatorDrawableId;

	private ObjectAnimator mSmootchProgressAnimator;
	private ValueAnimator mFadeOutAnimator;

	private Runnable mPostUpdatingTitle;
	private long mLastUpdatingTitle = 0;

	private Runnable mPostUpdatingSummary;
	private long mLastUpdatingSummary = 0;

	public IndicationPreference(Context context)
	{
		super(context);
	}

	public IndicationPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IndicationPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public IndicationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// Only the first bind inflates the indicator and resets its target and drawable id; later
		// binds keep the same ProgressBar.
		if(mIndicator == null) {
			LinearLayout content = (LinearLayout) view.findViewById(R.id.custom_preference_content_layout);
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.preference_widget_indicator, content);

			mIndicator = (ProgressBar) view.findViewById(R.id.indication);
			mIndicatorTarget = 0;
			mLastUpdatingSummary = 0;
			mIndicatorDrawableId = R.drawable.connection_indicator_success;
		}
	}

	@Override
	public void setLayoutResource(int layoutResId)
	{
		// The passed id is ignored, so this preference always uses the indication layout that
		// onBindView looks into.
		super.setLayoutResource(R.layout.preference_custom_indication);
	}

	@TargetApi(11)
	private void showIndicatorHoneycomb()
	{
		if(mFadeOutAnimator != null) mFadeOutAnimator.cancel();
		mIndicator.setAlpha(1.0f);
	}

	@TargetApi(11)
	private void hideIndicatorHoneycomb()
	{
		mIndicator.setAlpha(0.0f);
	}

	public void showIndicatorImmediate()
	{
		if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB) showIndicatorHoneycomb();
		else mIndicator.setVisibility(View.VISIBLE);
	}

	public void hideIndicatorImmediate()
	{
		if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB) hideIndicatorHoneycomb();
		else mIndicator.setVisibility(View.INVISIBLE);
	}

	public void hideIndicatorWithAnimation()
	{
		// Both paths wait 1200 ms before hiding; from Honeycomb on the indicator then fades over a
		// further 800 ms instead of vanishing at once.
		if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB) animateFadeOutHoneycomb();
		else MainActivity.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				mIndicator.setVisibility(View.INVISIBLE);
			}
		}, 1200);
	}

	@TargetApi(11)
	private void animateFadeOutHoneycomb()
	{
		if(mFadeOutAnimator != null) mFadeOutAnimator.cancel();
		ValueAnimator animator = ValueAnimator.ofFloat(mIndicator.getAlpha(), 0);
		mFadeOutAnimator = animator;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(final ValueAnimator animation)
			{
				Float value = (Float) animation.getAnimatedValue();
				mIndicator.setAlpha(value);
				mIndicator.invalidate();
			}
		});
		animator.setStartDelay(1200);
		animator.setDuration(800);
		animator.start();
	}

	@TargetApi(11)
	private void setProgressSmoothlyHoneycomb(int targetProgress, int duration)
	{
		if(mSmootchProgressAnimator != null) {
			mSmootchProgressAnimator.cancel();
		}
		// With a single value the animator runs from the bar's current progress to the target
		// through setProgress; the previous one is cancelled first so only one animator drives the
		// bar.
		mSmootchProgressAnimator = ObjectAnimator.ofInt(mIndicator, "progress", targetProgress);
		mSmootchProgressAnimator.setDuration(duration);
		mSmootchProgressAnimator.setInterpolator(new DecelerateInterpolator());
		mSmootchProgressAnimator.start();
	}

	private void setProgressSmoothly(int targetProgress, int duration)
	{
		if (MainActivity.currentAPI >= Build.VERSION_CODES.HONEYCOMB) setProgressSmoothlyHoneycomb(targetProgress, duration);
		else mIndicator.setProgress(targetProgress);
	}

	public void indicateRegistratorConnectionTitle(final Server registrator)
	{
		if (mIndicator == null || registrator == null) return;

		// Connecting takes precedence over disabled, which takes precedence over online; any other
		// state also shows the disabled text.
		if(registrator.isActiveConnectingNow()) setTitle(R.string.connecting);
		else if(registrator.isDisabledConnection()) setTitle(R.string.connection_disable);
		else if(registrator.isOnline()) setTitle(R.string.connected_success);
		else setTitle(R.string.connection_disable);

		if(registrator.isOnline()) setSummary("");
		else indicateRegistratorConnectionSummary(registrator);
		indicateRegistratorConnectionState(registrator);

		// A recorded error overrides the title and summary chosen above, even when the server
		// reports being online.
		if(registrator.last_error != null) {
			setSummary(Server.convertErrorToHumanReadable(registrator, registrator.last_error, registrator.last_error));
			setTitle(getContext().getResources().getString(R.string.connected_failed));
		}

		willBeInvalidate();
		notifyChanged();
	}

	public void indicateRegistratorConnectionSummary(final Server registrator)
	{
		if(mIndicator == null || registrator == null) return;

		String summary = null;
		// The immediate summary shows the raw last_error, while the delayed refresh below shows
		// its human-readable conversion.
		if(registrator.last_error == null) summary = registrator.convertAvailabilityToHumanReadable();
		else summary = registrator.last_error;

		setSummary(summary);
		Timber.tag(getClass().getSimpleName()).d(registrator.getName()+".post summary: "+summary);

		// Refresh the summary once more after a short delay
		if(mPostUpdatingSummary == null) {
            // While a refresh is pending, repeated calls only update the summary now; the one
            // scheduled refresh, 400 ms after the first call, reads the server's state as it is
            // then and clears the field so the next call can schedule again.
            mPostUpdatingSummary = new Runnable() {
                @Override
                public void run() {
                    String title = registrator.convertAvailabilityToHumanReadable();
                    if(registrator.last_error != null) setSummary(Server.convertErrorToHumanReadable(registrator, registrator.last_error, registrator.last_error));
                    else setSummary(title);
                    Timber.tag(getClass().getSimpleName()).d(registrator.getName()+".postpone summary: "+title);
                    willBeInvalidate();
                    notifyChanged();

                    mPostUpdatingSummary = null;
                }
            };
            MainActivity.runOnMainThread(mPostUpdatingSummary, 400);
            return;
        }
	}

	public void indicateRegistratorConnectionState(final Server registrator)
	{
		if(mIndicator == null || registrator == null) {
			Timber.d( getClass().getSimpleName(),(registrator != null ? registrator.getName() : null)+".indication ret");
			return;
		}

		// The server derives the new weight from the current progress; an error forces a full bar.
		int old_p = mIndicator.getProgress();
		int p = registrator.convertAvailabilityToIndicatorWeight(old_p);
		if (registrator.last_error != null) p = 100;
		Timber.d( getClass().getSimpleName(),registrator.getName()+".indication target: "+mIndicatorTarget+" current: "+old_p+" needed "+p+" "+registrator.convertAvailabilityToDevelopString());

		// Example: progress 40, last target 60, new weight 30: the bar first snaps to 60, then,
		// since 30 is below 40, drops to 0 and animates up to 30 over the server-given duration.
		// With a new weight of 80 it snaps to 60 and animates on to 80.
		if(old_p != p) {
			if (old_p < mIndicatorTarget) mIndicator.setProgress(mIndicatorTarget);
			if (p < old_p) mIndicator.setProgress(0);
			setProgressSmoothly(p, registrator.convertAvailabilityToMicroSecondsLimit());
			mIndicatorTarget = p;
		}

		if(old_p < p && p == 100 && registrator.isOnline()) {
			hideIndicatorWithAnimation();
		}

		// A disabled connection hides the bar at once and disables the row's children; the
		// children are re-enabled by the next call that finds the connection enabled.
		boolean disabled = registrator.isDisabledConnection();
		if (disabled) hideIndicatorImmediate();
		setChildrenEnabled(!disabled);

		if(p < 100 && !registrator.isOnline()) showIndicatorImmediate();

		// The failed drawable is installed only for an error with a full bar, and the success
		// drawable returns once last_error is cleared; otherwise the installed drawable stays.
		if(registrator.last_error != null && p == 100 && mIndicatorDrawableId == R.drawable.connection_indicator_success) {
			mIndicatorDrawableId = R.drawable.connection_indicator_failed;
			mIndicator.setProgressDrawable(getContext().getResources().getDrawable(mIndicatorDrawableId));
			Timber.d( getClass().getSimpleName(),registrator.getName()+".indication failed");
		} else if(mIndicatorDrawableId == R.drawable.connection_indicator_failed && registrator.last_error == null) {
			mIndicatorDrawableId = R.drawable.connection_indicator_success;
			mIndicator.setProgressDrawable(getContext().getResources().getDrawable(mIndicatorDrawableId));
			Timber.d( getClass().getSimpleName(),registrator.getName()+".indication success");
		} else {
			Timber.d( getClass().getSimpleName(),registrator.getName()+".indication ignore");
		}
	}
}
