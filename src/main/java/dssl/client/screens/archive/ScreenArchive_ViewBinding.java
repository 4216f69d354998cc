/*
 * Butter Knife binding that connects a ScreenArchive to its inflated views and click handlers. The
 * constructor looks up each view by id, assigns it to the matching target field cast to that
 * field's type, and gives clickable views a listener that calls a method on the target. It keeps
 * those clickable views so unbind can detach the listeners and clear every view field, after which
 * the binding cannot be used again.
 */
package dssl.client.screens.archive;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.trassir.android.client.cn.R;

import dssl.client.video.v2.videoview.VideoView2;
import dssl.client.widgets.DragDismissContainer;
import dssl.client.widgets.TimelineView;

public class ScreenArchive_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private ScreenArchive target;

  /**
   * Each of these fields keeps one clickable view so unbind can remove its listener. The names are
   * kept as they stand.
   */
  private View view7f090119;

  private View view7f09002b;

  private View view7f09002c;

  private View view7f090005;

  private View view7f090091;

  private View view7f090096;

  private View view7f090125;

  private View view7f090126;

  @UiThread
  public ScreenArchive_ViewBinding(final ScreenArchive target, View source) {
    this.target = target;

    // The quoted description is used in the IllegalStateException that Butter Knife throws when
    // the id is missing or the view has another type. Every view here is required.
    target.archiveVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'archiveVideoView'", VideoView2.class);
    target.dismissRoot = Utils.findRequiredViewAsType(source, dssl.client.R.id.dismiss_root, "field 'dismissRoot'", DragDismissContainer.class);
    target.controls = Utils.findRequiredViewAsType(source, dssl.client.R.id.controls, "field 'controls'", ViewGroup.class);
    target.timeline = Utils.findRequiredViewAsType(source, dssl.client.R.id.timeline, "field 'timeline'", TimelineView.class);
    // Reused for each clickable view: it is found untyped, cast for the field where there is one,
    // kept in a field and given a listener.
    View view;
    view = Utils.findRequiredView(source, dssl.client.R.id.toggle_play_pause, "field 'playPauseButton' and method 'onClick'");
    target.playPauseButton = Utils.castView(view, dssl.client.R.id.toggle_play_pause, "field 'playPauseButton'", CompoundButton.class);
    view7f090119 = view;
    // Butter Knife's debouncing listener drops a click that arrives before the previous one has
    // been released, so a fast double tap reaches the target once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
    target.speedControl = Utils.findRequiredViewAsType(source, dssl.client.R.id.seek_speed, "field 'speedControl'", SeekBar.class);
    target.archiveSpeedLabel = Utils.findRequiredViewAsType(source, dssl.client.R.id.tv_speed, "field 'archiveSpeedLabel'", TextView.class);
    // The date label, the time label and the calendar button all open the same calendar through
    // showCalendar.
    view = Utils.findRequiredView(source, dssl.client.R.id.tv_date, "field 'archiveDate' and method 'showCalendar'");
    target.archiveDate = Utils.castView(view, dssl.client.R.id.tv_date, "field 'archiveDate'", TextView.class);
    view7f09002b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCalendar();
      }
    });
    view = Utils.findRequiredView(source, dssl.client.R.id.tv_time, "field 'archiveTime' and method 'showCalendar'");
    target.archiveTime = Utils.castView(view, dssl.client.R.id.tv_time, "field 'archiveTime'", TextView.class);
    view7f09002c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCalendar();
      }
    });
    view = Utils.findRequiredView(source, dssl.client.R.id.btn_calendar, "field 'btnCalendar' and method 'showCalendar'");
    target.btnCalendar = Utils.castView(view, dssl.client.R.id.btn_calendar, "field 'btnCalendar'", ImageButton.class);
    view7f090005 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCalendar();
      }
    });
    target.controlOverlay = Utils.findRequiredViewAsType(source, dssl.client.R.id.control_overlay, "field 'controlOverlay'", ViewGroup.class);
    // The four step buttons have no field on the target. Only the listener is bound, and the view
    // is kept for unbind.
    view = Utils.findRequiredView(source, dssl.client.R.id.btn_bwd_frame, "method 'stepBackwardByFrame'");
    view7f090091 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepBackwardByFrame();
      }
    });
    view = Utils.findRequiredView(source, dssl.client.R.id.btn_fwd_frame, "method 'stepForwardByFrame'");
    view7f090096 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepForwardByFrame();
      }
    });
    view = Utils.findRequiredView(source, dssl.client.R.id.btn_fwd_record, "method 'stepForwardByRecord'");
    view7f090125 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepForwardByRecord();
      }
    });
    view = Utils.findRequiredView(source, dssl.client.R.id.btn_bwd_record, "method 'stepBackwardByRecord'");
    view7f090126 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stepBackwardByRecord();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ScreenArchive target = this.target;
    // A second call throws instead of clearing twice. The target is taken into a local variable
    // first so this field can be nulled before the view fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.archiveVideoView = null;
    target.dismissRoot = null;
    target.controls = null;
    target.timeline = null;
    target.playPauseButton = null;
    target.speedControl = null;
    target.archiveSpeedLabel = null;
    target.archiveDate = null;
    target.archiveTime = null;
    target.btnCalendar = null;
    target.controlOverlay = null;

    // Removing the listeners breaks each view's reference to the target held through the anonymous
    // listeners.
    view7f090119.setOnClickListener(null);
    view7f090119 = null;
    view7f09002b.setOnClickListener(null);
    view7f09002b = null;
    view7f09002c.setOnClickListener(null);
    view7f09002c = null;
    view7f090005.setOnClickListener(null);
    view7f090005 = null;
    view7f090091.setOnClickListener(null);
    view7f090091 = null;
    view7f090096.setOnClickListener(null);
    view7f090096 = null;
    view7f090125.setOnClickListener(null);
    view7f090125 = null;
    view7f090126.setOnClickListener(null);
    view7f090126 = null;
  }
}
