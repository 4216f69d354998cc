/*
 * Looks up the three views that ScreenReview uses by resource id in the given root and assigns
 * them to its fields; findRequiredViewAsType throws, naming the field, when a view is missing or
 * of the wrong type. unbind nulls those fields and works only once.
 */
package dssl.client.screens;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.video.TemplateItemsPanel;
import dssl.client.widgets.DragDismissContainer;

public class ScreenReview_ViewBinding implements Unbinder {
  private ScreenReview target;

  @UiThread
  public ScreenReview_ViewBinding(ScreenReview target, View source) {
    this.target = target;

    target.review_layout = Utils.findRequiredViewAsType(source, R.id.template_holder, "field 'review_layout'", FrameLayout.class);
    target.panel = Utils.findRequiredViewAsType(source, R.id.TemplatesPanelFrame, "field 'panel'", TemplateItemsPanel.class);
    target.dismissRoot = Utils.findRequiredViewAsType(source, R.id.dismiss_root, "field 'dismissRoot'", DragDismissContainer.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScreenReview target = this.target;
    // A second unbind finds target already nulled and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.review_layout = null;
    target.panel = null;
    target.dismissRoot = null;
  }
}
