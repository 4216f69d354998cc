package dssl.client.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel whose content slides out over one of its edges. Closed, only a strip of the content
 * stays inside, and a tap on that strip opens it again; open, a fling towards the edge closes it.
 * setOrientation picks the edge: TOP, BOTTOM, LEFT or RIGHT (the default).
 */
public class PanelSlidingDrawer extends FrameLayout {

    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    private static final long SLIDE_DURATION = 250;
    private static final int HANDLE_DP = 24;

    private int position = RIGHT;
    private boolean open = true;
    private final int handleSize;
    private final GestureDetector flingDetector;

    public PanelSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleSize = (int) (HANDLE_DP * getResources().getDisplayMetrics().density);
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean towardsEdge;
                switch (position) {
                    case TOP: towardsEdge = velocityY < 0 && Math.abs(velocityY) > Math.abs(velocityX); break;
                    case BOTTOM: towardsEdge = velocityY > 0 && Math.abs(velocityY) > Math.abs(velocityX); break;
                    case RIGHT: towardsEdge = velocityX > 0 && Math.abs(velocityX) > Math.abs(velocityY); break;
                    default: towardsEdge = velocityX < 0 && Math.abs(velocityX) > Math.abs(velocityY); break;
                }
                if (towardsEdge)
                    close();
                return towardsEdge;
            }
        });
    }

    /** The edge the panel sits on: TOP, BOTTOM, LEFT or RIGHT. */
    public void setOrientation(int position) {
        this.position = position;
        slide(false);
    }

    public int getOrientation() {
        return position;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        if (!open) {
            open = true;
            slide(true);
        }
    }

    public void close() {
        if (open) {
            open = false;
            slide(true);
        }
    }

    public void toggle() {
        if (open) close(); else open();
    }

    /**
     * Moves the children: open, to where the layout put them; closed, out past the panel's edge
     * so that only a strip of handleSize stays inside.
     */
    private void slide(boolean animated) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float x = 0, y = 0;
            if (!open) {
                switch (position) {
                    case TOP: y = handleSize - child.getBottom(); break;
                    case BOTTOM: y = getHeight() - handleSize - child.getTop(); break;
                    case LEFT: x = handleSize - child.getRight(); break;
                    default: x = getWidth() - handleSize - child.getLeft(); break;
                }
            }
            child.animate().cancel();
            if (animated) {
                child.animate().translationX(x).translationY(y).setDuration(SLIDE_DURATION);
            } else {
                child.setTranslationX(x);
                child.setTranslationY(y);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && !open)
            slide(false);
    }

    /** Whether the touch is on the strip the closed panel leaves on screen. */
    private boolean onHandle(MotionEvent event) {
        switch (position) {
            case TOP: return event.getY() <= handleSize;
            case BOTTOM: return event.getY() >= getHeight() - handleSize;
            case LEFT: return event.getX() <= handleSize;
            default: return event.getX() >= getWidth() - handleSize;
        }
    }

    /**
     * Closed, a touch on the strip goes to the panel itself and anything else passes through;
     * open, the children get touches unless a fling towards the edge closes the panel.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!open)
            return onHandle(ev);
        return flingDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!open) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !onHandle(event))
                return false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
                open();
            return true;
        }
        flingDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN && onContent(event);
    }

    /** Whether the touch is on a shown child, so a touch beside the content still reaches the views below. */
    private boolean onContent(MotionEvent event) {
        Rect bounds = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(bounds);
            if (child.getVisibility() == VISIBLE && bounds.contains((int) event.getX(), (int) event.getY()))
                return true;
        }
        return false;
    }
}
