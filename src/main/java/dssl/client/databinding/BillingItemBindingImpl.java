/*
 * Concrete binding for billing_item that copies a PaymentItem's price, subtitle and title strings
 * into the three text views. setProduct and invalidateAll set bits in mDirtyFlags under the object
 * lock and request a rebind. executeBindings later takes and clears those flags; when bit 0x1
 * (product set) or bit 0x2 (full refresh) is present, it pushes the product's strings to the
 * views, or nulls when no product is set. Fields of the product are not observed, so changing a
 * PaymentItem in place shows only after setProduct or invalidateAll.
 */
package dssl.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dssl.client.R;

public class BillingItemBindingImpl extends BillingItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The separator has an id but no binding expression. Index 4 puts it in the array slot
        // that the constructor casts to View.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.separator, 4);
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;

    public BillingItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a five-slot array: 0 is the root layout, 1 the title, 2 the price, 3
        // the subtitle and 4 the separator.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private BillingItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.view.View) bindings[4]
            );
        // Tags are cleared on the views now held in fields, and setRootTag marks the root with
        // this binding.
        this.billingItemPrice.setTag(null);
        this.billingItemSubtitle.setTag(null);
        this.billingItemTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Starts with everything pending, so the first executeBindings writes the product values,
        // or empty text if none is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces all flags with 0x2, the full-refresh bit, which executeBindings treats
                // the same as a product change.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a change has not yet been written to the views.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is the only variable handled here. Other ids return false so callers can tell the
        // variable was not accepted.
        if (1 == variableId) {
            setProduct((dssl.client.billing.PaymentItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProduct(@Nullable dssl.client.billing.PaymentItem Product) {
        this.mProduct = Product;
        synchronized(this) {
            // ORs in 0x1 rather than assigning, so a pending 0x2 full refresh is kept.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The layout observes no fields of product, so no field change needs a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared in one locked step. A setProduct that lands after this
        // sets a fresh bit and requests its own rebind.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String productPrice = null;
        java.lang.String productSubtitle = null;
        java.lang.String productTitle = null;
        dssl.client.billing.PaymentItem product = mProduct;

        // Mask 0x3 covers both bits. For example, after invalidateAll the flags are 0x2, and 0x2 &
        // 0x3 is nonzero, so the views are rewritten.
        if ((dirtyFlags & 0x3L) != 0) {



                if (product != null) {
                    // read product.price
                    productPrice = product.price;
                    // read product.subtitle
                    productSubtitle = product.subtitle;
                    // read product.title
                    productTitle = product.title;
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.billingItemPrice, productPrice);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.billingItemSubtitle, productSubtitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.billingItemTitle, productTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
