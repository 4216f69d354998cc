package dssl.client.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cyclicWheelWrapsAndPlainWheelIgnoresIndexesOutsideTheRange() {
        WheelView wheel = new WheelView(context);
        wheel.setViewAdapter(new WheelAdapters.ArrayWheelAdapter<>(context, new String[]{"Jan", "Feb", "Mar"}));
        List<int[]> changes = new ArrayList<>();
        wheel.addChangingListener((w, oldValue, newValue) -> changes.add(new int[]{oldValue, newValue}));

        wheel.setCurrentItem(5);
        assertEquals(0, wheel.getCurrentItem());
        wheel.setCyclic(true);
        wheel.setCurrentItem(-1);
        assertEquals(2, wheel.getCurrentItem());
        wheel.setCurrentItem(4);
        assertEquals(1, wheel.getCurrentItem());
        assertEquals(2, changes.size());
        assertEquals(2, changes.get(1)[0]);
        assertEquals(1, changes.get(1)[1]);
    }

    @Test
    public void shrinkingTheDayRangeMovesTheSelectionToTheLastDay() {
        WheelView wheel = new WheelView(context);
        WheelAdapters.NumericWheelAdapter days = new WheelAdapters.NumericWheelAdapter(context, 1, 31, "%02d");
        wheel.setViewAdapter(days);
        wheel.setCurrentItem(30);

        days.setMaxValue(28);

        assertEquals(28, days.getItemsCount());
        assertEquals(27, wheel.getCurrentItem());
        assertEquals("28", ((TextView) days.getItem(27, null, null)).getText().toString());
        assertNull(days.getItem(28, null, null));
    }
}
