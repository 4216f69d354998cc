package dssl.client.billing;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.work.impl.WorkManagerInitializer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.Start;
import dssl.client.cloud.CloudDevicesTest;
import dssl.client.db.MainDatabase;
import dssl.client.navigationbar.TrassirNavigationRouter;
import dssl.client.restful.Cloud;
import stubs.servers.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A stored unconfirmed purchase is confirmed and removed; the balance row's route opens
 * billing with the cloud's items at the store's prices; buying is refused by the (unpaid) store;
 * promo codes: malformed, wrong and valid.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void billing() throws Exception {
        Stubs stubs = Stubs.start();
        try {
            // A purchase the store took (paid, set by this test) but the cloud has not confirmed yet
            stubs.cloud.paidTokens.add("token-1");
            query(() -> MainDatabase.getInstance().getPurchaseDao().insert(
                    new Purchase("GPA.1", "dssl.client", "balance_100", "1", "0", "", "token-1")));
            // what Android does at the start for work-runtime's manifest entry (Robolectric does not)
            Robolectric.setupContentProvider(WorkManagerInitializer.class);
            Activity a = CloudDevicesTest.launchSignedIn(stubs);
            Cloud cloud = Cloud.getInstance();
            assertTrue(Start.until(() -> query(() -> MainDatabase.getInstance().getPurchaseDao().getAll().blockingGet()).isEmpty(), 30_000));
            // A login turns the pay system off (CloudResponseParser), which leaves the balance
            // row without its tap; billing opens the way that tap opens it.
            new TrassirNavigationRouter().navigateToBillingScreen();
            Start.until(() -> MainActivity.current_screen instanceof BillingScreen && texts(a, "$5.00").size() == 1, 30_000);
            assertTrue(MainActivity.current_screen instanceof BillingScreen);
            LinearLayout items = a.findViewById(R.id.available_purchases_list);
            assertEquals(2, items.getChildCount());
            assertEquals(1, texts(a, "$5.00").size());
            items.getChildAt(0).performClick();
            Start.until(() -> texts(a, a.getString(R.string.billing_consume_request_failure_hint)).size() == 1, 30_000);
            assertEquals(1, texts(a, a.getString(R.string.billing_consume_request_failure_hint)).size());
            PromocodeView promo = a.findViewById(R.id.promo_code_view);
            EditText code = (EditText) promo.getChildAt(0);
            code.setText("bad");
            promo.getChildAt(1).performClick();
            Start.idle(1500);
            assertEquals(0, texts(a, a.getString(R.string.promo_code_unsuccess)).size());
            code.setText("WRONGCODE1");
            promo.getChildAt(1).performClick();
            Start.until(() -> texts(a, a.getString(R.string.promo_code_unsuccess)).size() == 1, 30_000);
            assertEquals(1, texts(a, a.getString(R.string.promo_code_unsuccess)).size());
            code.setText("WELCOME100");
            promo.getChildAt(1).performClick();
            Start.until(() -> texts(a, a.getString(R.string.promo_code_success)).size() == 1 && Math.abs(cloud.getUserBalance() - 1700f) < 0.01f, 30_000);
            assertEquals(1, texts(a, a.getString(R.string.promo_code_success)).size());
            assertEquals("", code.getText().toString());
            // 1500 + 100 bought earlier (confirmed at start) + 100 from the code
            assertEquals(1700f, cloud.getUserBalance(), 0.01f);
        } finally {
            stubs.stop();
        }
    }

    private static <T> T query(Callable<T> q) {
        try {
            return Executors.newSingleThreadExecutor().submit(q).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ArrayList<View> texts(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
