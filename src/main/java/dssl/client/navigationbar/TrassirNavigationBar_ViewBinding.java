/*
 * Binds the fragment's optional background image from the inflated layout and clears it on unbind.
 * Because the target is nulled on the first unbind, a second call throws IllegalStateException.
 */
package dssl.client.navigationbar;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;

public class TrassirNavigationBar_ViewBinding implements Unbinder {
  private TrassirNavigationBar target;

  @UiThread
  public TrassirNavigationBar_ViewBinding(TrassirNavigationBar target, View source) {
    this.target = target;

    // The optional lookup leaves the field null when the layout has no such view.
    target.backgroundImage = Utils.findOptionalViewAsType(source, R.id.navigation_drawer_background, "field 'backgroundImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TrassirNavigationBar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backgroundImage = null;
  }
}
