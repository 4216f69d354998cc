/*
 * Draws the adapter's rows around currentItem, shifted by scrollingOffset pixels, and turns touch
 * into that offset. A drag goes from the GestureDetector straight to doScroll. A fling runs the
 * Scroller, and computeScroll feeds its per-frame deltas into doScroll. Each whole row crossed
 * moves currentItem and tells the changing listeners. When the touch or the fling ends, justify
 * settles the remaining offset with a short Scroller move, and finishScrolling clears the
 * isScrolling, animating and justifying flags and tells the scrolling listeners. Row views are
 * cached per index and re-measured at the wheel's inner width.
 */
package dssl.client.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of rows from a WheelAdapters.WheelViewAdapter. The current item sits in the
 * middle between two lines; dragging or flinging turns the wheel and it settles on the nearest
 * row. A cyclic wheel wraps around from the last row to the first.
 */
public class WheelView extends View {

    /**
     * Called with the old and new index for each change of currentItem, whether from
     * setCurrentItem or row by row while the wheel turns, so one fling can call it many times.
     */
    public interface OnWheelChangedListener {
        void onChanged(WheelView wheel, int oldValue, int newValue);
    }

    /**
     * The start is sent once, when the first drag or fling begins; the finish is sent once, after
     * the wheel has settled.
     */
    public interface OnWheelScrollListener {
        void onScrollingStarted(WheelView wheel);
        void onScrollingFinished(WheelView wheel);
    }

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    /**
     * Milliseconds of the settling move started by justify.
     */
    private static final int JUSTIFY_DURATION = 200;

    private WheelAdapters.WheelViewAdapter adapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic = false;
    /**
     * Never handed to the adapter; it only sizes the fallback row height in getItemHeight.
     */
    private int textSize = WheelAdapters.AbstractWheelTextAdapter.DEFAULT_TEXT_SIZE;

    /** Pixels the rows are moved down from their resting place. */
    private int scrollingOffset = 0;
    /**
     * True from the first drag or fling until finishScrolling. While it is false, justify does
     * nothing, so a plain tap never settles the wheel or notifies anyone.
     */
    private boolean isScrolling = false;
    /** The scroller is running a fling or the settling move. */
    private boolean animating = false;
    /**
     * Marks the running animation as the settling move, so that when it ends computeScroll
     * finishes the scroll rather than justifying again.
     */
    private boolean justifying = false;
    /**
     * Both the fling and startAnimation start the scroller at y 0, so computeScroll turns the
     * scroller's absolute position into per-frame deltas against this value.
     */
    private int lastScrollerY;

    /**
     * Row views by adapter index, handed back to the adapter as cachedView; only
     * invalidateWheel(true) empties it.
     */
    private final SparseArray<View> itemViews = new SparseArray<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * A content change keeps the cached rows for reuse; an invalidation drops them.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override public void onChanged() { invalidateWheel(false); }
        @Override public void onInvalidated() { invalidateWheel(true); }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // A touch stops a fling or a settling wheel where it is.
                scroller.forceFinished(true);
                animating = false;
                justifying = false;
                return isScrolling;
            }

            // distanceY is the previous y minus the current one, so a finger moving down 10 pixels
            // gives -10 and then doScroll(10), which moves the rows down.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                doScroll((int) -distanceY);
                return true;
            }

            // Bounds of plus and minus Integer.MAX_VALUE keep the scroller from clamping. The ends
            // of a non-cyclic wheel are enforced by doScroll, which stops the scroller there.
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                int limit = 0x7FFFFFFF;
                startScrolling();
                scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -limit, limit);
                animating = true;
                // Drawing calls computeScroll, which pulls each frame of the fling.
                postInvalidateOnAnimation();
                return true;
            }
        });
        linePaint.setColor(0xFF808080);
        // At least one pixel wide, and one density unit on denser screens.
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /**
     * The observer moves from the old adapter to the new one, so only the current adapter triggers
     * redraws, and the old adapter's cached rows are dropped. currentItem is kept and only pulled
     * back inside a smaller range.
     */
    public void setViewAdapter(WheelAdapters.WheelViewAdapter viewAdapter) {
        if (adapter != null)
            adapter.unregisterDataSetObserver(dataObserver);
        adapter = viewAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
        invalidateWheel(true);
    }

    public WheelAdapters.WheelViewAdapter getViewAdapter() {
        return adapter;
    }

    /** The text size (sp) the wheel's rows should use. */
    public int getTextSize() {
        return textSize;
    }

    /**
     * Both the measured height and the number of rows drawn depend on this count.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        // Keeps the cached rows; only which indexes get drawn changes.
        invalidateWheel(false);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the adapter's range wraps around on a cyclic wheel (-1 is the last row) and
     * is ignored otherwise. The changing listeners hear of every real change.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0)
            return;
        if (index < 0 || index >= count) {
            if (!cyclic)
                return;
            // Java's % keeps the sign of the dividend, hence the added count. With 5 rows, -1
            // gives ((-1 % 5) + 5) % 5 = 4, and 7 gives 2.
            index = ((index % count) + count) % count;
        }
        if (index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        // The new item is drawn at rest, without any partial-row offset.
        scrollingOffset = 0;
        notifyChangingListeners(old, currentItem);
        invalidate();
    }

    /**
     * Redraws the rows after the adapter's data changed; clearCaches also drops the row views kept
     * for reuse. A current item beyond a shrunk range moves to the last row.
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches)
            itemViews.clear();
        int count = getItemsCount();
        // No listener hears of this move. With 8 as the current item and 5 rows left, the current
        // item becomes 4. An empty adapter leaves the index as it was.
        if (count > 0 && currentItem >= count)
            currentItem = count - 1;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        // Iterates over a copy so a listener may add or remove listeners during its callback.
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
            listener.onChanged(this, oldValue, newValue);
    }

    private int getItemsCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    /** The row view of an adapter index, or null for an index outside the range. */
    private View getItemView(int index) {
        View cached = itemViews.get(index);
        // The adapter is asked every time and given the cached view to reuse, with a null parent.
        // Callers reach this only with a non-zero item count, which needs an adapter.
        View view = adapter.getItem(index, cached, null);
        if (view != null) {
            itemViews.put(index, view);
            int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
            // An exact inner width and an unbounded height give each row its natural height.
            // Laying the row out at the origin lets onDraw place it by translating the canvas.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    private int getItemHeight() {
        if (getItemsCount() > 0) {
            // Every row is taken to be as tall as the current one.
            View view = getItemView(currentItem);
            if (view != null && view.getMeasuredHeight() > 0)
                return view.getMeasuredHeight();
        }
        // With no rows, or a row of zero height: the text size in sp times scaledDensity times
        // 1.6. For example, 18 × 2.0 × 1.6 = 57.6, truncated to 57 pixels.
        return (int) (textSize * getResources().getDisplayMetrics().scaledDensity * 1.6f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Asks for enough height for visibleItems rows plus padding; 5 rows of 57 pixels give 285.
        // resolveSize then keeps the result within the parent's limit.
        int wanted = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0)
            return;
        int itemHeight = getItemHeight();
        int center = getHeight() / 2;
        // One extra row beyond the visible half on each side, so rows sliding in while scrolling
        // are already drawn. With 5 visible items, half is 3 and rows i = -3..3 are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            // A cyclic wheel wraps the index; a non-cyclic wheel leaves the slots past its ends
            // empty.
            int index = currentItem + i;
            if (cyclic)
                index = ((index % count) + count) % count;
            else if (index < 0 || index >= count)
                continue;
            View view = getItemView(index);
            if (view == null)
                continue;
            canvas.save();
            // Row i's top sits half a row above the centre, plus i rows, plus the scroll offset.
            // At a height of 285 with 57-pixel rows, row 0 at rest starts at 142 - 28.5 = 113.5.
            // The left padding matches the inner width the rows were measured at.
            canvas.translate(getPaddingLeft(), center - itemHeight / 2f + i * itemHeight + scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        // The two lines mark the current row's resting edges and do not move with scrollingOffset.
        canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, linePaint);
        canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel still consumes every touch, without reacting to it.
        if (!isEnabled() || getItemsCount() == 0)
            return true;
        // Keeps a scrolling parent from taking over the drag.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        // A fling's ACTION_UP is consumed by onFling and leaves the scroller running. Any other
        // release, or a cancel, settles the wheel at once; justify returns early when nothing
        // scrolled.
        if ((!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP)
                || event.getAction() == MotionEvent.ACTION_CANCEL)
            justify();
        return true;
    }

    @Override
    public void computeScroll() {
        // onDown clears animating, so a scroller stopped by a touch is not read here.
        if (!animating)
            return;
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            int delta = y - lastScrollerY;
            lastScrollerY = y;
            if (delta != 0)
                doScroll(delta);
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
                return;
            }
        }
        // Reached when the scroller has finished on its own or was stopped at a non-cyclic end. A
        // finished fling is settled next; a finished settling move ends the scroll.
        animating = false;
        if (justifying)
            finishScrolling();
        else
            justify();
    }

    private void startScrolling() {
        // Drags call this on every move, but the listeners hear of the start only once.
        if (!isScrolling) {
            isScrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners))
                listener.onScrollingStarted(this);
        }
    }

    /**
     * Moves the rows by delta pixels; each whole row passed moves the current item by one.
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int count = getItemsCount();
        // Integer division truncates toward zero, so the remainder keeps the offset's sign and
        // stays under one row. With 50-pixel rows, current item 3 of 10 and a delta of 120: offset
        // 120, steps 2, target 1, remaining offset 20.
        scrollingOffset += delta;
        int steps = scrollingOffset / itemHeight;
        int target = currentItem - steps;
        // A cyclic wheel wraps: item 1 of 10 moved by 3 steps gives -2, which becomes 8.
        if (cyclic) {
            target = ((target % count) + count) % count;
        } else if (target < 0) {
            // At an end the move is clamped. From item 1, the same delta of 120 gives target -1,
            // so steps becomes 1, target 0 and offset 70, which the half-row limit below cuts to
            // 25. The fling is stopped.
            steps = currentItem;
            target = 0;
            scroller.forceFinished(true);
        } else if (target >= count) {
            steps = currentItem - count + 1;
            target = count - 1;
            scroller.forceFinished(true);
        }
        int offset = scrollingOffset - steps * itemHeight;
        if (target != currentItem) {
            int old = currentItem;
            currentItem = target;
            notifyChangingListeners(old, currentItem);
        }
        // A non-cyclic wheel cannot be pulled further than half a row past its ends.
        if (!cyclic) {
            if (currentItem == 0 && offset > 0) offset = Math.min(offset, itemHeight / 2);
            if (currentItem == count - 1 && offset < 0) offset = Math.max(offset, -itemHeight / 2);
        }
        scrollingOffset = offset;
        invalidate();
    }

    /**
     * Settles on the nearest row, then tells the scrolling listeners that scrolling finished.
     */
    private void justify() {
        if (!isScrolling)
            return;
        int itemHeight = getItemHeight();
        // More than half a row off, the wheel jumps to the neighbouring row at once. With 50-pixel
        // rows, an offset of 30 calls doScroll(20), which crosses one row and leaves offset 0. At
        // a non-cyclic end the offset never exceeds half a row, so this jump never passes an end.
        if (Math.abs(scrollingOffset) > itemHeight / 2)
            doScroll(scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset);
        if (scrollingOffset != 0) {
            justifying = true;
            // Smaller offsets are animated back to 0. That move never crosses a row, so
            // currentItem stays the same.
            startAnimation(-scrollingOffset, JUSTIFY_DURATION);
            return;
        }
        finishScrolling();
    }

    private void startAnimation(int distance, int duration) {
        // Matches the scroller's start at y 0.
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, distance, duration);
        animating = true;
        postInvalidateOnAnimation();
    }

    private void finishScrolling() {
        // All state is reset before the listeners run, so they see a wheel at rest and may scroll
        // it or set an item again.
        justifying = false;
        animating = false;
        scrollingOffset = 0;
        isScrolling = false;
        invalidate();
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners))
            listener.onScrollingFinished(this);
    }
}
