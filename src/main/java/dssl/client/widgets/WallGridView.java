package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The wall's grid of channel previews. With a number of rows set, each row takes that share of
 * the grid's height; without one, rows take the height their previews ask for.
 */
public class WallGridView extends GridView {

    private int numRows = 0;

    public WallGridView(Context context) {
        super(context);
    }

    public WallGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WallGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumRows(int rows) {
        numRows = rows;
        applyRowHeight();
    }

    public int getNumRows() {
        return numRows;
    }

    /**
     * Selects the preview of the channel with this id; unknown ids leave the selection alone.
     */
    public void setSelectionByChannelId(String channelId) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof WallGridAdapter))
            return;
        int position = ((WallGridAdapter) adapter).cursorIndexByChannelId(channelId);
        if (position >= 0)
            setSelection(position);
    }

    /** The height of one row, or WRAP_CONTENT with no row count or no size yet. */
    private int rowHeight() {
        int available = getHeight() - getPaddingTop() - getPaddingBottom();
        if (numRows <= 0 || available <= 0)
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        return Math.max(1, (available - getVerticalSpacing() * (numRows - 1)) / numRows);
    }

    private void applyRowHeight() {
        int height = rowHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params != null && params.height != height) {
                params.height = height;
                child.setLayoutParams(params);
            }
        }
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (numRows > 0 && h != oldh)
            post(this::applyRowHeight);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight(), 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(p);
        params.height = rowHeight();
        return params;
    }

    /** Recycled previews whose height no longer matches the rows get new parameters. */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof AbsListView.LayoutParams && p.height == rowHeight();
    }
}
