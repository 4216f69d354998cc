/*
 * Inflates one billing row through its data binding and binds two PaymentItems to it. A blank
 * store price makes the row write the price from micros and the currency code (1990000 micros /
 * 1,000,000 = 1.99 USD → "$1.99"); a non-blank store price is shown unchanged.
 */
package dssl.client.billing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dssl.client.R;
import dssl.client.databinding.BillingItemBinding;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentItemTest {

    @Test
    public void aBillingRowShowsTheStorePriceOrOneWrittenFromMicros() {
        // Inflation uses the app theme so that the layout's themed attributes resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        BillingItemBinding row = BillingItemBinding.inflate(LayoutInflater.from(context));

        row.setProduct(new PaymentItem(new BillingPossiblePurchaseEntity("m1", "Month", "30 days", "", "1990000", "USD")));
        // Pending bindings are applied at once, so the text views are read after they are updated.
        row.executePendingBindings();
        assertEquals("Month", row.billingItemTitle.getText().toString());
        assertEquals("30 days", row.billingItemSubtitle.getText().toString());
        assertEquals("$1.99", row.billingItemPrice.getText().toString());

        row.setProduct(new PaymentItem(new BillingPossiblePurchaseEntity("m1", "Month", "30 days", "2,49 €", "2490000", "EUR")));
        row.executePendingBindings();
        assertEquals("2,49 €", row.billingItemPrice.getText().toString());
    }
}
