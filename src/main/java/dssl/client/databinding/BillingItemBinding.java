/*
 * Base data binding for the billing_item layout. It holds the layout's three text views, its
 * separator view and the bound PaymentItem, and offers static factories. The inflate overloads
 * without a DataBindingComponent use DataBindingUtil's default component, and those without a
 * parent inflate the view detached. bind wraps a view that is already inflated. setProduct is left
 * to the concrete subclass, which stores mProduct and schedules a rebind.
 */
package dssl.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import dssl.client.R;
import dssl.client.billing.PaymentItem;

public abstract class BillingItemBinding extends ViewDataBinding {

    @NonNull
    public final TextView billingItemPrice;

    @NonNull
    public final TextView billingItemSubtitle;

    @NonNull
    public final TextView billingItemTitle;

    @NonNull
    public final View separator;

    /**
     * Stored by the subclass's setProduct, which also marks the binding dirty; getProduct only
     * reads it back.
     */
    @Bindable
    protected PaymentItem mProduct;

    /**
     * The local field count is passed to ViewDataBinding unchanged. The views arrive already
     * looked up by the subclass from its bindings array.
     */
    protected BillingItemBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            TextView billingItemPrice, TextView billingItemSubtitle, TextView billingItemTitle, View separator) {
        super(_bindingComponent, _root, _localFieldCount);
        this.billingItemPrice = billingItemPrice;
        this.billingItemSubtitle = billingItemSubtitle;
        this.billingItemTitle = billingItemTitle;
        this.separator = separator;
    }

    public abstract void setProduct(@Nullable PaymentItem product);

    @Nullable
    public PaymentItem getProduct() {
        return mProduct;
    }

    @NonNull
    public static BillingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BillingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable DataBindingComponent component) {
        return DataBindingUtil.<BillingItemBinding>inflate(inflater, R.layout.billing_item, root, attachToRoot,
                component);
    }

    @NonNull
    public static BillingItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static BillingItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent component) {
        // A null parent with attachToRoot false returns the inflated root unattached to any view
        // group.
        return DataBindingUtil.<BillingItemBinding>inflate(inflater, R.layout.billing_item, null, false, component);
    }

    public static BillingItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static BillingItemBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
        // Looks up or creates the binding for a view inflated from billing_item and casts it to
        // this type.
        return (BillingItemBinding) bind(component, view, R.layout.billing_item);
    }
}
