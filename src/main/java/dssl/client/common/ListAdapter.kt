/*
 * Backs a list widget with a fixed list of items, leaving subclasses only to fill in each row.
 * getView supplies a row view and passes it with its position to bindView.
 */
package dssl.client.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.annotation.LayoutRes

abstract class ListAdapter<T>(
    context: Context, private val data: List<T>, @LayoutRes private val itemLayout: Int
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses the recycled row when one is given, or else inflates a new one. Passing parent
        // without attaching gives the row the parent's layout params and leaves adding it to the
        // list widget.
        val view = if (convertView != null) convertView else {
            inflater.inflate(itemLayout, parent, false)
        }

        bindView(view, position)

        return view
    }

    /**
     * An out-of-range position throws from the list index.
     */
    override fun getItem(position: Int): T = data[position]

    override fun getCount(): Int = data.size

    protected abstract fun bindView(view: View, position: Int)

    override fun getItemId(position: Int): Long = position.toLong()
}
