/*
 * Draws a compact day timeline that maps a window of seconds within one day onto a rounded bar and
 * paints archive activity and a playback cursor over it. The window is held as begin_seconds and
 * end_seconds, and every draw converts times to pixels through timeline_rect, which onSizeChanged
 * must set before the first draw. Callers supply either an interval list or a Records source,
 * which drawArchiveRecords paints as bars shaded by activity level. setCursorAt moves the cursor,
 * and scrollEnsureVisible shifts the window through moveTimeline and setTimelineRange so the
 * cursor stays in view.
 */
package dssl.client.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;

import java.util.ArrayList;

public class TimelineMini extends View {

    @ColorInt
    private int timelineColor;
    @ColorInt
    private int unknownTimelineColor;

    /**
     * Upper bound for every time value here: times are seconds from the start of the day, clamped
     * to 0..86400.
     */
    private final long seconds_in_day = 24*60*60;

    private long begin_seconds;
    private long end_seconds;
    /**
     * Shortest window setTimelineRange allows, used to keep end_seconds at or above 60 and
     * begin_seconds at or below 86340.
     */
    private long minimal_timeline_seconds = 60;
    private long duration;

    /**
     * Cursor time in seconds; the constructor sets it to -86400, which timeToPos places a full
     * width left of the bar, so drawCursor skips it until setCursorAt is called.
     */
    private long cursor_position;

    private Paint graduation_paint;
    private Paint gr_background_paint;
    private Paint sStrokePaint;
    private Paint cursor_simple_paint;
    private Paint cursor_glow_paint;
    private Paint graduation_text;
    private Paint break_timeline_begin_glow;
    private Paint break_timeline_end_glow;
    private Path cursor_path;
    private Path cursor_path_glow;
    private Path clipPath;

    private RectF timeline_rect;
    private RectF archive_records_rect;

    /**
     * Cache of fill paints indexed by activity level, built lazily by getActivityLevelColor after
     * loadStyles has read the colors.
     */
    private Paint[] activityLevelColors;

    public TimelineMini(Context context)
    {
        this(context, null);
    }

    public TimelineMini(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TimelineMini(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        begin_seconds = 0;
        end_seconds = 24*60*60;
        cursor_position = -end_seconds;
        duration = end_seconds - begin_seconds;

        graduation_paint = new Paint();
        gr_background_paint = new Paint();
        sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursor_simple_paint = null;
        cursor_glow_paint = null;
        graduation_text = new Paint();
        break_timeline_begin_glow = null;
        break_timeline_end_glow = null;
        cursor_path = new Path();
        cursor_path_glow = new Path();
        clipPath = new Path();
        timeline_rect = null;
        archive_records_rect = new RectF();

        intervals = null;
        records = null;

        loadStyles(attrs);
    }

    @SuppressLint("NewApi")
    private void loadStyles(AttributeSet attrs)
    {
        // Attributes are read by index 0..3 (stroke, background, timeline, unknown timeline
        // color), each with a hard-coded default when absent.
        TypedArray types = getContext().obtainStyledAttributes(attrs, R.styleable.TimelineMini);

        int backgroung_color = types.getColor(1, 0xff000000);
        timelineColor = types.getColor(2, 0xffff0000);
        unknownTimelineColor = types.getColor(3, 0xff0000ff);
        int timeline_stroke_color = types.getColor(0, 0xff444444);

        types.recycle();

        cursor_simple_paint = new Paint();
        cursor_simple_paint.setAntiAlias(true);
        cursor_simple_paint.setDither(true);
        cursor_simple_paint.setColor(Color.argb(0xf8, 0xff, 0xff, 0xff));
        cursor_simple_paint.setStrokeWidth(1);
        cursor_simple_paint.setStyle(Paint.Style.STROKE);
        cursor_simple_paint.setStrokeJoin(Paint.Join.ROUND);
        cursor_simple_paint.setStrokeCap(Paint.Cap.ROUND);

        cursor_glow_paint = new Paint();
        // The glow copies the thin cursor stroke settings, then widens and blurs it so it draws as
        // a soft halo around the line.
        cursor_glow_paint.set(cursor_simple_paint);
        cursor_glow_paint.setColor(Color.argb(0xa0, 0xff, 0xff, 0xff));
        cursor_glow_paint.setStrokeWidth(6);
        cursor_glow_paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));

        break_timeline_begin_glow = new Paint();
        break_timeline_begin_glow.set(cursor_simple_paint);
        break_timeline_begin_glow.setColor(Color.argb(0x00, 0xcc, 0xcc, 0xcc));
        break_timeline_begin_glow.setStrokeWidth(30);
        break_timeline_begin_glow.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));

        break_timeline_end_glow = new Paint();
        break_timeline_end_glow.set(cursor_simple_paint);
        break_timeline_end_glow.setColor(Color.argb(0x00, 0xcc, 0xcc, 0xcc));
        break_timeline_end_glow.setStrokeWidth(30);
        break_timeline_end_glow.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));


        graduation_paint.setColor(0xffcccccc);

        graduation_text.setColor(0xffcccccc);
        graduation_text.setTextSize(10);

        sStrokePaint.setStrokeWidth(1);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(timeline_stroke_color);

        // The blur mask filters on these paints are not rendered under hardware acceleration, so
        // the view switches to a software layer on API 11 and later.
        if(MainActivity.currentAPI >= 11)
        {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }



        gr_background_paint.setColor(backgroung_color);
    }

    /**
     * Clamps each end on its own: end to 60..86400 and begin to 0..86340, e.g. (-50, 30) becomes
     * begin 0, end 60 and a 60-second window.
     */
    public void setTimelineRange(long begin_position_seconds, long end_position_seconds)
    {
        end_seconds = Math.min(seconds_in_day, Math.max(minimal_timeline_seconds, end_position_seconds));
        begin_seconds = Math.max(0, Math.min(seconds_in_day - minimal_timeline_seconds, begin_position_seconds));
        duration = end_seconds - begin_seconds;
        invalidate();
    }

    /**
     * Linear map from an x pixel to seconds within the window, clamped to the day; with left 20,
     * width 460, begin 0 and duration 86400, x 250 gives 43200.
     */
    private long posToTime(float pos)
    {
        final float progress = (pos - timeline_rect.left) / timeline_rect.width();
        long time = begin_seconds + (long)((float)duration * progress);
        return Math.min(Math.max(time, 0), seconds_in_day);
    }

    /**
     * Inverse of posToTime without clamping, so times outside the window give x positions beyond
     * the bar edges, which callers test for.
     */
    private float timeToPos(long time_seconds)
    {
        final float time_progress = (float)(time_seconds - begin_seconds) / (float)duration;
        return timeline_rect.left + time_progress * timeline_rect.width();
    }

    private Records records;
    /**
     * The new source is assigned while holding the lock of the previous Records, so the swap waits
     * for a drawArchiveRecords pass that holds that lock.
     */
    public void setRecords(Records new_records)
    {
        if(records != null)
        {
            synchronized(records)
            {
                records = new_records;
            }
        }
        else
        {
            records = new_records;
        }
        invalidate();
    }

    public ArrayList<Interval> intervals;
    public void setIntervals(ArrayList<Interval> new_intervals)
    {
        // The swap is made while holding the lock of the previous list, when one exists.
        if(intervals != null)
        {
            synchronized(intervals)
            {
                intervals = new_intervals;
            }
        }
        else
        {
            intervals = new_intervals;
        }
        invalidate();
    }

    public void setCursorAt(long current_position)
    {
        long last_position = cursor_position;
        // Clamped to the day, and the view is redrawn only if the clamped value changed.
        cursor_position = Math.max(Math.min(current_position, seconds_in_day), 0);
        if (cursor_position != last_position)
            invalidate();
    }

    public long getCurrentPosition()
    {
        return cursor_position;
    }

    /**
     * Keeps the cursor between 20% and 80% of the window, recentring it at 20%: with begin 0 and
     * duration 1000, a cursor at 900 gives a shift of -700, moving the window to 700..1700 with
     * the cursor 200 past its start. A cursor before begin or inside the first 20% moves the
     * window back until begin is cursor minus 200.
     */
    public void scrollEnsureVisible()
    {
        long invisible_area_len = (long) ((float)duration*0.8f);
        long invisible_area_shift = (long) ((float)duration*0.2f);
        if(cursor_position > begin_seconds + invisible_area_len)
        {
            moveTimeline(begin_seconds + invisible_area_shift - cursor_position);
        }
        else if(cursor_position < begin_seconds)
        {
            moveTimeline(invisible_area_shift + (begin_seconds - cursor_position));
        }
        else if(cursor_position < begin_seconds + invisible_area_shift)
        {
            moveTimeline(Math.abs(cursor_position - (begin_seconds + invisible_area_shift)));
        }
    }

    /**
     * Window edges come from posToTime so they match the clamped day range; an interval counts if
     * it starts inside, ends inside or spans the whole window.
     */
    private boolean insideTimeline(Interval interval)
    {
        int mleft = (int)posToTime(timeline_rect.left);
        int mright = (int)posToTime(timeline_rect.right);
        return (interval.getStart() >= mleft && interval.getStart() < mright) ||
                (interval.getFinish() >= mleft && interval.getFinish() <= mright) ||
                (interval.getStart() < mleft && interval.getFinish() > mright);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        final float timeline_rate = 0.04f;
        final float timeline_top_px = h * 0.1f;
        final float timeline_bottom_px = h - h * 0.3f;

        // The bar is inset 4% horizontally and covers 10% to 70% of the height; for 500 by 100
        // pixels it spans x 20..480 and y 10..70.
        timeline_rect = new RectF(w * timeline_rate, timeline_top_px, w - w * timeline_rate, timeline_bottom_px);

        Rect text_size = new Rect();
        graduation_text.getTextBounds("00:00:00",0,8, text_size);
    }

    /**
     * Intervals take precedence: records are only drawn when no interval list is set. Interval
     * bars fill the bar's height, record bars are inset 20% top and bottom.
     */
    private void drawArchiveRecords(Canvas canvas)
    {
        // Everything drawn here is clipped to the rounded bar so bars reaching past the window are
        // cut at its corners, and restore drops the clip for the cursor drawn next.
        canvas.save();
        try
        {
            clipPath.reset();
            clipPath.addRoundRect(timeline_rect, 6f, 6f, Path.Direction.CW);
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        }
        catch(Exception e){}
        if(intervals != null)
        {
            for(int i = 0; i != intervals.size(); ++i)
            {
                Interval interval_given = intervals.get(i);
                if (!insideTimeline(interval_given))
                    continue;

                final float left = timeToPos(interval_given.getStart());
                final float right = timeToPos(interval_given.getFinish());
                archive_records_rect.set(
                        left,
                        timeline_rect.top,
                        right,
                        timeline_rect.bottom);
                canvas.drawRect(archive_records_rect, getActivityLevelColor(interval_given.getActivity()));
            }
        }
        else if(records != null)
        {
            synchronized(records)
            {
                // Seconds covered by one pixel, at least 1; a 86400-second window on a 864-pixel
                // bar scans in 100-second steps, so each query asks for a record near one pixel
                // column.
                int min_distance_between_records = (int) (duration / timeline_rect.width());
                min_distance_between_records = Math.max(1, min_distance_between_records);
                int mright = (int) posToTime(timeline_rect.right);
                int mleft = (int) posToTime(timeline_rect.left);
                for (int record_time = mleft; record_time < mright; )
                {
                    Interval interval_given = records.getRecordAtTime(record_time, min_distance_between_records, mright);
                    if (interval_given != null)
                    {
                        // A found record moves the scan to its finish, skipping the seconds it
                        // already covers; otherwise the scan advances one pixel's worth of
                        // seconds.
                        record_time = (int)interval_given.getFinish();
                        archive_records_rect.set(
                                timeToPos(interval_given.getStart()),
                                timeline_rect.top + timeline_rect.height() * 0.2f,
                                timeToPos(interval_given.getFinish()),
                                timeline_rect.bottom - timeline_rect.height() * 0.2f);
                        canvas.drawRect(archive_records_rect, getActivityLevelColor(interval_given.getActivity()));
                    }
                    else
                    {
                        record_time += min_distance_between_records;
                    }
                }
            }
        }
        canvas.restore();
    }

    private void drawCursor(Canvas canvas)
    {
        final float cursor_pos = timeToPos(cursor_position);
        // A cursor outside the window is not drawn at all rather than pinned to an edge.
        if (cursor_pos < timeline_rect.left || cursor_pos > timeline_rect.right)
            return;

        // The line runs from 10% of the height to 4 pixels past 90%, e.g. 10 to 94 for a 100-pixel
        // view, and the glow is drawn shorter, from 28 to 78.
        float line_top = getHeight() * 0.1f;
        float line_bottom = getHeight() - line_top * 1.0f + 4;

        cursor_path.reset();
        cursor_path.moveTo(cursor_pos, line_top);
        cursor_path.lineTo(cursor_pos, line_bottom);
        canvas.drawPath(cursor_path, cursor_simple_paint);

        cursor_path_glow.reset();
        cursor_path_glow.moveTo(cursor_pos, line_top + 18);
        cursor_path_glow.lineTo(cursor_pos, line_bottom - 16);
        canvas.drawPath(cursor_path_glow, cursor_glow_paint);
    }

    private void drawWidgetBackground(Canvas canvas)
    {
        canvas.drawRoundRect(timeline_rect, 6f, 6f, gr_background_paint);
        canvas.drawRoundRect(timeline_rect, 6f, 6f, sStrokePaint);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Order sets stacking: the background goes first, records are clipped over it, and the
        // cursor is drawn last so it stays on top.
        drawWidgetBackground(canvas);
        drawArchiveRecords(canvas);
        drawCursor(canvas);
        super.onDraw(canvas);
    }

    /**
     * Opacity rises with level and approaches 255: level 1 gives 255 - 0.819*135, about 144, and
     * level 15 about 248.
     */
    private int alphaByActivityLevel(int level)
    {
        return (int) (255.0 - Math.exp(-level/5f)*135.0);
    }

    private Paint makePaintForColorWithAlpha(int color, int alpha)
    {
        Paint color_paint = new Paint();
        color_paint.setColor(color);
        color_paint.setAlpha(alpha);
        color_paint.setStyle(Paint.Style.FILL);

        return color_paint;
    }

    private Paint getActivityLevelColor(int activity_level)
    {
        // Level 0 uses the unknown color at half opacity; levels 1..15 use the timeline color with
        // alpha from alphaByActivityLevel.
        if(activityLevelColors == null)
        {
            activityLevelColors = new Paint[16];
            activityLevelColors[0] = makePaintForColorWithAlpha(unknownTimelineColor, 0x80);

            for(int level = 1; level < 16; ++level)
            {
                activityLevelColors[level] = makePaintForColorWithAlpha(timelineColor,alphaByActivityLevel(level));
            }
        }

        return activityLevelColors[activity_level];
    }

    /**
     * A positive shift moves the window earlier in the day. If it would pass either end of the
     * day, the window is pinned to that end with its length kept, e.g. 100..1100 shifted by 300
     * becomes 0..1000.
     */
    private void moveTimeline(long shift_in_ms)
    {
        long new_begin = begin_seconds - shift_in_ms;
        long new_end = end_seconds - shift_in_ms;

        if(new_begin < 0)
        {
            new_begin = 0;
            new_end = end_seconds - begin_seconds;
        }
        else if(new_end > seconds_in_day)
        {
            new_begin = begin_seconds + seconds_in_day - end_seconds;
            new_end = seconds_in_day;
        }
        setTimelineRange(new_begin, new_end);
    }
}
