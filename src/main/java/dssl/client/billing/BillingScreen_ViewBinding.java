/*
 * ButterKnife binding that fills BillingScreen's promoView and availablePurchases from the
 * inflated layout and clears them on unbind; a missing view or one of the wrong type makes the
 * lookup throw.
 */
package dssl.client.billing;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;

public class BillingScreen_ViewBinding implements Unbinder {
  private BillingScreen target;

  @UiThread
  public BillingScreen_ViewBinding(BillingScreen target, View source) {
    this.target = target;

    target.promoView = Utils.findRequiredViewAsType(source, R.id.promo_code_view, "field 'promoView'", PromocodeView.class);
    target.availablePurchases = Utils.findRequiredViewAsType(source, R.id.available_purchases_list, "field 'availablePurchases'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BillingScreen target = this.target;
    // A binding can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.promoView = null;
    target.availablePurchases = null;
  }
}
