package dssl.client.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dssl.client.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomPreferenceTest {
    @Test
    public void coloursSetBeforeTheRowExistsAreAppliedWhenItIsBuilt() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CustomPreference preference = new CustomPreference(context);
        preference.setTitle("Title");
        preference.setSummary("Summary");
        preference.setTitleTextColor(Color.GREEN);
        preference.setTitleTextColor(Color.RED);
        preference.setSummaryTextColor(Color.BLUE);

        View row = preference.getView(null, new FrameLayout(context));

        assertEquals(Color.RED, ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) row.findViewById(android.R.id.summary)).getCurrentTextColor());
        preference.setTitleTextColor(Color.YELLOW);
        assertEquals(Color.YELLOW, ((TextView) row.findViewById(android.R.id.title)).getCurrentTextColor());
    }
}
