package dssl.client.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapters that give a WheelView its rows: a range of numbers or an array of values, each shown
 * as one line of centred text.
 */
public final class WheelAdapters {

    private WheelAdapters() { }

    public interface WheelViewAdapter {
        int getItemsCount();

        /**
         * The row view of index, reusing cachedView when it is given; null for an index outside
         * 0..getItemsCount()-1.
         */
        View getItem(int index, View cachedView, ViewGroup parent);

        void registerDataSetObserver(DataSetObserver observer);

        void unregisterDataSetObserver(DataSetObserver observer);
    }

    /**
     * Rows are TextViews holding getItemText(index), sized by setTextSize (in sp).
     */
    public abstract static class AbstractWheelTextAdapter implements WheelViewAdapter {
        public static final int DEFAULT_TEXT_SIZE = 18;

        protected final Context context;
        private int textSize = DEFAULT_TEXT_SIZE;
        private final List<DataSetObserver> observers = new ArrayList<>();

        protected AbstractWheelTextAdapter(Context context) {
            this.context = context;
        }

        protected abstract CharSequence getItemText(int index);

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public int getTextSize() {
            return textSize;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            if (index < 0 || index >= getItemsCount())
                return null;
            TextView textView = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
            // Rows are measured outside a parent; a re-used row re-lays out its text on setText.
            if (textView.getLayoutParams() == null)
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(getItemText(index));
            configureTextView(textView);
            return textView;
        }

        /**
         * Called for every row after its text is set; the text keeps the theme's colour.
         * Subclasses change the look here.
         */
        protected void configureTextView(TextView textView) {
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            textView.setLines(1);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }

        protected void notifyDataChangedEvent() {
            for (DataSetObserver observer : new ArrayList<>(observers))
                observer.onChanged();
        }
    }

    /**
     * The numbers minValue..maxValue, both included; index 0 is minValue.
     */
    public static class NumericWheelAdapter extends AbstractWheelTextAdapter {
        private int minValue;
        private int maxValue;
        private final String format;

        public NumericWheelAdapter(Context context, int minValue, int maxValue) {
            this(context, minValue, maxValue, null);
        }

        /**
         * format is a String.format pattern such as "%02d"; null shows the plain number.
         */
        public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
            super(context);
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.format = format;
        }

        public void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
            notifyDataChangedEvent();
        }

        @Override
        public int getItemsCount() {
            return Math.max(0, maxValue - minValue + 1);
        }

        @Override
        protected CharSequence getItemText(int index) {
            if (index < 0 || index >= getItemsCount())
                return null;
            int value = minValue + index;
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
    }

    public static class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
        private final T[] items;

        public ArrayWheelAdapter(Context context, T[] items) {
            super(context);
            this.items = items;
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            if (index < 0 || index >= items.length)
                return null;
            T item = items[index];
            return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
        }
    }
}
