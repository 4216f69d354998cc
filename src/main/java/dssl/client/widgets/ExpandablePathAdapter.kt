/*
 * Supplies an animated expandable list with one row per group and one image row per item in that
 * group, both looked up by position in the groups list. Group rows show the group's image and its
 * label text, which is read from a string resource. Child rows show only the item's image. Each
 * row builder inflates a layout only when no recycled view is passed in. The views it finds are
 * kept in a holder stored in the row's tag, so a reused row skips the lookups. setGroups replaces
 * the whole list on the main thread and then asks the list to redraw.
 */
package dssl.client.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import dssl.client.R
import dssl.client.models.ExpandableVendorModel
import dssl.client.models.GroupModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExpandablePathAdapter(
    private var groups: ArrayList<GroupModel>,
    private val context: Context
) : AnimatedExpandableListView.AnimatedExpandableListAdapter() {

    class GroupViewHolder {
        var image: ImageView? = null
        var text: TextView? = null
    }

    class ChildViewHolder {
        var image: ImageView? = null
    }

    override fun areAllItemsEnabled() = true
    override fun hasStableIds() = true

    /**
     * A group whose items list is null counts as having no children, so it expands to nothing.
     */
    override fun getRealChildrenCount(groupPosition: Int) = groups[groupPosition].items?.size ?: 0

    override fun getGroupCount() = groups.size

    override fun getChildId(groupPosition: Int, childPosition: Int) = groups[groupPosition].items[childPosition].id.toLong()

    /**
     * The group's label resource id doubles as its id, so two groups sharing a label get the same
     * id.
     */
    override fun getGroupId(groupPosition: Int) = groups[groupPosition].label.toLong()

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) =  true

    override fun getGroup(position: Int) = groups[position]

    override fun getChild(groupPosition: Int, childPosition: Int): ExpandableVendorModel {
        return groups[groupPosition].items[childPosition]
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val holder: GroupViewHolder
        val view: View
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is attached as its tag. Otherwise the tag must already hold a GroupViewHolder set
        // by an earlier call.
        if (convertView == null) {
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = vi.inflate(R.layout.expandable_list_group, null)
            holder = GroupViewHolder().apply {
                this.image = view.findViewById(R.id.group_image)
                this.text = view.findViewById(R.id.group_label)
            }
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as GroupViewHolder
        }
        val item = getGroup(groupPosition)
        holder.image!!.setImageResource(item.image)
        // label is a string resource id, looked up in the context's resources each time the row is
        // bound.
        holder.text!!.text = context.resources.getString(item.label)
        return view
    }

    override fun getRealChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val holder: ChildViewHolder
        val view : View
        if (convertView == null) {
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = vi.inflate(R.layout.expandable_list_child, null)
            holder = ChildViewHolder().apply {
                this.image = view.findViewById(R.id.child_image)
            }
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ChildViewHolder
        }
        // Only the image is rebound, since the child holder tracks nothing else.
        val item = getChild(groupPosition, childPosition)
        holder.image!!.setImageResource(item.image)
        return view
    }

    fun setGroups(newGroups: ArrayList<GroupModel>) {
        // The swap and notifyDataSetChanged run later on the main thread, so the old list may
        // still be in use right after this returns. Running both in one block keeps the new data
        // and the redraw in step.
        GlobalScope.launch(Dispatchers.Main) {
            groups = newGroups
            notifyDataSetChanged()
        }
    }
}
