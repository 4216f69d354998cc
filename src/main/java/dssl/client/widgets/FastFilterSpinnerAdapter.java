/*
 * Spinner adapter that pairs each label with the icon at the same index in the fast_filters array
 * resource. The closed spinner shows only the icon, and the drop-down rows show the icon and the
 * label. A flag set at construction stays on until resetCreatedFlag clears it.
 */
package dssl.client.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dssl.client.R;

public class FastFilterSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * The labels, indexed in parallel with imgs.
     */
    String objects[];
    private Context context;
    /**
     * True from construction until resetCreatedFlag is called.
     */
    private boolean just_created = false;

    /**
     * Icon resource ids, looked up by adapter position.
     */
    TypedArray imgs;
    public FastFilterSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        this.context = context;
        imgs = context.getResources().obtainTypedArray(R.array.fast_filters);
        just_created = true;
    }



    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getDropdownView(position, cnvtView, prnt);
    }

    @Override
    @NonNull
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getActionbarView(pos, cnvtView, prnt);
    }

    /**
     * Reuses convertView when one is given. The icon is set only if the layout contains
     * filter_icon.
     */
    public View getActionbarView(int position, View convertView, ViewGroup parent) {
        View view;

        if(convertView == null) {
            LayoutInflater inflator = LayoutInflater.from(context);
            view = inflator.inflate(R.layout.fast_filter_actionbar_item_view, parent, false);
        } else {
            view = convertView;
        }

        ImageView filterIcon = (ImageView) view.findViewById(R.id.filter_icon);
        if (filterIcon != null) {
            // A position with no entry in the array gives -1 as the resource id.
            filterIcon.setImageResource(imgs.getResourceId(position, -1));
        }

        return view;
    }

    public View getDropdownView(int position, View convertView, ViewGroup parent) {
        // Returns null for a position past the end of the labels or one with a null label, instead
        // of inflating a row.
        if((position >= this.objects.length) || (this.objects[position] == null)) {
            return null;
        }

        View view;

        if(convertView == null)  {
            LayoutInflater inflator = LayoutInflater.from(context);
            view = inflator.inflate(R.layout.fast_filter_dropdown_item_view, parent, false);
        } else {
            view = convertView;
        }

        ImageView filterIcon = (ImageView) view.findViewById(R.id.filter_icon);
        filterIcon.setImageResource(imgs.getResourceId(position, -1));
        TextView filterLabel = (TextView) view.findViewById(R.id.filter_label);
        // The label is made visible on every row, because the same item layout may hide it.
        filterLabel.setVisibility(View.VISIBLE);
        filterLabel.setText(this.objects[position]);

        return view;
    }

    public boolean isJustCreated() {
        return just_created;
    }

    public void resetCreatedFlag() {
        just_created = false;
    }
}
