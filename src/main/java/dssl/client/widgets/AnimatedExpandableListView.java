package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and close with their child rows fading and sliding
 * in or out. Its adapter extends AnimatedExpandableListAdapter.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final long ANIMATION_DURATION = 250;

    /**
     * An adapter that names its children through getRealChildView and getRealChildrenCount.
     */
    public abstract static class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // A recycled row may still carry the state of an interrupted animation.
            view.setAlpha(1f);
            view.setTranslationY(0f);
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expands the group; its child rows then fade in from above once they are laid out.
     */
    public boolean expandGroupWithAnimation(final int groupPosition) {
        boolean expanded = expandGroup(groupPosition);
        post(() -> {
            for (View child : visibleChildRows(groupPosition)) {
                child.setAlpha(0f);
                child.setTranslationY(-child.getHeight() / 2f);
                child.animate().alpha(1f).translationY(0f).setDuration(ANIMATION_DURATION);
            }
        });
        return expanded;
    }

    /**
     * Fades the group's visible child rows out and collapses the group when they are gone.
     */
    public boolean collapseGroupWithAnimation(final int groupPosition) {
        List<View> rows = visibleChildRows(groupPosition);
        if (rows.isEmpty())
            return collapseGroup(groupPosition);
        final View last = rows.get(rows.size() - 1);
        for (View child : rows) {
            android.view.ViewPropertyAnimator animator = child.animate().alpha(0f)
                    .translationY(-child.getHeight() / 2f).setDuration(ANIMATION_DURATION);
            if (child == last)
                animator.withEndAction(() -> collapseGroup(groupPosition));
        }
        return true;
    }

    private List<View> visibleChildRows(int groupPosition) {
        List<View> rows = new ArrayList<>();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPosition)
                rows.add(getChildAt(i));
        }
        return rows;
    }
}
