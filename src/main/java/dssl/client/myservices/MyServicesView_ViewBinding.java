/*
 * Binds the views of the services screen layout to MyServicesView fields and later clears them.
 * The constructor looks up each view by id in source and stores it on target. unbind nulls the
 * same fields and works once per binding, so construction must come before it.
 */
package dssl.client.myservices;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;

public class MyServicesView_ViewBinding implements Unbinder {
    private MyServicesView target;

    @UiThread
    public MyServicesView_ViewBinding(MyServicesView target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view found has another class,
        // so a layout without one of these ids fails here, not later when the field is used.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.services_content, "field 'recyclerView'", RecyclerView.class);
        target.topBarLayout = Utils.findRequiredView(source, R.id.top_bar, "field 'topBarLayout'");
        target.totalPrice = Utils.findRequiredViewAsType(source, R.id.total_price, "field 'totalPrice'", TextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_indicator, "field 'progressBar'", ProgressBar.class);
        target.infoLayout = Utils.findRequiredViewAsType(source, R.id.info_layout, "field 'infoLayout'", ConstraintLayout.class);
        target.noServicesImageView = Utils.findRequiredViewAsType(source, R.id.myservices_plaque_icon, "field 'noServicesImageView'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MyServicesView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing this.target first makes a second unbind fail on the null check above instead of
        // nulling the fields again.
        this.target = null;

        target.recyclerView = null;
        target.topBarLayout = null;
        target.totalPrice = null;
        target.progressBar = null;
        target.infoLayout = null;
        target.noServicesImageView = null;
    }
}
