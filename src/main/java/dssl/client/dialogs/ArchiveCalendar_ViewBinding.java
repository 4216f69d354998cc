/*
 * Connects ArchiveCalendar's view fields to views found by resource id in the inflated dialog
 * layout, and releases them again. The constructor assigns every field, and
 * Utils.findRequiredViewAsType throws if a view is missing or has the wrong type, so the layout
 * and the fields must stay in step. unbind nulls the target's fields and drops the stored target,
 * so a binding can be released only once.
 */
package dssl.client.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.widgets.DownscaleLayout;
import dssl.client.widgets.TimelineMini;
import dssl.client.widgets.WheelView;

public class ArchiveCalendar_ViewBinding implements Unbinder {
  private ArchiveCalendar target;

  @UiThread
  public ArchiveCalendar_ViewBinding(ArchiveCalendar target, View source) {
    this.target = target;

    target.timeline = Utils.findRequiredViewAsType(source, R.id.ArchiveSmallTimeline, "field 'timeline'", TimelineMini.class);
    target.archive_time = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'archive_time'", TextView.class);
    target.archive_date = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'archive_date'", TextView.class);
    target.hours = Utils.findRequiredViewAsType(source, R.id.hour, "field 'hours'", WheelView.class);
    target.minutes = Utils.findRequiredViewAsType(source, R.id.min, "field 'minutes'", WheelView.class);
    target.seconds = Utils.findRequiredViewAsType(source, R.id.sec, "field 'seconds'", WheelView.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview, "field 'preview'", ImageView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.ConnectingProgress, "field 'progress'", ProgressBar.class);
    target.dayWheel = Utils.findRequiredViewAsType(source, R.id.day, "field 'dayWheel'", WheelView.class);
    target.monthWheel = Utils.findRequiredViewAsType(source, R.id.month, "field 'monthWheel'", WheelView.class);
    target.yearWheel = Utils.findRequiredViewAsType(source, R.id.year, "field 'yearWheel'", WheelView.class);
    target.calendar_layout = Utils.findRequiredViewAsType(source, R.id.ArchiveCalendarDialogLayout, "field 'calendar_layout'", DownscaleLayout.class);
    target.content_layout = Utils.findRequiredViewAsType(source, R.id.ArchiveCalendarLayout, "field 'content_layout'", LinearLayout.class);
    target.preview_layout = Utils.findRequiredViewAsType(source, R.id.ArchivePreview, "field 'preview_layout'", DownscaleLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ArchiveCalendar target = this.target;
    // A second unbind finds the target already cleared and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the dialog's view fields are null, so no callback may touch them after
    // unbinding.
    target.timeline = null;
    target.archive_time = null;
    target.archive_date = null;
    target.hours = null;
    target.minutes = null;
    target.seconds = null;
    target.preview = null;
    target.progress = null;
    target.dayWheel = null;
    target.monthWheel = null;
    target.yearWheel = null;
    target.calendar_layout = null;
    target.content_layout = null;
    target.preview_layout = null;
  }
}
