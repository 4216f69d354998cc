/*
 * Keeps progress clamped to 0..max, with max at least 1, and redraws when either changes. onDraw
 * clips the canvas to a rounded rectangle whose corner radius is half the inner height, fills it
 * with the idle colour, then fills from the left edge to the done fraction with the active colour,
 * so the active part gets a rounded left end and a straight right edge. The percentage is drawn
 * afterwards, outside the clip.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import dssl.client.R;

/**
 * A progress bar drawn as a rounded strip: the done part, masked by the strip's shape, in the
 * active colour over the idle colour, with the percentage written in the middle.
 */
public class MaskedProgress extends View {

    private int max = 100;
    private int progress = 0;
    private final Paint idlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mask = new Path();
    private final RectF bounds = new RectF();

    public MaskedProgress(Context context) {
        this(context, null);
    }

    public MaskedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        idlePaint.setColor(ContextCompat.getColor(context, R.color.progressIdleColor));
        activePaint.setColor(ContextCompat.getColor(context, R.color.progressActiveColor));
        textPaint.setColor(ContextCompat.getColor(context, R.color.textColorPrimary));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A floor of 1 keeps the divisions in onDraw away from zero.
        this.max = Math.max(1, max);
        // Re-clamps the current progress, so lowering max below it lowers the progress too.
        setProgress(progress);
        // Needed even when progress is unchanged, because the same progress is a different
        // fraction of the new max.
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Values outside 0..max are held at the nearest end. */
    public void setProgress(int value) {
        int clamped = Math.max(0, Math.min(max, value));
        if (clamped != progress) {
            progress = clamped;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Padding can leave no area; a rounded rectangle of zero or negative size has nothing to
        // show.
        if (bounds.width() <= 0 || bounds.height() <= 0)
            return;
        float radius = bounds.height() / 2f;
        mask.reset();
        mask.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // The clip is saved and restored so that it applies only to the strip and not to the text.
        canvas.save();
        canvas.clipPath(mask);
        canvas.drawRect(bounds, idlePaint);
        // For an inner width of 200 px with progress 30 of max 60, the active part ends 100 px
        // right of the left edge.
        float done = bounds.left + bounds.width() * progress / max;
        canvas.drawRect(bounds.left, bounds.top, done, bounds.bottom, activePaint);
        canvas.restore();
        // ascent is negative, so this moves the baseline down by half the text height, centring
        // the text vertically.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Integer division rounds down: 2 of 3 shows 66%.
        canvas.drawText(progress * 100 / max + "%", bounds.centerX(), baseline, textPaint);
    }
}
