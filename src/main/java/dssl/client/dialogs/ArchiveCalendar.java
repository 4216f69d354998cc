/*
 * Shows an alert dialog where the user picks an archive date on day, month and year wheels and a
 * time on hour, minute and second wheels, with a live preview while choosing. When a scroll on a
 * wheel finishes, the dialog seeks the archive control. The control's timeline and date callbacks
 * then fill a mini timeline, the labels and a LoadingProgress tracker, which keeps Select disabled
 * until both the date and the timeline have arrived. Select reports the chosen moment. Cancel or
 * any other dismissal seeks back to the opening position and reports cancellation, with
 * listener_notified allowing only one report, and then detaches listeners and unbinds the views.
 */
package dssl.client.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.archive.ArchiveControl;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.screens.archive.ArchiveListener;
import dssl.client.screens.archive.Interval;
import dssl.client.screens.archive.Records;
import dssl.client.util.CalendarUtils;
import dssl.client.util.StringUtils;
import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.DownscaleLayout;
import dssl.client.widgets.TimelineMini;
import dssl.client.widgets.WheelAdapters;
import dssl.client.widgets.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ArchiveCalendar implements DialogInterface.OnDismissListener, VideoView2.FrameUpdateListener {

    @BindView(R.id.ArchiveSmallTimeline) TimelineMini   timeline;
    @BindView(R.id.tv_time)              TextView       archive_time;
    @BindView(R.id.tv_date)              TextView       archive_date;
    @BindView(R.id.hour)                 WheelView      hours;
    @BindView(R.id.min)                  WheelView      minutes;
    @BindView(R.id.sec)                  WheelView      seconds;
    @BindView(R.id.preview)              ImageView      preview;
    @BindView(R.id.ConnectingProgress)   ProgressBar    progress;

    @BindView(R.id.day)                  WheelView      dayWheel;
    @BindView(R.id.month)                WheelView      monthWheel;
    @BindView(R.id.year)                 WheelView      yearWheel;

    @BindView(R.id.ArchiveCalendarDialogLayout) DownscaleLayout calendar_layout;
    @BindView(R.id.ArchiveCalendarLayout)       LinearLayout content_layout;
    @BindView(R.id.ArchivePreview)              DownscaleLayout preview_layout;

    private LoadingProgress loading_progress = null;
    private DaysAdapter     days    = null;
    private MonthsAdapter   months  = null;
    private YearsAdapter    years   = null;
    private Calendar        calendar= null;

    private Unbinder         unbinder;
    private AlertDialog      dialog;
    private OnSelectArchiveTimeListener listener;

    /**
     * Archive position at the moment the dialog opened, replayed by seek on cancellation so the
     * archive returns to where it was.
     */
    private long    open_with_timestamp = 0;
    private long    open_for_date = 0;
    private boolean events_feature_not_supported = false;
    /**
     * Set once the listener has received onSelectArchive or onCancel; the dismiss callback that
     * follows every button checks it so the listener is never told twice.
     */
    private boolean listener_notified = false;
    private boolean reusage_opened_archive = false;
    private boolean cancel_dialog = false;
    private VideoView2      videoView;
    private ArchiveControl  archiveControl;

/**
 * date is midnight of the chosen day from getSelectedDate (milliseconds times 1000) and time is
 * seconds since midnight from getSelectedTime.
 */
public interface OnSelectArchiveTimeListener {
    void    onSelectArchive(long date, long time);
    void    onCancel();
}

public ArchiveCalendar(@NonNull AlertDialog.Builder   builder,
                       @NonNull VideoView2            videoView,
                       @NonNull ArchiveControl        archiveControl,
                       @NonNull OnSelectArchiveTimeListener   listener)
{
    View dialog_view = LayoutInflater.from(builder.getContext()).inflate(R.layout.archive_calendar, null);

    dialog = builder.setPositiveButton(builder.getContext().getString(R.string.select),
                (di, which) -> onAcceptButtonClick())
                .setNegativeButton(builder.getContext().getString(R.string.cancel),
                (di, which) -> onCancelButtonClick())
                .setOnDismissListener(this)
                .setView(dialog_view)
                .create();
    // running() only touches the button while the dialog is showing, and initCalendar starts
    // loading before show(), so the button's state has to be applied here when the dialog appears.
    dialog.setOnShowListener(di -> ((AlertDialog)di).getButton(AlertDialog.BUTTON_POSITIVE).
                                    setEnabled(loading_progress.isComplete()) );
    // Binding must come before initCalendar, which uses the wheel, progress and layout fields.
    unbinder = ButterKnife.bind(this, dialog_view);
    open_with_timestamp = archiveControl.getCurrentTime();
    open_for_date = archiveControl.getCurrentDate();
    calendar = new GregorianCalendar();
    // The archive's values are 1000 times milliseconds (getSelectedDate multiplies by 1000), so
    // dividing gives the milliseconds Calendar expects; every wheel starts at this moment.
    calendar.setTimeInMillis(archiveControl.getCurrentTimeInMillis()/1000);

    this.videoView  = videoView;
    this.videoView.setFrameListener(this);

    this.listener   = listener;
    this.archiveControl = archiveControl;
    // Runs last because initCalendar needs archiveControl and listener already assigned.
    initCalendar();
}

/**
 * Redraws every wheel so items restyle themselves, for example days becoming bold or dimmed after
 * the month or year changes.
 */
private void invalidateAllWheels() {
    years.getWheel().invalidateWheel(true);
    months.getWheel().invalidateWheel(true);
    days.getWheel().invalidateWheel(true);
    hours.invalidateWheel(true);
    minutes.invalidateWheel(true);
    seconds.invalidateWheel(true);
}

/**
 * Detaches the shared listeners from all six wheels so scrolling after dismissal no longer
 * triggers seeks.
 */
private void resetAllWheelsListeners() {
    resetWheelListeners(years.getWheel());
    resetWheelListeners(months.getWheel());
    resetWheelListeners(days.getWheel());

    resetWheelListeners(hours);
    resetWheelListeners(minutes);
    resetWheelListeners(seconds);
}

private void setWheelListeners(@NonNull WheelView wheel) {
    wheel.addScrollingListener(archive_calendar_scroll_listener);
    wheel.addChangingListener(archive_calendar_change_listener);
}

private void resetWheelListeners(@NonNull WheelView wheel) {
    wheel.removeScrollingListener(archive_calendar_scroll_listener);
    wheel.removeChangingListener(archive_calendar_change_listener);
}

/**
 * Item indexes equal the values because the time adapters start at 0; 01:02:03 gives 3600 + 120 +
 * 3 = 3723 seconds.
 */
private long getSelectedTime() {
    return hours.getCurrentItem()*3600 + minutes.getCurrentItem()*60 + seconds.getCurrentItem();
}

/**
 * Months stay zero-based as Calendar expects, while days.getSelected already adds 1 to the item
 * index; the local midnight in milliseconds is scaled by 1000 to the archive control's units.
 */
private long getSelectedDate() {
    int year    = years.getSelected();
    int month   = months.getSelected();
    int day     = days.getSelected();

    GregorianCalendar archiveDay = new GregorianCalendar(year, month, day, 0, 0, 0);
    archiveDay.set(Calendar.MILLISECOND, 0);

    return archiveDay.getTimeInMillis()*1000;
}

/**
 * Called by the video view for each frame; copies the frame into the preview image until
 * cancelDialog clears the frame listener.
 */
@Override public void frameUpdated(@NonNull TextureView textureViewArchive) {
    preview.setImageBitmap(textureViewArchive.getBitmap());
}

public static ArchiveCalendar newInstance( @NonNull Context context,
                                           @NonNull VideoView2 videoView,
                                           @NonNull ArchiveControl archiveControl,
                                           @NonNull OnSelectArchiveTimeListener listener)
{
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    return new ArchiveCalendar(builder, videoView, archiveControl, listener);
}

public void show() {
    dialog.show();
}

public boolean isShowing() {
    return dialog.isShowing();
}

/**
 * Two-digit numeric wheel shared by hours, minutes and seconds.
 */
private class TimeNumericAdapter extends WheelAdapters.NumericWheelAdapter {

    public TimeNumericAdapter(Context context, int textSize, int minValue, int maxValue) {
        super(context, minValue, maxValue, "%02d");
        setTextSize(textSize);
    }

    @Override protected void configureTextView(TextView textView) {
        super.configureTextView(textView);
        textView.setTypeface(Typeface.SANS_SERIF);
    }
}

/**
 * Day wheel from 1 to the month's length, with item index equal to day minus one; each day is
 * drawn enabled and bold only when the archive control reports recordings for that date.
 */
private class DaysAdapter extends WheelAdapters.NumericWheelAdapter {
    private WheelView wheel;
    private int currentItem;

    public DaysAdapter(Context context, WheelView wheel) {
        super(context, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d");
        this.wheel = wheel;
        this.wheel.setViewAdapter(this);
        this.wheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        this.wheel.setVisibleItems(7);
        this.wheel.setCyclic(true);
        setTextSize(this.wheel.getTextSize());
    }

    /**
     * The month index is shifted to 1-based and the day comes from the item being drawn; month
     * index 0 and item 4 give a string ending in 01-05.
     */
    private String getCurrentDate() {
        final int MONTH_OFFSET = 1;
        String month = StringUtils.twoDigitString(months.getSelected() + MONTH_OFFSET);
        return StringUtils.twoDigitString(years.getSelected()) + '-' + month + '-' + StringUtils.twoDigitString(currentItem + 1);
    }

    @Override protected void configureTextView(TextView textView) {
        super.configureTextView(textView);
        textView.setTextColor(dialog.getContext().getResources().getColorStateList(R.color.text_color_primary));
        boolean isEnabled = archiveControl.hasArchiveInDate(getCurrentDate());
        textView.setEnabled(isEnabled);

        if (isEnabled) {
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        } else {
            textView.setTypeface(Typeface.SANS_SERIF);
        }
    }

    /**
     * Records the index being drawn so that getCurrentDate, used while styling, describes that
     * item rather than the selected day.
     */
    @Override public View getItem(int index, View cachedView, ViewGroup parent) {
        currentItem = index;
        return super.getItem(index, cachedView, parent);
    }

    /**
     * Resizes the day range and redraws only the day wheel; the change listener instead calls
     * setMaxValue directly and then redraws all wheels.
     */
    public void setDayOfMonth(int maxDaysOfMonth) {
        setMaxValue(maxDaysOfMonth);
        wheel.invalidateWheel(true);
    }

    public int getSelected() {
        return wheel.getCurrentItem() + 1;
    }

    public WheelView getWheel(){
        return wheel;
    }
}

/**
 * Month names come from a string array resource; the item index is the zero-based Calendar month,
 * so getSelected needs no offset.
 */
private class MonthsAdapter extends WheelAdapters.ArrayWheelAdapter<String> {
    private WheelView wheel;

    public MonthsAdapter(Context context, WheelView wheel, int resourceId) {
        super(context, MainActivity.context.getResources().getStringArray(resourceId));
        this.wheel = wheel;
        this.wheel.setViewAdapter(this);
        this.wheel.setCurrentItem(calendar.get(Calendar.MONTH));
        this.wheel.setVisibleItems(7);
        this.wheel.setCyclic(true);
        setTextSize(this.wheel.getTextSize());
    }

    @Override protected void configureTextView(TextView textView) {
        super.configureTextView(textView);
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    @Override public View getItem(int index, View cachedView, ViewGroup parent) {
        return super.getItem(index, cachedView, parent);
    }

    public int getSelected() {
        return wheel.getCurrentItem();
    }

    public WheelView getWheel(){
        return wheel;
    }
}

/**
 * Covers scatterValue years on either side of the starting year and is centred by selecting item
 * scatterValue; unlike the other wheels it is not cyclic. With starting year Y and scatter 10, the
 * items run from Y-10 to Y+10 and item 10 is Y.
 */
private class YearsAdapter extends WheelAdapters.NumericWheelAdapter {
    private WheelView wheel;
    int scatterValue;
    int currentValue;

    public YearsAdapter(Context context, WheelView wheel, int scatterValue) {
        super(context, calendar.get(Calendar.YEAR) - scatterValue, calendar.get(Calendar.YEAR) + scatterValue);
        this.wheel = wheel;
        this.wheel.setViewAdapter(this);
        this.wheel.setCurrentItem(scatterValue);
        this.wheel.setVisibleItems(7);
        currentValue = calendar.get(Calendar.YEAR);
        this.scatterValue = scatterValue;
        setTextSize(this.wheel.getTextSize());
    }

    @Override protected void configureTextView(TextView textView) {
        super.configureTextView(textView);
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    @Override public View getItem(int index, View cachedView, ViewGroup parent) {
        return super.getItem(index, cachedView, parent);
    }

    /**
     * Index 0 maps to currentValue - scatterValue, so each index is an offset from the earliest
     * year.
     */
    public int getSelected() {
        return currentValue - scatterValue + wheel.getCurrentItem();
    }

    public WheelView getWheel() {
        return wheel;
    }
}

/**
 * Keeps the day wheel's length in step with the chosen month and year. The day is set to 1 before
 * the month or year changes so a lenient Calendar cannot roll over, as going from the 31st into a
 * 30-day month would. Choosing February in a non-leap year gives an actual maximum of 28, and the
 * day wheel shrinks to 28 items.
 */
private WheelView.OnWheelChangedListener archive_calendar_change_listener = (wheel, oldValue, newValue) -> {
    if (wheel == months.getWheel() || wheel == years.getWheel()) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        if (wheel == months.getWheel()) {
            calendar.set(Calendar.MONTH, newValue);
        } else if (wheel == years.getWheel()) {
            // the wheel reports an item index, not the year itself
            calendar.set(Calendar.YEAR, years.currentValue - years.scatterValue + newValue);
        }
        int maxDaysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        days.setMaxValue(maxDaysOfMonth);
    }
    // Runs for every wheel change, so day enablement and styling follow the new selection.
    invalidateAllWheels();
};

private WheelView.OnWheelScrollListener archive_calendar_scroll_listener = new WheelView.OnWheelScrollListener() {

    @Override public void onScrollingStarted(WheelView wheel) {}

    // Seeks only when a scroll ends, not on each step; the time wheels seek at once and leave the
    // loading state untouched.
    @Override public void onScrollingFinished(WheelView wheel) {
        if (wheel == hours || wheel == minutes || wheel == seconds) {
            archiveControl.seek(getSelectedDate(), getSelectedTime(), seek_archive_handler);
        }

        // Date wheels seek only when the selected day differs from the archive's current day, and
        // they start a loading run because the new day's date and timeline must arrive before
        // Select is re-enabled.
        if (wheel == days.getWheel() || wheel == months.getWheel() || wheel == years.getWheel()) {
            String current_date = CalendarUtils.getDateFromMillis(archiveControl.getCurrentTimeInMillis());
            String selected_date= CalendarUtils.getDateFromMillis(getSelectedDate());
            boolean selected_different_date = !selected_date.equals(current_date);
            if (selected_different_date) {
                loading_progress.runningChangeDate();
                archiveControl.seek(getSelectedDate(), getSelectedTime(), seek_archive_handler);
            }
        }
    }
};

/**
 * The loading run starts before any wheel or seek exists so the first seek's callbacks are
 * counted. Each wheel's initial item is set before its listeners are attached, so initial
 * positioning is not treated as a user change.
 */
private void initCalendar() {
    loading_progress = new LoadingProgress();
    loading_progress.runningOpenArchive();

    days = new DaysAdapter(MainActivity.context, dayWheel);
    setWheelListeners(days.getWheel());

    months = new MonthsAdapter(MainActivity.context, monthWheel, R.array.months);
    setWheelListeners(months.getWheel());

    // The year wheel spans ten years before and after the starting year.
    int years_scatter = 10;
    years = new YearsAdapter(MainActivity.context, yearWheel, years_scatter);
    setWheelListeners(years.getWheel());

    hours.setViewAdapter(new TimeNumericAdapter(MainActivity.context, hours.getTextSize(), 0, 23));
    hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
    hours.setCyclic(true);
    hours.setVisibleItems(7);
    setWheelListeners(hours);

    minutes.setViewAdapter(new TimeNumericAdapter(MainActivity.context, minutes.getTextSize(), 0, 59));
    minutes.setCurrentItem(calendar.get(Calendar.MINUTE));
    minutes.setCyclic(true);
    minutes.setVisibleItems(7);
    setWheelListeners(minutes);

    seconds.setViewAdapter(new TimeNumericAdapter(MainActivity.context, seconds.getTextSize(), 0, 59));
    seconds.setCurrentItem(calendar.get(Calendar.SECOND));
    seconds.setCyclic(true);
    seconds.setVisibleItems(7);
    setWheelListeners(seconds);

    // The first seek goes to the initial wheel selection, and its results arrive through the
    // listeners registered just before it.
    if (archiveControl != null) {
        archiveControl.addArchiveTimelineListener(intervals_listener);
        archiveControl.addArchiveDateTimeListener(archive_date_time_listener);

        archiveControl.seek(getSelectedDate(), getSelectedTime(), seek_archive_handler);
    }

    Configuration dialog_configuration = dialog.getContext().getResources().getConfiguration();
    setContentLayoutOrientationFrom(dialog_configuration);
}

/**
 * Public so the owner can reapply the layout when the configuration changes. On tablets the
 * calendar and preview shrink by factors that depend on orientation; on phones the content is
 * stacked in portrait and placed side by side in landscape.
 */
public void setContentLayoutOrientationFrom(@NonNull Configuration configuration) {
    boolean isLandscape = ConfigurationUtils.isLandscape(configuration);

    if (MainActivity.isTablet()) {
        calendar_layout.setDownscaleFactor(isLandscape ? 0.60f : 0.9F);
        preview_layout.setDownscaleFactor(isLandscape ? 0.22f : 0.30f);
    }
    if (MainActivity.isPhoneDevice()) {
        content_layout.setOrientation(!isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content_layout.requestLayout();

    }
}

/**
 * Tracks one archive load, running from a seek until both a date callback and a timeline callback
 * have arrived; meanwhile the timeline is hidden behind a progress bar and Select is disabled.
 */
private class LoadingProgress {
    private boolean loaded_date = false;
    private boolean loaded_timeline = false;
    private boolean running = false;

    public void running() {
        running = true;
        timeline.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    public void runningOpenArchive() {
        loaded_date = false;
        loaded_timeline = false;
        running();
    }

    public void runningChangeDate() {
        loaded_date = false;
        loaded_timeline = false;
        running();
    }

    /**
     * Marks both parts loaded without ending the run; the next complete() call, for example from
     * the seek handler's reset callback, ends it.
     */
    public void seekFailed() {
        loaded_date = true;
        loaded_timeline = true;
    }

    /**
     * Does nothing unless a run is in progress, so timeline or date callbacks that come after
     * loading change nothing; the view changes are posted to the main thread.
     */
    public void complete() {
        if (!running) return;
        if (loaded_date && loaded_timeline) {
            running = false;
            MainActivity.runOnMainThread(() -> {
                progress.setVisibility(View.INVISIBLE);
                timeline.setVisibility(View.VISIBLE);
                if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            });
        }
    }

    public void dateLoaded() {
        loaded_date = true;
        complete();
    }

    public void timelineLoaded() {
        loaded_timeline = true;
        complete();
    }

    /**
     * Read by the show listener to decide whether Select starts enabled.
     */
    boolean isComplete() {
        return !running;
    }
}

/**
 * Either intervals or records counts as the timeline having loaded.
 */
private ArchiveListener.TimelineListener intervals_listener = new ArchiveListener.TimelineListener() {
    @Override public void onChangeIntervals(ArrayList<Interval> intervals) {
        timeline.setIntervals(intervals);
        loading_progress.timelineLoaded();
    }

    @Override public void onChangeRecords(Records records) {
        timeline.setRecords(records);
        loading_progress.timelineLoaded();
    }
};

private ArchiveListener.DateTimeListener archive_date_time_listener = new ArchiveListener.DateTimeListener() {
    @Override public void onChangeDate(long date) {
        String archiveStartDate = CalendarUtils.getDateFromMillis(date);
        archive_date.setText(archiveStartDate);
        loading_progress.dateLoaded();
    }

    // Time updates move the cursor and the label but do not count towards loading progress.
    @Override public void onChangeTime(long time) {
        timeline.setCursorAt(time);
        archive_time.setText(CalendarUtils.getDurationString(time));
    }
};

/**
 * Unregisters both archive listeners so later archive updates no longer reach this dialog's views.
 */
private void stopArchivePreview() {
    archiveControl.removeArchiveTimelineListener(intervals_listener);
    archiveControl.removeArchiveDateTimeListener(archive_date_time_listener);
}

/**
 * Shared by every seek made from the wheels; marking a failed seek as loaded keeps Select from
 * staying disabled for good.
 */
private JsonResponseHandler seek_archive_handler = new JsonResponseHandler() {

    @Override public void complete(Response response) {
        // timeline(null) and state(null) are called after a completed seek only when
        // events_feature_not_supported is set.
        if (events_feature_not_supported) {
            archiveControl.timeline(null);
            archiveControl.state(null);
        }
    }

    @Override public void failed(Response response) {
        loading_progress.seekFailed();
    }

    @Override public void reset(Response response) {
        loading_progress.complete();
    }
};

/**
 * Reports the selection once; the dismiss that follows runs onDismiss, where listener_notified
 * stops a cancellation from also being sent and undoing the seek.
 */
void onAcceptButtonClick() {
    if (!listener_notified) {
        reusage_opened_archive = true;
        listener.onSelectArchive(getSelectedDate(), getSelectedTime());
        listener_notified = true;
    }
    dialog.dismiss();
}

/**
 * Detaches the archive listeners, then restores the opening position before reporting
 * cancellation.
 */
void onCancelButtonClick() {
    stopArchivePreview();

    if (!listener_notified) {
        archiveControl.seek(open_for_date, open_with_timestamp, null);
        listener.onCancel();
        listener_notified = true;
    }
    dialog.dismiss();
}

/**
 * Runs on every dismissal, including those not caused by a button. If no button has notified the
 * listener yet, it restores the opening position and reports cancellation. It then detaches the
 * frame, archive and wheel listeners.
 */
private void cancelDialog() {
    cancel_dialog = true;
    videoView.setFrameListener(null);
    if (!listener_notified) {
        archiveControl.seek(open_for_date, open_with_timestamp, null);
        listener.onCancel();
        listener_notified = true;
    }

    stopArchivePreview();
    resetAllWheelsListeners();
    // Unbinding nulls every bound view field, and a second unbind throws, so this must run only
    // once per dialog.
    unbinder.unbind();
}

@Override public void onDismiss(DialogInterface dialog) {
    cancelDialog();
}

}
