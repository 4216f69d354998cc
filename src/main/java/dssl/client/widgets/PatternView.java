/*
 * Each cell keeps its pattern name and cell id and takes its label once, in the constructor, from
 * the id. onDraw paints three layers in order: a fill chosen by state, a frame, and the centred
 * label. Every setter for a drawn state invalidates the view, so a change shows at the next draw.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import dssl.client.R;

/**
 * One cell of a template pattern in the template editor. The cell id has the form
 * "<pattern>_<number>" and the number is drawn in the middle. A cell that holds a channel is
 * filled, the cell that the next channel goes to (preselected) gets a thick frame, and a cell a
 * channel is dragged over is highlighted.
 */
public class PatternView extends View {

    private final String pattern;
    private final String cellId;
    private final String label;
    private boolean preselected = false;
    private boolean highlight = false;

    private final Paint fillPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int primaryColor;

    public PatternView(Context context, String pattern, String cellId) {
        super(context);
        this.pattern = pattern;
        this.cellId = cellId;
        // The last underscore is used, so an id like "a_b_4" still yields "4"; an id without an
        // underscore is shown whole.
        int separator = cellId.lastIndexOf('_');
        this.label = separator >= 0 ? cellId.substring(separator + 1) : cellId;
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        framePaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public String getPattern() {
        return pattern;
    }

    public String getCellId() {
        return cellId;
    }

    public void setPreselected(boolean preselected) {
        this.preselected = preselected;
        invalidate();
    }

    public boolean isPreselected() {
        return preselected;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
        invalidate();
    }

    public boolean isHighlight() {
        return highlight;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int w = getWidth();
        int h = getHeight();
        // Highlight wins over selection, so a cell being dragged over shows the highlight even
        // when it is selected.
        if (highlight)
            fillPaint.setColor(Color.argb(160, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)));
        else if (isSelected())
            fillPaint.setColor(Color.argb(255, 60, 60, 60));
        else
            fillPaint.setColor(Color.argb(255, 30, 30, 30));
        canvas.drawRect(0, 0, w, h, fillPaint);

        // Preselected cells get a 4 dp frame, others 1 dp.
        float stroke = (preselected ? 4 : 1) * density;
        framePaint.setStrokeWidth(stroke);
        framePaint.setColor(preselected ? primaryColor : Color.GRAY);
        // A stroke is centred on its rectangle, so insetting by half its width keeps the whole
        // line inside the view: at density 2 a preselected frame is 8 px wide and inset by 4 px.
        canvas.drawRect(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2, framePaint);

        // ascent is negative, so subtracting half of descent plus ascent centres the text
        // vertically.
        float baseline = h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label, w / 2f, baseline, textPaint);
    }
}
