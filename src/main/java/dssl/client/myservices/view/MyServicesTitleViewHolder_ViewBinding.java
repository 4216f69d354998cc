/*
 * Binds the separator title TextView of MyServicesTitleViewHolder by id and clears it on unbind.
 */
package dssl.client.myservices.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dssl.client.R;

public class MyServicesTitleViewHolder_ViewBinding implements Unbinder {
    private MyServicesTitleViewHolder target;

    @UiThread
    public MyServicesTitleViewHolder_ViewBinding(MyServicesTitleViewHolder target, View source) {
        this.target = target;

        // Throws if separator_title is absent from source or is not a TextView.
        target.summaryItemTitle = Utils.findRequiredViewAsType(source, R.id.separator_title, "field 'summaryItemTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MyServicesTitleViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before clearing the field makes any repeat unbind fail on the check
        // above.
        this.target = null;

        target.summaryItemTitle = null;
    }
}
