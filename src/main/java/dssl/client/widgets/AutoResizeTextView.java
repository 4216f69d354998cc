/*
 * Fits the text by starting at the size the view was constructed with and stepping down in half-sp
 * steps until a StaticLayout of the text fits the inner width and height. Text and size changes
 * only set a flag; onLayout runs the fit when that flag is set and clears it once the inner area
 * is non-empty. After each fit, every listener gets the chosen sp size and the view id.
 */
package dssl.client.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import dssl.client.screens.setup.TextAdjustedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that shrinks its text until it fits its bounds, never below the minimum size and
 * never above the size it was given. The fit is redone when the text or the view's size changes,
 * and each fit is reported to the listeners with the size in sp.
 */
public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Each failed trial lowers the size by half an sp: from 14 sp down to a minimum of 8 sp takes
     * at most 12 trial layouts.
     */
    private static final float STEP_SP = 0.5f;
    private static final float DEFAULT_MIN_SP = 8f;

    private final List<TextAdjustedListener> listeners = new ArrayList<>();
    /**
     * Set only in the constructor, so every fit starts from the size the view was inflated with,
     * even after the fit has shrunk it.
     */
    private float maxTextSizeSp;
    private float minTextSizeSp = DEFAULT_MIN_SP;
    /**
     * Starts true so that the first layout with a usable area fits the text.
     */
    private boolean needsFit = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getTextSize is in px; it is stored in sp so it can be compared with the trial sizes.
        maxTextSizeSp = toSp(getTextSize());
    }

    public void addListener(TextAdjustedListener listener) {
        listeners.add(listener);
    }

    /**
     * Does not set needsFit, so the new minimum applies from the next fit that a text or size
     * change triggers.
     */
    public void setMinTextSize(float sizeSp) {
        minTextSizeSp = sizeSp;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsFit = true;
        // The fit runs only in onLayout, so a text change must request a layout to be refitted.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            needsFit = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsFit)
            fitText();
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before measuring, the inner area can be zero or negative; returning before clearing
        // needsFit makes the next layout try again.
        if (width <= 0 || height <= 0)
            return;
        needsFit = false;
        float size = maxTextSizeSp;
        while (size > minTextSizeSp && !fits(size, width, height))
            size -= STEP_SP;
        // The loop can step below a minimum that is not a half-sp step away: with 14 and a minimum
        // of 8.3, a failed 8.5 leads to 8.0, which is raised back to 8.3.
        size = Math.max(size, minTextSizeSp);
        if (size != toSp(getTextSize()))
            super.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // Iterating over a copy lets a listener add listeners during the callback without breaking
        // the loop.
        for (TextAdjustedListener listener : new ArrayList<>(listeners))
            listener.onTextAdjusted(size, getId());
    }

    private boolean fits(float sizeSp, int width, int height) {
        // A copy of the paint keeps the trial sizes off the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, getResources().getDisplayMetrics()));
        CharSequence text = getText();
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // Only the height is checked, because the layout already wraps its lines at the given
        // width.
        return layout.getHeight() <= height;
    }

    private float toSp(float px) {
        // scaledDensity includes the user's font scale, so this yields the same sp unit that
        // setTextSize uses.
        return px / getResources().getDisplayMetrics().scaledDensity;
    }
}
