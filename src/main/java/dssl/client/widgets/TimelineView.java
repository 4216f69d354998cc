/*
 * Draws a 24-hour archive timeline with activity bars, tick marks, hour and minute labels and a
 * playback cursor, and lets the user scroll, fling, pinch-zoom and tap it to ask for a position.
 * The visible window is begin_seconds..end_seconds inside one day; scrolls, flings, zooms,
 * auto-zoom ticks and scrollEnsureVisible all go through moveTimeline or setTimelineDuration,
 * which end in setTimelineRange to clamp the window and request a redraw. Zooming also steps
 * current_sensitivity through the GradationSensitivity levels, and that level sets the tick and
 * label spacing in drawTimeline. Intervals and Records arrive from outside under their own locks
 * and are painted in dispatchDraw beneath the ticks and cursor. Timer-driven animations fade paint
 * alphas or move the window in steps posted to the UI thread, and timeline_rect stays null until
 * onSizeChanged has run.
 */
package dssl.client.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.network.Response;
import dssl.client.network.handlers.BaseResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.util.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class TimelineView extends FrameLayout {

    /**
     * One day is 86 400 seconds; the window bounds and every cursor position are clamped into
     * 0..this value.
     */
    private final long seconds_in_day = TimeUnit.DAYS.toSeconds(1);
    /**
     * Public, but callers should change the window through setTimelineRange so that duration is
     * recomputed with the bounds.
     */
    public long begin_seconds = 0;
    public long end_seconds = seconds_in_day;
    public long cursor_position = -end_seconds; // it's impossible value to cursor_position (start position is undefined)
    /**
     * Width of the visible window in seconds; setTimelineRange recomputes it as end_seconds -
     * begin_seconds, and it starts as the whole day.
     */
    public long duration = end_seconds - begin_seconds;

    /**
     * Gradations of a timeline
     *
     */
    private enum GradationSensitivity {
        /**
         * Levels are ordered from widest to narrowest, so ordinal + 1 is the next finer level and
         * ordinal - 1 the next coarser one. Columns are: window duration, short tick spacing, tall
         * tick spacing, label spacing and bold label spacing, all in seconds. Every label spacing
         * and the one-hour spacing is a multiple of that level's short tick spacing, which
         * drawTimeline's tick-to-tick jumps depend on.
         */
        H22((int) TimeUnit.HOURS.toSeconds(22), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1)),

        H16((int) TimeUnit.HOURS.toSeconds(16), (int) TimeUnit.MINUTES.toSeconds(30), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1)),

        H12((int) TimeUnit.HOURS.toSeconds(12), (int) TimeUnit.MINUTES.toSeconds(15), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(30), (int) TimeUnit.HOURS.toSeconds(1)),

        H8((int) TimeUnit.HOURS.toSeconds(8), (int) TimeUnit.MINUTES.toSeconds(15), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(30), (int) TimeUnit.HOURS.toSeconds(1)),

        H4((int) TimeUnit.HOURS.toSeconds(4), (int) TimeUnit.MINUTES.toSeconds(5), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(30), (int) TimeUnit.HOURS.toSeconds(1)),

        H1((int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(5), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(15), (int) TimeUnit.HOURS.toSeconds(1)),

        M30((int) TimeUnit.MINUTES.toSeconds(30), (int) TimeUnit.MINUTES.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(5), (int) TimeUnit.HOURS.toSeconds(1)),

        M15((int) TimeUnit.MINUTES.toSeconds(15), (int) TimeUnit.SECONDS.toSeconds(30), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1)),

        M9((int) TimeUnit.MINUTES.toSeconds(9), (int) TimeUnit.SECONDS.toSeconds(5), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1)),

        M3((int) TimeUnit.MINUTES.toSeconds(3), (int) TimeUnit.SECONDS.toSeconds(5), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1)),

        M1((int) TimeUnit.MINUTES.toSeconds(1), (int) TimeUnit.SECONDS.toSeconds(5), (int) TimeUnit.HOURS.toSeconds(1), (int) TimeUnit.MINUTES.toSeconds(1), (int) TimeUnit.HOURS.toSeconds(1));

        /**
         * Window duration the level stands for. Zoom code compares the current duration with it to
         * change level, and scaleTimeline multiplies it by mScaleFactor to get the requested
         * duration.
         */
        public int value;
        /**
         * drawTimeline uses line_segment for the short ticks and line_graduation (one hour at
         * every level) for the tall ticks. It uses text_graduation as the starting label spacing,
         * before doubling, and text_bold_graduation for the bold hour labels.
         */
        public int line_segment, line_graduation, text_graduation, text_bold_graduation;

        GradationSensitivity(int value, int line_segment, int line_graduation, int text_graduation, int text_bold_graduation) {
            this.value = value;
            this.line_segment = line_segment;
            this.line_graduation = line_graduation;
            this.text_graduation = text_graduation;
            this.text_bold_graduation = text_bold_graduation;
        }
    }

    private Paint backgroundPaint;
    private Paint dividerPaint;

    /**
     * The 8 % side margins hold the hint labels drawn by drawTimeline. The 20 % top margin, plus
     * the bold label height, leaves room above timeline_rect for ticks and labels.
     */
    private static final float timeline_margin_horizontal = 0.08f;
    private static final float timeline_margin_top = 0.2f;

    /**
     * 240 seconds. setTimelineRange also uses it to keep end at least this far above 0 and begin
     * at least this far below the end of the day.
     */
    private long minimal_timeline_seconds = TimeUnit.MINUTES.toSeconds(4); // minimal visible timeline
    /**
     * Extra pixels added to the baseline of minute labels so that they sit lower than the bold
     * hour labels.
     */
    private static final int MINUTES_OFFSET = 10;

    @ColorInt
    private int controlColor;
    @ColorInt
    private int timelineColor;
    @ColorInt
    private int unknownTimelineColor;

    /**
     * Decoded once in loadCursor and drawn at the top of the view over the cursor. It is drawn
     * with cursor_simple_paint, so it blinks with the waiting flash.
     */
    private Bitmap timelinePositionIndicator;

    private OnChangePositionListener listener = null;
    /**
     * Set by the scroll, fling and pinch callbacks and cleared by dispatchTouchEvent on down, up,
     * cancel and outside events. While either flag is set, scrollEnsureVisible does nothing, so
     * automatic scrolling does not fight the finger.
     */
    private boolean timeline_move = false;
    private boolean timeline_zoom = false;
    /**
     * Starts at the widest level to match the initial whole-day window.
     */
    private GradationSensitivity current_sensitivity = GradationSensitivity.H22; // initial sensitivity
    /**
     * Ratio of the requested window duration to current_sensitivity.value, and it is rebuilt every
     * time the level changes. Initially 86400 / 79200 ≈ 1.09.
     */
    private float mScaleFactor = (float) seconds_in_day / (float) current_sensitivity.value;

    /**
     * The waiting flash exists only from setCursorAt(..., true) until the next setCursorAt(...,
     * false). The glow fade sets its own field back to null through its listener when it
     * completes.
     */
    PaintAlphaAnimation cursor_wait_animation = null;
    PaintAlphaAnimation cursor_glow_animation = null;

    /**
     * Glow bitmaps are built in onSizeChanged; if building fails they stay null and the draw code
     * strokes a path with the same paint instead.
     */
    Bitmap cursor_glow = null;

    /**
     * Edge glows that fade out when a scroll or zoom runs into the start or end of the day;
     * isRunning decides whether drawArchiveRecords paints them.
     */
    PaintAlphaAnimation break_move_end_timeline_animation = null;
    Bitmap break_move_end_timeline = null;

    PaintAlphaAnimation break_move_begin_timeline_animation = null;
    Bitmap break_move_begin_timeline = null;

    /**
     * Only one window-moving animation is kept; flingTimeline stops the previous one before
     * starting another.
     */
    MoveTimelineAnimation fading_move_timeline_animation = null;

    /**
     * One instance for the life of the view, shared by ScaleListener and onScaleEnd, so an
     * auto-zoom request can be restarted or cancelled from either.
     */
    private AutoScaleTimeline auto_scale_timeline = new AutoScaleTimeline();
    private GestureDetector gesture_detector = null;
    private ScaleGestureDetector scale_detector = null;

    /**
     * Index 0 is the unknown-activity colour and indexes 1..15 share the timeline colour.
     * getActivityLevelColor resets the alpha of 1..15 before each use, so the array covers
     * activity levels 0 to 15.
     */
    private Paint[] activityLevelColors = new Paint[16];

    /**
     * Pixel sizes of the text "00" in the two label fonts. They centre two-digit labels on their
     * tick, and the bold width also limits how many labels fit.
     */
    private float graduation_text_width = 0, graduation_bold_text_width = 0, graduation_bold_text_height = 0;
    private Paint graduation_paint = new Paint(), sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursor_simple_paint = null, cursor_glow_paint = null;
    private Paint graduation_text = new Paint(), graduation_bold_text = new Paint(), graduation_hint_text = new Paint();
    private Paint break_timeline_begin_glow = null, break_timeline_end_glow = null;
    private Path move_break_begin_path = new Path(), move_break_end_path = new Path(), cursor_path_glow = new Path(), clipPath = new Path();

    /**
     * Largest number of labels drawTimeline lets across the window; onSizeChanged recomputes it as
     * the timeline width divided by twice the bold label width.
     */
    private int max_text_graduation = 2;

    private RectF timeline_rect = null;
    private RectF archive_records_rect = new RectF();

    /**
     * The intervals list and records are replaced from setters that may run off the UI thread
     * (they choose between invalidate and postInvalidate), so reads and writes lock these objects.
     */
    private final Object intervalFence = new Object();
    private ArrayList<Interval> intervals = new ArrayList<>();
    private final Object recordsFence = new Object();
    private Records records = null;

    /**
     * Returns a copy taken under the lock, so callers can iterate while setIntervals or drawing
     * touch the live list.
     */
    public ArrayList<Interval> getIntervals() {
        synchronized (intervalFence) {
            return new ArrayList<>(intervals);
        }
    }

    /**
     * Requires records to be set; clear() sets it back to null.
     */
    public Records getRecords() {
        synchronized (recordsFence) {
            return records.clone();
        }
    }

    /**
     * Message drawn in the middle of the timeline while there are neither records nor intervals.
     * Its bounds are measured once in loadStyles to centre it.
     */
    private String loading_timeline_text = null;
    private Rect loading_timeline_bound = new Rect();

    private static final int PREV_GRADUATION_SENSITIVITY = -1;
    private static final int NEXT_GRADUATION_SENSITIVITY = 1;

    /**
     * Turns one-finger gestures into window moves and cursor requests: a drag moves the window at
     * once, a fling starts a decelerating MoveTimelineAnimation, and a tap inside timeline_rect
     * asks the listener for that time.
     */
    private class ScrollTimelineDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Used only to compute where a fling would stop through getFinalX; onDown force-finishes
         * it at the start of each gesture.
         */
        private Scroller scroller = new Scroller(MainActivity.context, new DecelerateInterpolator());

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed for GestureDetector to go on reporting scroll,
            // fling and tap events for this gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            timeline_move = true;

            // Simulates a fling that starts at begin_seconds and is bounded to 0..seconds_in_day.
            // The finger velocity, in pixels per second, is negated so that a leftward fling heads
            // to later times.
            scroller.fling((int) begin_seconds, 0, (int) -velocityX, 0, 0, (int) seconds_in_day, 0, 0);

            // moveTimeline subtracts its argument from begin_seconds, so passing begin - finalX
            // animates the window start toward finalX.
            flingTimeline(begin_seconds - scroller.getFinalX());

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            timeline_move = true;

            // distanceX is the previous x minus the new x, so a drag to the left is positive and
            // moves the window later. Example: width 840 px, duration 3600 s, 84 px to the left
            // gives -360, and begin_seconds grows by 360 s.
            moveTimeline(-(long) (duration * (distanceX / timeline_rect.width())), true);

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Ignored while a fling is unfinished or no listener is set. Points exactly on or
            // outside the rect edges are ignored as well.
            if (!scroller.isFinished() || listener == null)
                return true;

            float pos = event.getX();

            if (pos > timeline_rect.left && pos < timeline_rect.right)
                listener.onChangePositionRequest(posToTime(pos));

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Handled like a confirmed single tap, so a double tap also requests the tapped time.
            if (!scroller.isFinished() || listener == null)
                return true;

            float pos = event.getX();

            if (pos > timeline_rect.left && pos < timeline_rect.right)
                listener.onChangePositionRequest(posToTime(pos));

            return true;
        }

    }

    /**
     * Applies pinch steps only while the pinch keeps going the same way, and hands each step to
     * AutoScaleTimeline so that zooming can continue during pauses.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Span change of the previous event. Its sign, compared with the current change, tells
         * whether the fingers are still moving apart or still moving together.
         */
        float span_delta = 0;

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Lifting the pinch cancels any auto-zoom request, so the continued zoom can only run
            // while the pinch is still in progress.
            auto_scale_timeline.suspend();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            span_delta = detector.getCurrentSpan() - detector.getPreviousSpan();

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            timeline_zoom = true;

            float current_delta = detector.getCurrentSpan() - detector.getPreviousSpan();

            // When the direction reverses, the event is dropped and auto-zoom stops. This keeps
            // one jittery event from briefly zooming the wrong way.
            if ((span_delta > 0 && current_delta > 0) || (span_delta < 0 && current_delta < 0)) {

                // A factor above 1 (fingers apart) shrinks the window, which zooms in. The zoom
                // centres on the averaged finger x kept by dispatchTouchEvent, not on the detector
                // focus.
                scaleTimeline(detector.getScaleFactor(), current_touch_pos);

                // The third argument is the relative span change. Example: a span going from 400
                // to 420 px gives 20 / 420 ≈ 0.048. The 0.1 floor keeps the divisor above zero.
                auto_scale_timeline.resume(detector.getScaleFactor(), current_touch_pos, (detector.getCurrentSpan() - detector.getPreviousSpan()) / Math.max(0.1f, detector.getCurrentSpan()));

            } else {
                auto_scale_timeline.suspend();
            }

            span_delta = current_delta;

            return true;
        }

    }

    /**
     * Carries on a pinch zoom while the fingers pause. Each onScale calls resume, which restarts a
     * request from MainActivity.connection with a 120 ms start delay, and each process callback
     * applies one more scaleTimeline step with a decaying change. The request field is used from
     * both the gesture callbacks and process, so it is only read or replaced while holding
     * request_guard.
     */
    private class AutoScaleTimeline extends BaseResponseHandler {

        /**
         * count_delta and scale_delta_sum hold a running average of same-sign relative span
         * changes, which resume stores in scale_delta.
         */
        private long count_delta = 0;

        private float prev_delta = 0;
        private float scale_delta = 0;
        private float scale_delta_sum = 0;
        /**
         * Factor passed to scaleTimeline on each tick. It is seeded from the last pinch factor and
         * nudged by scale_delta on every tick.
         */
        private float scale_factor = 0.01f;
        private float scale_focus = 0;
        /**
         * Weight of scale_delta in each tick; resume resets it to 1.
         */
        private float scale_decrement = 1.0f;

        private Request request = null;
        private ReentrantLock request_guard = new ReentrantLock();

        @Override
        public void running(Request request) {
            // NORM_PRIORITY + 5 equals Thread.MAX_PRIORITY (10); it applies to whichever thread
            // calls running.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 5);
        }

        @Override
        public void process(Response response) {

            // Applies the current factor first, then adjusts it for the next tick.
            scaleTimeline(scale_factor, scale_focus);

            scale_factor += scale_delta * scale_decrement;
            // Only the first tick after resume uses weight 1. After it the weight is capped at 0.5
            // and falls by 0.003 per tick (0.5, 0.497, 0.494, ...), reaching zero after about 167
            // more ticks.
            scale_decrement -= 0.003f;
            scale_decrement = Math.min(0.5f, scale_decrement);

            request_guard.lock();

            if (request != null)
                request.setStartDelay(0);

            request_guard.unlock();
        }

        /**
         * Called for every same-direction pinch event, so the pending request is restarted each
         * time and only fires after the fingers stop producing events for its delay.
         */
        public void resume(float scale_factor, float scale_focus, float scale_delta) {

            scale_decrement = 1.0f;

            // Same sign as the previous delta extends the average: deltas 0.02 then 0.04 give
            // count 2, sum 0.06 and scale_delta 0.03. A sign change starts a new average from the
            // current delta.
            if ((prev_delta > 0 && scale_delta > 0) || (prev_delta < 0 && scale_delta < 0)) {
                count_delta++;
                scale_delta_sum += scale_delta;
                this.scale_delta = scale_delta_sum / count_delta;
            } else {
                count_delta = 1;
                scale_delta_sum = scale_delta;
                this.scale_delta = scale_delta;
            }

            prev_delta = scale_delta;

            this.scale_factor = scale_factor;
            this.scale_focus = scale_focus;

            request_guard.lock();

            // The first call creates, configures and runs the request. Later calls reuse it,
            // setting the delay back to 120 and restarting it.
            if (request == null) {
                request = MainActivity.connection.makeBackgroundRequest(AutoScaleTimeline.class.getSimpleName());
                request.addHandler(this);
                request.setStartDelay(120);
                request.setPeriodTimeout(20);
                request.execute();
            } else {
                request.delay_timeout = 120;
                request.restart();
            }

            request_guard.unlock();
        }

        /**
         * Cancels and drops the request so that the next resume creates a new one.
         */
        public void suspend() {

            request_guard.lock();

            if (request != null) {
                request.cancel();
                request = null;
            }

            request_guard.unlock();
        }

    }

    /**
     * Mean x of all pointers during the latest ACTION_MOVE; zoom steps keep the time under this
     * point fixed.
     */
    float current_touch_pos = 0;

    /**
     * Turns a pinch factor into a window duration. Example: at level H22 (79 200 s) with
     * mScaleFactor 1.09, a factor of 1.1 gives mScaleFactor ≈ 0.992 and a requested duration of
     * about 78 545 s.
     */
    private void scaleTimeline(float scaleFactor, float touch_pos) {

        // The 0.1 floor avoids dividing by zero and limits one call to a tenfold zoom-out.
        mScaleFactor *= 1f / (Math.max(0.1f, scaleFactor));

        long timeline_duration = (int) (current_sensitivity.value * mScaleFactor);

        setTimelineDuration(timeline_duration, touch_pos);

    }

    /**
     * Resizes the window to duration_ while keeping the time under touch_pos in place, then moves
     * at most one level coarser or finer. Requests outside minimal_timeline_seconds..one day are
     * clamped, and the window edges flash.
     */
    private void setTimelineDuration(long duration_, float touch_pos) {

        long require_duration = duration_;
        long current_duration = duration;

        if (require_duration > seconds_in_day || require_duration < minimal_timeline_seconds) {

            // Re-anchors the factor to the window actually shown, so the next pinch step starts
            // from the clamped duration and not from the rejected one.
            mScaleFactor = (float) current_duration / (float) current_sensitivity.value;

            break_move_begin_timeline_animation.start();
            break_move_end_timeline_animation.start();

        }

        require_duration = Math.max(minimal_timeline_seconds, Math.min(require_duration, seconds_in_day));

        long duration_delta = Math.abs(require_duration - current_duration);

        // touch_pos_reverse is the share of the rect to the right of the touch, clamped to 0..1.
        // The size change is split so that the touched point keeps its place: with a 1000 s change
        // and a touch at 25 % of the width, begin moves 250 s and end moves 750 s.
        float touch_pos_reverse = 1.0f - Math.max(0, Math.min(timeline_rect.right - timeline_rect.left, touch_pos - timeline_rect.left)) / timeline_rect.width();
        long duration_delta_offset = (long) (duration_delta * touch_pos_reverse);

        if (require_duration > current_duration) {

            // Growing: begin moves earlier and end later, each by its share of the change.
            // setTimelineRange clamps each bound on its own.
            setTimelineRange(begin_seconds - (duration_delta - duration_delta_offset), end_seconds + duration_delta_offset);

            // Moves at most one level coarser per call and returns at once. When the current level
            // is already H22, ordinal - 1 is -1 and the level stays.
            for (GradationSensitivity sensitivity : GradationSensitivity.values()) {

                if (current_sensitivity.equals(sensitivity) && require_duration > sensitivity.value) {

                    int next_sensitivity = sensitivity.ordinal() - 1;

                    if (next_sensitivity >= 0 && next_sensitivity < GradationSensitivity.values().length) {

                        current_sensitivity = GradationSensitivity.values()[next_sensitivity];

                        mScaleFactor = (float) require_duration / (float) current_sensitivity.value;
                    }

                    return;
                }
            }
        } else if (require_duration < current_duration) {

            // Shrinking: begin moves later and end earlier by the same split.
            setTimelineRange(begin_seconds + (duration_delta - duration_delta_offset), end_seconds - duration_delta_offset);

            // Moves at most one level finer per call. M1 has no finer level, so it stays at M1.
            for (GradationSensitivity sensitivity : GradationSensitivity.values()) {

                if (current_sensitivity.equals(sensitivity) && require_duration < sensitivity.value) {

                    int next_sensitivity = sensitivity.ordinal() + 1;

                    if (next_sensitivity >= 0 && next_sensitivity < GradationSensitivity.values().length) {

                        current_sensitivity = GradationSensitivity.values()[next_sensitivity];

                        mScaleFactor = (float) require_duration / (float) current_sensitivity.value;
                    }

                    return;
                }

            }
        }
    }

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * In the layout editor only the styles load; the cursor bitmap, gesture detectors and activity
     * paints are left unset, and drawing returns early there.
     */
    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadStyles(attrs);

        if (isInEditMode()) {
            return;
        }

        loadCursor();

        scale_detector = new ScaleGestureDetector(context, new ScaleListener());
        gesture_detector = new GestureDetector(context, new ScrollTimelineDetector());

        // All activity paints start at alpha 128; getActivityLevelColor changes the alpha of
        // indexes 1..15 every time it is called.
        activityLevelColors[0] = makePaintForColorWithAlpha(unknownTimelineColor, 128);
        for(int i = 1; i < activityLevelColors.length; i++) {
            activityLevelColors[i] = makePaintForColorWithAlpha(timelineColor, 128);
        }

    }

    /**
     * Empties the data so that drawArchiveRecords shows the loading text again. It clears the
     * intervals list in place, so a list handed to setIntervals is emptied too.
     */
    public void clear() {

        synchronized (intervalFence) {
            intervals.clear();
        }

        synchronized (recordsFence) {
            records = null;
        }

        // invalidate may only run on the UI thread; from other threads postInvalidate queues the
        // redraw.
        if (MainActivity.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    private interface MoveTimelineAnimationListener {
        void onAnimationComplete(MoveTimelineAnimation animation);
    }

    /**
     * Moves the window by a total number of seconds over a set time. A java.util.Timer fires every
     * duration / 20 ms, and each tick posts a moveTimeline step to the UI thread without edge
     * glows.
     */
    private class MoveTimelineAnimation {

        /**
         * Factor 1.1 makes the steps start large and shrink toward the end, like a fling slowing
         * down.
         */
        private DecelerateInterpolator interpolator = new DecelerateInterpolator(1.1f);

        private MoveTimelineAnimationListener listener = null;

        private Timer animation_timer = null;
        private long moved_seconds = 0;
        private long orig_move_to_seconds = 0;
        private float progress = 0;

        private long move_to_seconds = 0;

        private int duration = 0;
        private int interpolation_interval = 0;

        MoveTimelineAnimation(long seconds, int milliseconds) {

            orig_move_to_seconds = seconds;
            duration = milliseconds;
            // Twenty ticks per animation, so 800 ms gives a 40 ms period. milliseconds must be at
            // least 20, because Timer.schedule rejects a period of zero.
            interpolation_interval = duration / 20;
        }

        /**
         * Restarting cancels the previous timer first, so only one timer ever drives this
         * instance.
         */
        public synchronized void start() {

            stop();

            animation_timer = new Timer(getClass().getName());

            animation_timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Each tick adds 1/20 of the run, so progress goes 0.05, 0.10, ... and reaches
                    // 1 after 20 ticks.
                    progress += (float) interpolation_interval / (float) duration;

                    float interpolation = interpolator.getInterpolation(Math.min(1.0f, progress));

                    // Each step is the eased target total minus what has already been moved, so
                    // truncation to whole seconds does not build up. The step at interpolation 1
                    // brings the total to exactly orig_move_to_seconds.
                    move_to_seconds = (long) (orig_move_to_seconds * interpolation - moved_seconds);
                    moved_seconds += move_to_seconds;
                    final long step_seconds = move_to_seconds;

                    // The last tick stops the timer and tells the listener on the UI thread. Its
                    // step is still posted below, so the full distance is applied.
                    if (progress >= 1.0f) {

                        stop();

                        Activity activity = (Activity) MainActivity.context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAnimationComplete(MoveTimelineAnimation.this);
                                }
                            }
                        });

                    }

                    // moveTimeline is posted to the UI thread because the Timer runs its tasks on
                    // its own thread.
                    Activity activity = (Activity) MainActivity.context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveTimeline(step_seconds, false);
                        }
                    });
                }
            }, 0, interpolation_interval);
        }

        /**
         * Resetting progress lets a later start() run the full curve again.
         */
        private synchronized void stop() {

            progress = 0;

            if (animation_timer != null) {
                animation_timer.cancel();
                animation_timer.purge();
                animation_timer = null;
            }

        }

        private void setListener(MoveTimelineAnimationListener listener) {
            this.listener = listener;
        }

    }

    private interface PaintAlphaAnimationListener {
        void onAnimationComplete(PaintAlphaAnimation animation);
    }

    /**
     * Animates the alpha of a shared Paint on a 50 ms java.util.Timer: start() runs once from the
     * start value to the finish value, and flash() bounces between them until stop(). Whatever
     * draws with that paint changes with it, so stop() always leaves the paint at the finish
     * alpha.
     */
    private class PaintAlphaAnimation {

        private Paint animation_paint = null;
        private float progress = 0;
        private float direction = 1;

        private Timer animation_timer = null;

        private PaintAlphaAnimationListener listener = null;

        private int start_alpha_value;
        private int finish_alpha_value;
        private int duration;
        private int interpolation_chunk;

        /**
         * from and to are alpha values from 0 to 255; milliseconds is the length of one pass.
         */
        PaintAlphaAnimation(Paint paint, int from, int to, int milliseconds) {
            animation_paint = paint;
            start_alpha_value = from;
            finish_alpha_value = to;

            duration = milliseconds;
            interpolation_chunk = 50;
        }

        /**
         * Loops without end. Example: 60 to 248 over 300 ms moves progress by 1/6 per tick, about
         * 31 alpha, and turns back at each end.
         */
        public synchronized void flash() {

            stop();

            animation_timer = new Timer(getClass().getName());

            animation_timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    progress += ((float) interpolation_chunk / (float) duration) * direction;

                    // progress is clamped after the direction check, so the end values 0 and 1 are
                    // each held for one tick before it turns.
                    if (progress >= 1f)
                        direction = -1;

                    if (progress <= 0f)
                        direction = 1;

                    progress = Math.max(0, Math.min(progress, 1f));

                    // Alpha is a linear mix of the two values, truncated toward the start value.
                    int alpha = start_alpha_value + (int) ((finish_alpha_value - start_alpha_value) * progress);

                    animation_paint.setAlpha(alpha);

                    // postInvalidate because the Timer thread cannot call invalidate.
                    postInvalidate();
                }
            }, 0, interpolation_chunk);
        }

        /**
         * One pass. Example: alpha 100 to 0 over 500 ms takes 10 ticks, dropping 10 each time.
         */
        public synchronized void start() {

            stop();

            animation_timer = new Timer(getClass().getName());

            animation_timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    progress += (float) interpolation_chunk / (float) duration;
                    progress = Math.min(progress, 1f);

                    int alpha = start_alpha_value + (int) ((finish_alpha_value - start_alpha_value) * progress);
                    animation_paint.setAlpha(alpha);

                    // Redraw and the finish check run on the UI thread, so stop() and the listener
                    // run there too.
                    Activity activity = (Activity) MainActivity.context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();

                            if (progress >= 1f) {
                                stop();

                                if (listener != null) {
                                    listener.onAnimationComplete(PaintAlphaAnimation.this);
                                }
                            }
                        }
                    });
                }
            }, 0, interpolation_chunk);
        }

        /**
         * Besides cancelling the timer, stop() sets the paint to the finish alpha; for the glow
         * fades that is 0, which hides them.
         */
        public synchronized void stop() {
            progress = 0;

            if (animation_timer != null) {
                animation_timer.cancel();
                animation_timer.purge();
                animation_timer = null;
            }

            animation_paint.setAlpha(finish_alpha_value);
        }

        /**
         * drawArchiveRecords uses this to decide whether the edge glow is shown at all.
         */
        public synchronized boolean isRunning() {
            return animation_timer != null;
        }

        public void setListener(PaintAlphaAnimationListener animationListener) {
            listener = animationListener;
        }

    }

    private Paint makePaintForColorWithAlpha(int color, int alpha) {
        Paint paint = new Paint();
        paint.setColor(color);
        // Alpha is set after the colour because setColor also replaces the alpha with the colour's
        // own.
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private Paint makePaintFromColor(@ColorInt int color) {
        return makePaintForColorWithAlpha(color, 255);
    }

    /**
     * Reads the colours from the TimelineView attributes, with defaults, and builds every paint,
     * the label measurements and the two edge-glow animations. The constructor calls it before
     * anything that draws.
     */
    private void loadStyles(AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        // load styles from R.styleable.TimelineView.*
        Context context = getContext();
        // The TypedArray must be recycled after use, which is done once the colours are read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimelineView);

        int backgroundColor = array.getColor(R.styleable.TimelineView_backgroundColor, Color.BLACK);
        timelineColor = array.getColor(R.styleable.TimelineView_timelineColor, Color.RED);
        unknownTimelineColor = array.getColor(R.styleable.TimelineView_unknownTimelineColor, Color.BLUE);
        int dividerColor = array.getColor(R.styleable.TimelineView_dividerColor, Color.DKGRAY);
        controlColor = array.getColor(R.styleable.TimelineView_controlColor, Color.LTGRAY);
        int hintColor = array.getColor(R.styleable.TimelineView_hintColor, Color.LTGRAY);

        array.recycle();

        backgroundPaint = makePaintFromColor(backgroundColor);

        dividerPaint = makePaintFromColor(dividerColor);
        dividerPaint.setStrokeWidth(1.0f);

        // make glow timeline animation

        cursor_simple_paint = new Paint();
        cursor_simple_paint.setAntiAlias(true);
        cursor_simple_paint.setDither(true);
        cursor_simple_paint.setColor(Color.argb(248, 255, 255, 255));
        cursor_simple_paint.setStrokeWidth(1f);
        cursor_simple_paint.setStyle(Paint.Style.STROKE);
        cursor_simple_paint.setStrokeJoin(Paint.Join.ROUND);
        cursor_simple_paint.setStrokeCap(Paint.Cap.ROUND);

        // The glow paints copy the cursor stroke settings, then start fully transparent, so they
        // are invisible until an animation raises their alpha.
        cursor_glow_paint = new Paint();
        cursor_glow_paint.set(cursor_simple_paint);
        cursor_glow_paint.setColor(Color.argb(0, 255, 255, 255));
        cursor_glow_paint.setStrokeWidth(Utils.pixelSizeFromDp(22));

        break_timeline_begin_glow = new Paint();
        break_timeline_begin_glow.set(cursor_simple_paint);
        break_timeline_begin_glow.setColor(Color.argb(0, 204, 204, 204));
        break_timeline_begin_glow.setStrokeWidth(Utils.pixelSizeFromDp(30));

        break_timeline_end_glow = new Paint();
        break_timeline_end_glow.set(cursor_simple_paint);
        break_timeline_end_glow.setColor(Color.argb(0, 204, 204, 204));
        break_timeline_end_glow.setStrokeWidth(Utils.pixelSizeFromDp(30));

        // end make glow animation

        graduation_paint.setColor(controlColor);

        graduation_text.setColor(controlColor);
        graduation_text.setAntiAlias(true);
        graduation_text.setTextSize(Utils.pixelSizeFromDp(10));

        graduation_bold_text.setColor(controlColor);
        graduation_bold_text.setAntiAlias(true);
        graduation_bold_text.setTextSize(Utils.pixelSizeFromDp(12));
        graduation_bold_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        graduation_hint_text.setColor(hintColor);
        graduation_hint_text.setAntiAlias(true);
        graduation_hint_text.setTextSize(Utils.pixelSizeFromDp(12));
        graduation_hint_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Measures "00" as the widest two-digit label, so that labels can be centred on their
        // ticks.
        Rect bound = new Rect();
        graduation_text.getTextBounds("00", 0, 2, bound);
        graduation_text_width = bound.width();

        graduation_bold_text.getTextBounds("00", 0, 2, bound);
        graduation_bold_text_width = bound.width();
        graduation_bold_text_height = bound.height();

        sStrokePaint.setStrokeWidth(1f);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(Color.WHITE);

        // timeline break animation

        break_move_begin_timeline_animation = new PaintAlphaAnimation(break_timeline_begin_glow, 100, 0, 500);
        // Both edge glows fade from alpha 100 to 0 over 500 ms each time they start.
        break_move_end_timeline_animation = new PaintAlphaAnimation(break_timeline_end_glow, 100, 0, 500);

        String loading_timeline_text_format = context.getResources().getString(R.string.loading_timeline);

        loading_timeline_text = loading_timeline_text_format;

        // Bounds of the loading message in the small label font, which drawArchiveRecords uses to
        // centre it.
        graduation_text.getTextBounds(loading_timeline_text, 0, loading_timeline_text.length(), loading_timeline_bound);

    }

    /**
     * The indicator bitmap is decoded from the shared MainActivity context and not from this
     * view's context.
     */
    private void loadCursor() {

        if (isInEditMode()) {
            return;
        }

        timelinePositionIndicator = BitmapFactory.decodeResource(MainActivity.context.getResources(), R.drawable.archive_timeline_position_indicator);

    }

    /**
     * Clamps each bound on its own and does not shift the pair, so a request past an edge shortens
     * the window. For example, (-300, 3300) becomes (0, 3300) with duration 3300. moveTimeline
     * shifts the pair itself to keep the width.
     */
    public void setTimelineRange(long begin_seconds, long end_seconds) {

        this.end_seconds = Math.min(seconds_in_day, Math.max(minimal_timeline_seconds, end_seconds));
        this.begin_seconds = Math.max(0, Math.min(seconds_in_day - minimal_timeline_seconds, begin_seconds));
        this.duration = this.end_seconds - this.begin_seconds;

        // May be called from animation or auto-zoom threads, so the redraw goes through
        // postInvalidate off the UI thread.
        if (MainActivity.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    /**
     * Returns the neighbouring level in direction when the current duration has crossed the
     * current level's value. A positive direction needs duration <= value and gives the finer
     * level; otherwise duration >= value gives the coarser one. Returns null when nothing matches
     * or there is no neighbour.
     */
    private GradationSensitivity getNearestGraduationSensitivity(int direction, int timeline_duration) {

        for (GradationSensitivity sensitivity : GradationSensitivity.values()) {

            boolean find_graduation;

            if(direction > 0) {
                find_graduation = timeline_duration <= sensitivity.value;
            } else {
                find_graduation = timeline_duration >= sensitivity.value;
            }

            if (current_sensitivity.equals(sensitivity) && find_graduation) {
                int next_sensitivity = sensitivity.ordinal() + direction;

                if (next_sensitivity >= 0 && next_sensitivity < GradationSensitivity.values().length) {
                    return GradationSensitivity.values()[next_sensitivity];
                }
            }

        }

        return null;
    }

    /**
     * Draws a glow in a bitmap 30 dp wide and as tall as timeline_rect. With horizontal false it
     * is a side fade for the edge glows; with true it is a radial glow for the cursor. Returns
     * null if creation fails, for example when the height is zero.
     */
    private Bitmap generateGlowBitmap(float right_fraction, boolean horizontal) {

        Bitmap glow_bitmap = null;

        try {

            int width = Utils.pixelSizeFromDp(30);
            int height = (int) timeline_rect.height();

            glow_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(glow_bitmap);
            Paint glow_paint = new Paint();
            glow_paint.setDither(true);

            // Fraction 0 runs the gradient from the right edge (transparent) to the left edge
            // (solid), which suits the left end; fraction 1 reverses it for the right end.
            float right = right_fraction * width;

            if(!horizontal) {
                glow_paint.setShader(new LinearGradient(width - right, height / 2, right, height / 2, Color.TRANSPARENT, controlColor, Shader.TileMode.CLAMP));
                canvas.drawPaint(glow_paint);
            } else {
                // The radial gradient centred in the bitmap is clipped to an oval over the middle
                // half of its width.
                glow_paint.setShader(new RadialGradient(width / 2, height / 2, height, controlColor, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                canvas.drawOval(new RectF(width / 4, 0, width - (width / 4), height), glow_paint);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return glow_bitmap;
    }

    /**
     * Maps an x in pixels to seconds of the day. Example: left 80, width 840, x 500 gives 0.5 of
     * the width; with begin 36 000 and duration 3600 that is 37 800. Points outside the rect
     * extrapolate past the window but are clamped to 0..one day.
     */
    private long posToTime(float pos) {
        float delta = (pos - timeline_rect.left) / timeline_rect.width(); // current cursor pos (from 0.0 to 1.0)

        long seconds = (long) (duration * delta);

        return Math.min(Math.max(begin_seconds + seconds, 0), seconds_in_day);
    }

    /**
     * Inverse of posToTime without clamping. Times outside the window give x outside
     * timeline_rect, which drawCursor checks to hide the cursor.
     */
    private float timeToPos(long seconds) {

        float delta = (float) (seconds - begin_seconds) / (float) duration;

        return timeline_rect.left + delta * timeline_rect.width();
    }

    public interface OnChangePositionListener {
        void onChangePositionRequest(long seconds);
    }

    /**
     * Receives only tap requests; moving the window never calls it.
     */
    public void setOnChangePositionListener(OnChangePositionListener listener) {
        this.listener = listener;
    }

    public void setRecords(Records records) {

        synchronized (recordsFence) {
            this.records = records;
        }

        if (MainActivity.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it by the caller show on the
     * next draw.
     */
    public void setIntervals(@NonNull ArrayList<Interval> intervals_) {

        synchronized (intervalFence) {
            this.intervals = intervals_;
        }

        if (MainActivity.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }

    }

    /**
     * Only one waiting flash at a time. It blinks the cursor line paint between alpha 60 and 248
     * with a 300 ms half-period until setCursorAt is called without wait.
     */
    public void setWaitingCursor() {

        if (cursor_wait_animation != null) {
            return;
        }

        cursor_wait_animation = new PaintAlphaAnimation(cursor_simple_paint, 60, 248, 300);
        cursor_wait_animation.flash();

    }

    // update current level of sensitivity
    public void updateSensitivity() {
        // current_sensitivity changes inside the loop, so later entries can match again and the
        // level can drop several steps in one call. Example: from H22 with a 300 s window it steps
        // down to M3 (180 s), and mScaleFactor becomes 300 / 180 ≈ 1.67.
        for (GradationSensitivity sensitivity : GradationSensitivity.values()) {
            if (current_sensitivity.equals(sensitivity) && duration < sensitivity.value) {
                int next_sensitivity = sensitivity.ordinal() + 1;
                if (next_sensitivity >= 0 && next_sensitivity < GradationSensitivity.values().length) {
                    current_sensitivity = GradationSensitivity.values()[next_sensitivity];
                    mScaleFactor = (float) duration / (float) current_sensitivity.value;
                }
            }
        }
    }

    /**
     * Stores the new cursor time and chooses the visual state. wait starts the flash; the first
     * call without wait after a flash swaps it for a 1 s glow fade and scrolls to the cursor if it
     * moved out of view; otherwise a visible move only redraws.
     */
    public void setCursorAt(long seconds, boolean wait) {

        long cache_pos = cursor_position;

        // Clamped to 0..one day even when wait is set, so the flashing cursor already marks the
        // new time.
        cursor_position = Math.max(Math.min(seconds, seconds_in_day), 0);

        if (wait) { // received message: "wait a second"
            setWaitingCursor();
            return;
        } else if (cursor_wait_animation != null && !wait) { // received the requested records
            cursor_wait_animation.stop();
            cursor_wait_animation = null;

            if (cursor_glow_animation != null) {
                cursor_glow_animation.stop();
            }

            // Glow fades from alpha 160 to 0 over 1000 ms; its listener drops the field when it
            // completes.
            cursor_glow_animation = new PaintAlphaAnimation(cursor_glow_paint, 160, 0, 1000);
            cursor_glow_animation.start();
            cursor_glow_animation.setListener(new PaintAlphaAnimationListener() {
                @Override
                public void onAnimationComplete(PaintAlphaAnimation animation) {
                    cursor_glow_animation = null;
                }
            });

            // Puts the cursor at 40 % of the window. The 0.6 bound does not matter here, because
            // the cursor is known to be outside.
            if (cursor_position != cache_pos && isOutsideCursor()) {
                scrollEnsureVisible(0.4f, 0.6f, true);
            }

        } else if (!wait && cursor_position != cache_pos && !isOutsideCursor()) {

            // A move to a spot outside the window, without a preceding wait, neither redraws nor
            // scrolls.
            if (MainActivity.isMainThread()) {
                invalidate();
            } else {
                postInvalidate();
            }

        }

    }

    public long getCurrentPosition() {
        return cursor_position;
    }

    /**
     * Sets one shared alpha on paints 1..15, from 255 - e^(-level/5) * 135, and returns the paint
     * for level. Example: level 5 gives 255 - 0.368 * 135 ≈ 205, and level 15 gives about 248.
     * Level 0 returns the unknown-colour paint, whose alpha stays 128. level must be 0..15 to
     * index the array.
     */
    private Paint getActivityLevelColor(int level) {
        for(int i = 1; i < activityLevelColors.length; i++) {
            activityLevelColors[i].setAlpha((int)(255.0 - Math.exp(-level / 5.0f) * (255.0 - 120.0)));
        }

        return activityLevelColors[level];
    }

    /**
     * Moves the window so that a cursor before begin + start or after begin + finish lands at the
     * start fraction. A cursor between them causes no move.
     */
    private void scrollEnsureVisible(float start_seconds_fraction, float finish_seconds_fraction, boolean animate) {

        // Skipped during a user drag or pinch.
        if (timeline_move || timeline_zoom) {
            return;
        }

        long finish = (long) (duration * finish_seconds_fraction);
        long start = (long) (duration * start_seconds_fraction);
        long diff = 0;

        // Example: duration 3600 with fractions 0.4 / 0.6 gives start 1440 and finish 2160. With
        // begin 36 000 and the cursor at 39 000, past 38 160, diff is 37 440 - 39 000 = -1560, so
        // begin becomes 37 560 and the cursor sits at 40 %.
        if (cursor_position > begin_seconds + finish) {
            diff = (begin_seconds + start) - cursor_position;
        } else if (cursor_position < begin_seconds) {
            diff = (start + (begin_seconds - cursor_position));
        } else if (cursor_position < (begin_seconds + start)) {
            // For a cursor before begin, or before begin + start, a positive diff sets the new
            // begin to cursor - start, which again puts the cursor at the start fraction unless
            // the start of the day stops the move.
            diff = Math.abs(cursor_position - (begin_seconds + start));
        }

        if (diff == 0) {
            return;
        }

        // animate uses the 800 ms eased move; otherwise the window jumps at once.
        if (animate) {
            flingTimeline(diff);
        } else {
            moveTimeline(diff, false);
        }
    }

    /**
     * Default band: the window moves only when the cursor is outside its middle 20 % to 80 %, and
     * then the cursor lands at 20 %.
     */
    public void scrollEnsureVisible() {
        scrollEnsureVisible(0.2f, 0.8f, true);
    }

    /**
     * Any running move animation is stopped so that two animations never push the window at once.
     * The new animation clears the field when it completes.
     */
    private void flingTimeline(long diff_time) {

        if (fading_move_timeline_animation != null) {
            fading_move_timeline_animation.stop();
        }

        fading_move_timeline_animation = new MoveTimelineAnimation(diff_time, 800);
        fading_move_timeline_animation.start();
        fading_move_timeline_animation.setListener(new MoveTimelineAnimationListener() {
            @Override
            public void onAnimationComplete(MoveTimelineAnimation animation) {
                fading_move_timeline_animation = null;
            }
        });
    }

    /**
     * Inclusive of both ends; the initial cursor_position of minus one day always counts as
     * outside.
     */
    private boolean isOutsideCursor() {
        return cursor_position < begin_seconds || cursor_position > end_seconds;
    }

    /**
     * posToTime of the rect edges gives begin_seconds and end_seconds. An interval counts when it
     * starts in the window, ends in it, or spans it.
     */
    private boolean insideTimeline(Interval interval) {

        int begin_sec = (int) posToTime(timeline_rect.left);
        int end_sec = (int) posToTime(timeline_rect.right);

        return (interval.getStart() >= begin_sec && interval.getStart() < end_sec) ||
                (interval.getFinish() >= begin_sec && interval.getFinish() <= end_sec) ||
                (interval.getStart() < begin_sec && interval.getFinish() > end_sec);
    }

    private String getMinuteDurationString(long seconds) {

        // Keeps the seconds within the hour, so 5400 gives 1800 and "30".
        seconds %= TimeUnit.HOURS.toSeconds(1);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);

        return twoDigitString(minutes);
    }

    private String getHourDurationString(long seconds) {

        // Hours since midnight, so 86 400 gives "24".
        long hours = TimeUnit.SECONDS.toHours(seconds);

        return twoDigitString(hours);
    }

    private String getNextHour(long seconds) {

        // Hour after the one that holds seconds; 7199 gives "02".
        long hours = TimeUnit.SECONDS.toHours(seconds) + 1;

        return twoDigitString(hours);
    }

    /**
     * Seconds are shown only when not zero: 3725 gives "01:02:05" and 3720 gives "01:02".
     */
    private String getDurationString(long seconds) {

        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        seconds %= 60;

        long hours = TimeUnit.MINUTES.toHours(minutes);
        minutes -= TimeUnit.HOURS.toMinutes(hours);

        if (seconds > 0) {
            return (twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds));
        } else {
            return (twoDigitString(hours) + ":" + twoDigitString(minutes));
        }
    }

    /**
     * Pads 0..9 to two digits; 100 and over come out as three or more digits.
     */
    private String twoDigitString(long number) {

        if (number == 0) {
            return "00";
        }

        if (number < 10) {
            return "0" + number;
        }

        return number + "";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first; the detectors below see every event whatever the children
        // return.
        boolean retval = super.dispatchTouchEvent(ev);

        int action = ev.getAction();

        // ACTION_MOVE carries no pointer index bits, so this comparison catches every move.
        // Averaging all pointers gives the zoom focus used by ScaleListener.
        if(action == MotionEvent.ACTION_MOVE) {
            int pointers = ev.getPointerCount();
            float middle_x = 0.0f;

            for (int i = 0; i < pointers; i++) {
                middle_x += ev.getX(i);
            }

            current_touch_pos = middle_x / pointers;
        }

        // Both detectors see every event, so a two-finger gesture can drive scrolling and scaling
        // together.
        retval |= gesture_detector.onTouchEvent(ev);
        retval |= scale_detector.onTouchEvent(ev);

        // Gesture flags are cleared at every gesture boundary. An onFling fired during ACTION_UP
        // sets timeline_move, which is cleared again right after.
        if (action == MotionEvent.ACTION_DOWN) {
            timeline_zoom = false;
            timeline_move = false;
        } else if (action == MotionEvent.ACTION_UP) {
            timeline_zoom = false;
            timeline_move = false;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            timeline_zoom = false;
            timeline_move = false;
        } else if (action == MotionEvent.ACTION_OUTSIDE) {
            timeline_zoom = false;
            timeline_move = false;
        }

        return retval;
    }

    /**
     * Left empty, so child views are never positioned. Everything visible is drawn in
     * dispatchDraw.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    /**
     * Builds timeline_rect and the size-dependent values; posToTime, timeToPos and all drawing use
     * timeline_rect, so they need this to have run.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (isInEditMode()) {
            return;
        }

        Rect bound = new Rect();
        graduation_text.getTextBounds("00", 0, 2, bound);
        graduation_text_width = bound.width();
        graduation_bold_text.getTextBounds("00", 0, 2, bound);
        graduation_bold_text_width = bound.width();
        graduation_bold_text_height = bound.height();

        // Example: w 1000, h 200 and a bold label 20 px tall give a rect of (80, 60, 920, 200),
        // 840 px wide.
        timeline_rect = new RectF(timeline_margin_horizontal * w, graduation_bold_text_height + timeline_margin_top * h, w - timeline_margin_horizontal * w, h);

        // Example: 840 px wide with a bold "00" 30 px wide lets at most 14 labels fit.
        max_text_graduation = (int) (timeline_rect.width() / (graduation_bold_text_width * 2));

        // Glows are built only while null; after a successful build a later size change keeps the
        // first bitmaps.
        if (cursor_glow == null) {
            cursor_glow = generateGlowBitmap(0.0f, true);
        }

        if (break_move_begin_timeline == null) {
            break_move_begin_timeline = generateGlowBitmap(0.0f, false);
        }

        if (break_move_end_timeline == null) {
            break_move_end_timeline = generateGlowBitmap(1.0f, false);
        }

    }

    /**
     * Fills the full view width, margins included, over the timeline's vertical range, with a
     * divider line along its top.
     */
    private void drawWidgetBackground(Canvas canvas) {

        int width = getWidth();

        canvas.drawRect(0, timeline_rect.top, width, timeline_rect.bottom, backgroundPaint);
        canvas.drawLine(0, timeline_rect.top, width, timeline_rect.top, dividerPaint);

    }

    /**
     * Paints intervals, then records, as bars inset 10 % from the top and bottom of timeline_rect
     * and clipped to it. Then it adds the loading text when there is no data, and any running edge
     * glows. The save and restore at the ends undo the clip.
     */
    private void drawArchiveRecords(Canvas canvas) {

        canvas.save();

        try {
            clipPath.reset();
            clipPath.addRect(timeline_rect, Path.Direction.CW);
            canvas.clipPath(clipPath, Region.Op.INTERSECT);
        } catch (Exception ignored) {}

        // Only intervals that overlap the window are drawn; their bars may extend past the edges
        // and are cut off by the clip.
        synchronized (intervalFence) {

            for (int i = 0; i != intervals.size(); i++) {
                Interval interval = intervals.get(i);

                if (insideTimeline(interval)) {
                    archive_records_rect.set(timeToPos(interval.getStart()), timeline_rect.top + timeline_rect.height() * 0.1f, timeToPos(interval.getFinish()), timeline_rect.bottom - timeline_rect.height() * 0.1f);
                    canvas.drawRect(archive_records_rect, getActivityLevelColor(interval.getActivity()));
                }
            }

        }

        synchronized (recordsFence) {

            if (records != null) {

                // Seconds covered by one pixel, at least 1. Example: 3600 s over 840 px gives 4,
                // so gaps are probed about once per pixel.
                int max_d = (int) (duration / timeline_rect.width());
                max_d = Math.max(1, max_d);

                int t_end = (int) posToTime(timeline_rect.right);
                int t = (int) posToTime(timeline_rect.left);

                // Walks the window from left to right. A found record moves t to its finish and a
                // miss advances t by one pixel's worth, so the loop advances only while each
                // returned record finishes after t.
                while (t < t_end) {

                    Interval record = records.getRecordAtTime(t, max_d, t_end);

                    if (record != null) {

                        t = (int) record.getFinish();

                        archive_records_rect.left = timeToPos(record.getStart());
                        archive_records_rect.top = timeline_rect.top + timeline_rect.height() * 0.1f;
                        archive_records_rect.right = timeToPos(record.getFinish());
                        archive_records_rect.bottom = timeline_rect.bottom - timeline_rect.height() * 0.1f;

                        canvas.drawRect(archive_records_rect, getActivityLevelColor(record.getActivity()));
                    } else {
                        t += max_d;
                    }

                }

            }

        }

        // The y is a baseline placed so that the text is centred vertically in timeline_rect.
        if (records == null && intervals.isEmpty()) {
            canvas.drawText(loading_timeline_text, (getWidth() / 2) - (loading_timeline_bound.width() / 2), timeline_rect.bottom - ((timeline_rect.height() - loading_timeline_bound.height()) / 2), graduation_text);
        }

        // Glows are drawn at alpha from their running animation. Without a bitmap, a vertical
        // stroke at the edge is drawn with the same paint.
        if (break_move_begin_timeline_animation.isRunning()) {

            if (break_move_begin_timeline != null) {
                canvas.drawBitmap(break_move_begin_timeline, timeline_rect.left, timeline_rect.top, break_timeline_begin_glow);
            } else {

                move_break_begin_path.moveTo(timeline_rect.left, timeline_rect.top);
                move_break_begin_path.lineTo(timeline_rect.left, timeline_rect.bottom);

                canvas.drawPath(move_break_begin_path, break_timeline_begin_glow);
            }

        }

        if (break_move_end_timeline_animation.isRunning()) {

            if (break_move_end_timeline != null) {
                canvas.drawBitmap(break_move_end_timeline, timeline_rect.right - break_move_begin_timeline.getWidth(), timeline_rect.top, break_timeline_end_glow);
            } else {

                move_break_end_path.moveTo(timeline_rect.right, timeline_rect.top);
                move_break_end_path.lineTo(timeline_rect.right, timeline_rect.bottom);

                canvas.drawPath(move_break_end_path, break_timeline_end_glow);
            }

        }

        canvas.restore();
    }

    /**
     * Draws ticks and labels above timeline_rect for the current level. It walks seconds from
     * begin to end, jumping from tick to tick once aligned, and adds hint labels in the side
     * margins when fewer than two hour ticks fit.
     */
    private void drawTimeline(Canvas canvas) {

        // Baseline area for labels, 10 % of the rect's top offset above it.
        float timeline_offsets = timeline_rect.top - timeline_rect.top * 0.1f;

        long seconds_diff = end_seconds - begin_seconds;

        long timeline_line_offset = current_sensitivity.line_segment;
        long timeline_line_segment = current_sensitivity.line_graduation;
        long text_line_offset = current_sensitivity.text_graduation;
        long text_line_bold_offset = current_sensitivity.text_bold_graduation;

        // Doubles the label spacing until the labels fit. Example: a whole-day window at H22
        // starts at 3600 s, which is 24 labels; above a limit of 14 it becomes 7200 s and 12
        // labels.
        while (seconds_diff / text_line_offset > max_text_graduation) {
            text_line_offset *= 2;
        }

        int graduation_count = 0; // number of hour graduations drawn

        String duration_string = null;

        // Starting from an unaligned begin, i steps one second at a time until it reaches a
        // multiple of the short tick spacing; after that the jumps below go from tick to tick. The
        // + 1 includes end_seconds itself.
        for (long i = begin_seconds; i < end_seconds + 1; i++) {

            float current_pos = timeToPos(i);

            boolean minutes_graduation = false; // minutes text drawn at this position
            String hours_string, minutes_string;
            // Labels are tested only at seconds the loop visits, which works because every label
            // spacing is a multiple of the short tick spacing. Hour multiples get bold hour text;
            // other label points get minutes.
            if (i % text_line_offset == 0) {

                boolean bold_graduation = i % text_line_bold_offset == 0;

                if (!bold_graduation) {

                    minutes_string = getMinuteDurationString(i);

                    canvas.drawText(minutes_string, current_pos - graduation_text_width / 2, timeline_offsets + MINUTES_OFFSET - graduation_bold_text_height, graduation_text);

                    minutes_graduation = true;
                } else { // need to draw bold hour graduation
                    hours_string = getHourDurationString(i);

                    // Remembers the last hour label drawn, for choosing the right-hand hint below.
                    duration_string = hours_string;

                    canvas.drawText(hours_string, current_pos - graduation_bold_text_width / 2 - 3, timeline_offsets - graduation_bold_text_height, graduation_bold_text);
                }
            }

            // Tall 5 dp tick each hour; graduation_count counts these for the hint decision.
            if (i % timeline_line_segment == 0) {

                graduation_paint.setStrokeWidth(Utils.pixelSizeFromDp(1.8f));

                canvas.drawLine(current_pos - graduation_paint.getStrokeWidth() / 2, timeline_rect.top - Utils.pixelSizeFromDp(5), current_pos - graduation_paint.getStrokeWidth() / 2, timeline_rect.top, graduation_paint);

                graduation_count++;
                // Skips to just before the next short tick; the loop's i++ completes the jump.
                i += timeline_line_offset - 1;
            } else if (i % timeline_line_offset == 0) {

                // A short tick is longer and thicker where a minutes label was drawn (3 dp by 1
                // dp) than elsewhere (1.4 dp by 0.5 dp).
                graduation_paint.setStrokeWidth(Utils.pixelSizeFromDp(minutes_graduation ? 1 : 0.5f));

                canvas.drawLine(current_pos - graduation_paint.getStrokeWidth() / 2, timeline_rect.top - Utils.pixelSizeFromDp(minutes_graduation ? 3 : 1.4f), current_pos - graduation_paint.getStrokeWidth() / 2, timeline_rect.top, graduation_paint);

                i += timeline_line_offset - 1;
            }

        }

        // With fewer than two hour ticks there is too little hour context, so hours are written in
        // the side margins in the hint colour.
        if (graduation_count < 2) { // had not drawn 2 gradation? draw it
            float y = timeline_offsets - graduation_bold_text_height;

            // Each hint is centred in its side margin using the bold label width.
            float begin_x = (timeline_rect.left - graduation_bold_text_width) / 2;
            float end_x = timeline_rect.right + (getWidth() - timeline_rect.right - graduation_bold_text_width) / 2;

            canvas.drawText(getHourDurationString(begin_seconds), begin_x, y, graduation_hint_text);

            // Example: a window from 10:20 to 10:50 has no hour label, so the left hint is "10"
            // and the right hint is the next hour, "11".
            if (duration_string != null && duration_string.equals(getHourDurationString(end_seconds))) {
                canvas.drawText(getNextHour(end_seconds), end_x, y, graduation_hint_text);
            } else if (duration_string == null) {
                canvas.drawText(getNextHour(end_seconds), end_x, y, graduation_hint_text);
            }else { // outside
                canvas.drawText(getHourDurationString(end_seconds), end_x, y, graduation_hint_text);
            }
        }

    }

    /**
     * Draws the indicator bitmap at the top of the view and the glow over the timeline, both
     * centred on the cursor time.
     */
    private void drawCursor(Canvas canvas) {

        float cursor_pos = timeToPos(cursor_position);

        // draw cursor position on timeline
        if (cursor_pos < timeline_rect.left || cursor_pos > timeline_rect.right) {
            // A cursor outside the rect is not drawn, including the initial minus-one-day
            // position.
            return;
        }

        float height = getHeight() - 0.0f;

        // Drawn with cursor_simple_paint, so the indicator follows the waiting flash alpha.
        canvas.drawBitmap(timelinePositionIndicator, cursor_pos - timelinePositionIndicator.getWidth() / 2, 0.0f, cursor_simple_paint);

        // Glow uses cursor_glow_paint, which is transparent except during the fade after loading.
        // Without a bitmap, a stroke from y 18 to 46 px above the bottom is used.
        if (cursor_glow != null) {
            canvas.drawBitmap(cursor_glow, cursor_pos - cursor_glow.getWidth() / 2, timeline_rect.top, cursor_glow_paint);
        } else {
            cursor_path_glow.reset();
            cursor_path_glow.moveTo(cursor_pos, 18);
            cursor_path_glow.lineTo(cursor_pos, height - 46);
            canvas.drawPath(cursor_path_glow, cursor_glow_paint);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Children are drawn first, and everything after is painted on top of them.
        super.dispatchDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        // Order sets stacking: background, then data bars, then ticks and labels, then cursor on
        // top.
        drawWidgetBackground(canvas);
        drawArchiveRecords(canvas);
        drawTimeline(canvas);
        drawCursor(canvas);
    }

    /**
     * Shifts the window by diff_time seconds while keeping its width; a positive diff moves it
     * earlier. Past either end of the day it stops flush against that end, and when
     * break_animation is true that edge glows.
     */
    private void moveTimeline(long diff_time, boolean break_animation) {

        // go backward or forward?
        long new_begin = begin_seconds - diff_time;
        long new_end = end_seconds - diff_time;

        // Example: begin 100, end 3700 and diff 300 give new_begin -200, so the window becomes (0,
        // 3600).
        if (new_begin < 0) {

            if (break_animation) {
                break_move_begin_timeline_animation.start();
            }

            new_begin = 0;
            new_end = end_seconds - begin_seconds;
        } else if (new_end > seconds_in_day) {

            if (break_animation) {
                break_move_end_timeline_animation.start();
            }

            new_end = seconds_in_day;
            // Pins the window against the end of the day: begin becomes one day minus the current
            // duration.
            new_begin = begin_seconds + (seconds_in_day - end_seconds);
        }

        setTimelineRange(new_begin, new_end);
    }

    /**
     * Each animation owns a java.util.Timer thread; stopping them here cancels those timers once
     * the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(break_move_begin_timeline_animation != null) {
            break_move_begin_timeline_animation.stop();
        }

        if(break_move_end_timeline_animation != null) {
            break_move_end_timeline_animation.stop();
        }

        if(cursor_wait_animation != null) {
            cursor_wait_animation.stop();
        }

        if(cursor_glow_animation != null) {
            cursor_glow_animation.stop();
        }

        if(fading_move_timeline_animation != null) {
            fading_move_timeline_animation.stop();
        }
    }
}
