/*
 * Entry values come from a string array resource, and setValue stores the choice and persists it
 * as a string. onCreateView builds a horizontal scroll view holding an empty row; onBindView
 * refills that row on each bind with one 48 dp square tab per value, looks up a drawable by the
 * value's name and colours the tab equal to the current value.
 */
package dssl.client.widgets;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import dssl.client.R;

/**
 * A preference that shows its choices as a row of tabs, one per entry value, each with the
 * drawable named like the value (a template pattern has an icon of its own name). Tapping a tab
 * chooses its value, unless the change listener refuses it.
 */
public class TabsPreference extends Preference {

    /**
     * Empty until setEntryValues is called, so until then no tabs are shown.
     */
    private CharSequence[] entryValues = new CharSequence[0];
    private String value;

    public TabsPreference(Context context) {
        this(context, null);
    }

    public TabsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntryValues(int entryValuesResId) {
        entryValues = getContext().getResources().getTextArray(entryValuesResId);
        // notifyChanged makes the preference rebind, which rebuilds the tabs from the new values.
        notifyChanged();
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public void setValue(String value) {
        this.value = value;
        // Stored under the preference's key when the preference is persistent.
        persistString(value);
        notifyChanged();
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current value is the fallback if nothing was stored; otherwise
        // defaultValue must be a String or null, or the cast fails.
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        LinearLayout tabs = new LinearLayout(getContext());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(tabs);
        return scroll;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Relies on the view built in onCreateView: a scroll view whose only child is the row of
        // tabs.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) view).getChildAt(0);
        // A view can be bound again, so the old tabs are removed before the new ones are added.
        tabs.removeAllViews();
        int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        for (CharSequence entry : entryValues) {
            final String entryValue = entry.toString();
            ImageView tab = new ImageView(getContext());
            // getIdentifier returns 0 when no drawable has that name; such a tab has no image but
            // keeps its content description.
            int icon = getContext().getResources().getIdentifier(entryValue, "drawable", getContext().getPackageName());
            if (icon != 0)
                tab.setImageResource(icon);
            tab.setContentDescription(entryValue);
            // Padding is an eighth of the tab size: at density 2 a 96 px tab gets 12 px on each
            // side.
            tab.setPadding(size / 8, size / 8, size / 8, size / 8);
            tab.setBackgroundColor(entryValue.equals(value) ? selectedColor : Color.TRANSPARENT);
            tab.setOnClickListener(v -> {
                // Tapping the selected tab does nothing, and a listener returning false keeps the
                // old value; otherwise setValue rebinds, moving the highlight to the tapped tab.
                if (!entryValue.equals(value) && callChangeListener(entryValue))
                    setValue(entryValue);
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(size, size));
        }
    }
}
