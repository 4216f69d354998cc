/*
 * A Preference that builds its row view once, caches it and hands the same view back on every
 * later getView call. Title and summary colors and an after-load task requested before that view
 * exists are stored as Runnables and run once right after it is built. A cached view is rebound
 * only when willBeInvalidate, called by setChildrenEnabled, has flagged it, and binding pushes the
 * children-enabled state down the whole view tree.
 */
package dssl.client.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import timber.log.Timber;

public class CustomPreference extends Preference {
    private Runnable  mAfterLoadTask;
    private BaseAdapter mRootAdapter;
    private Runnable  mSetSummaryTextColorTask;
    private Runnable  mSetTitleTextColorTask;
    private View      mRootView;
    private boolean   invalidateRequest = false;
    private boolean   mChildrenEnabled = true;

    public CustomPreference(Context context) {
        super(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPreferenceAttributes(attrs, 0, 0);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadPreferenceAttributes(attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadPreferenceAttributes(attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (mRootView == null) {
            // convertView is used only for this first build; afterwards the cached view is
            // returned whatever is passed in.
            mRootView = super.getView(convertView, parent);

            if (mSetSummaryTextColorTask != null) {
                // Pending tasks run in the order summary color, title color, after-load task;
                // since mRootView is set by now, the color setters apply directly instead of
                // queueing again.
                mSetSummaryTextColorTask.run();
                mSetSummaryTextColorTask = null;
            }

            if (mSetTitleTextColorTask != null) {
                mSetTitleTextColorTask.run();
                mSetTitleTextColorTask = null;
            }

            if (mAfterLoadTask != null) {
                mAfterLoadTask.run();
                mAfterLoadTask = null;
            }
        }
        else
        if (invalidateRequest)
        {
            invalidateRequest = false;
            Timber.tag(getClass().getSimpleName()).d("invalidateRequest");
            onBindView(mRootView);
        }
        return mRootView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Child views are only switched when the preference itself is enabled.
        if (isEnabled()) {
            if (view instanceof ViewGroup) {
                setEnabledStateOnChildViews((ViewGroup) view, mChildrenEnabled);
            }
        }
    }

    /**
     * Hook for subclasses to read XML attributes; the single-argument constructor does not call
     * it.
     */
    protected void loadPreferenceAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    public void addAfterLoadTask(Runnable afterLoadTask) {
        // Only one pending task is kept, so a second call before the view exists replaces the
        // first; once the view exists the task runs at once.
        mAfterLoadTask = afterLoadTask;

        if (mRootView != null && mAfterLoadTask != null) {
            mAfterLoadTask.run();
            mAfterLoadTask = null;
        }
    }

    public void willBeInvalidate()
    {
        invalidateRequest = true;
    }

    public void notifyDataSetChanged()
    {
        if (mRootAdapter == null) return;

        mRootAdapter.notifyDataSetChanged();
    }

    public void notifyDataSetInvalidated()
    {
        // Only logs; the adapter itself is not notified.
        if (mRootAdapter == null) return;

        Timber.d(getClass().getSimpleName(), "notifyDataSetInvalidated");
    }

    public void setRootAdapter(BaseAdapter rootAdapter) {
        mRootAdapter = rootAdapter;
    }

    public void performClick() {
        OnPreferenceClickListener clickListener = getOnPreferenceClickListener();
        // The listener's return value is ignored; without a listener, Preference's own onClick
        // runs.
        if (clickListener !=  null) clickListener.onPreferenceClick(this);
        else onClick();
    }

    public void setTitleTextColor(int textColor) {
        if (mRootView != null) {
            TextView title = (TextView) mRootView.findViewById(android.R.id.title);
            if (title != null) title.setTextColor(textColor);
        }
        else {
            // Only the latest color is kept until getView builds the view.
            mSetTitleTextColorTask = new SetTitleTextColorTask(textColor);
        }
    }

    public void setSummaryTextColor(int textColor) {
        if (mRootView != null) {
            TextView summary = (TextView) mRootView.findViewById(android.R.id.summary);
            if (summary != null) summary.setTextColor(textColor);
        }
        else {
            mSetSummaryTextColorTask = new SetSummaryTextColorTask(textColor);
        }
    }

    public void setChildrenEnabled(boolean enabled) {
        if (mChildrenEnabled != enabled) {
            mChildrenEnabled = enabled;
            // Setting the flag before notifyChanged makes the next getView rebind the cached view
            // so the new state reaches the children.
            willBeInvalidate();
            notifyChanged();
        }
    }

    private void setEnabledStateOnChildViews(ViewGroup viewGroup, boolean enabled) {
        // Walks the tree depth-first from the last child; the group passed in keeps its own
        // enabled state.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View childView = viewGroup.getChildAt(i);
            childView.setEnabled(enabled);

            if (childView instanceof ViewGroup) {
                setEnabledStateOnChildViews((ViewGroup) childView, enabled);
            }
        }
    }

    /**
     * Replays a summary color once the row view exists; run calls back into the outer setter.
     */
    private class SetSummaryTextColorTask implements Runnable {
        private int mSummaryTextColor;

        public SetSummaryTextColorTask(int summaryTextColor) {
            mSummaryTextColor = summaryTextColor;
        }

        @Override
        public void run() {
            setSummaryTextColor(mSummaryTextColor);
        }
    }

    private class SetTitleTextColorTask implements Runnable {
        private int mTitleTextColor;

        public SetTitleTextColorTask(int titleTextColor) {
            mTitleTextColor = titleTextColor;
        }

        @Override
        public void run() {
            setTitleTextColor(mTitleTextColor);
        }
    }
}
