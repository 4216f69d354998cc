/*
 * Binds the six views of a services list row to MyServicesItemViewHolder fields by id and clears
 * them again on unbind. The thumbnail id comes from a different R class than the others, so that
 * layout id must exist in that resource set.
 */
package dssl.client.myservices.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;
import dssl.client.widgets.ThumbnailView;

public class MyServicesItemViewHolder_ViewBinding implements Unbinder {
    private MyServicesItemViewHolder target;

    @UiThread
    public MyServicesItemViewHolder_ViewBinding(MyServicesItemViewHolder target, View source) {
        this.target = target;

        // healthIndicatorView is typed as a plain View, so it is fetched without a class check.
        // The other lookups also throw if the view found has another class.
        target.healthIndicatorView = Utils.findRequiredView(source, R.id.health_indicator, "field 'healthIndicatorView'");
        target.thumbnailView = Utils.findRequiredViewAsType(source, com.trassir.android.client.cn.R.id.channel_thumbnail, "field 'thumbnailView'", ThumbnailView.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
        target.tariffView = Utils.findRequiredViewAsType(source, R.id.tariff, "field 'tariffView'", TextView.class);
        target.archiveDepthView = Utils.findRequiredViewAsType(source, R.id.archive_depth, "field 'archiveDepthView'", TextView.class);
        target.priceView = Utils.findRequiredViewAsType(source, R.id.price, "field 'priceView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MyServicesItemViewHolder target = this.target;
        // A second unbind throws here, because the first one already nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.healthIndicatorView = null;
        target.thumbnailView = null;
        target.nameView = null;
        target.tariffView = null;
        target.archiveDepthView = null;
        target.priceView = null;
    }
}
