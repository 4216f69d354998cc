/*
 * Feeds a RecyclerView from a SortedList of listing items. The list keeps the items in the order
 * set by their compareTo and reports changes to this adapter through a batched callback. Each
 * item's type doubles as its view type: 1101 inflates a section title, 1102 to 1104 share the
 * service row layout, and any other value throws. Each public mutator wraps its change in
 * begin/endBatchedUpdates, so the RecyclerView receives merged notifications instead of one per
 * element.
 */
package dssl.client.myservices;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import dssl.client.R;
import dssl.client.common.AbstractListingItem;
import dssl.client.myservices.entity.HeaderItem;
import dssl.client.myservices.entity.ServiceEntity;
import dssl.client.myservices.view.MyServicesItemViewHolder;
import dssl.client.myservices.view.MyServicesTitleViewHolder;

import java.util.List;

public class MyServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Display order comes from AbstractListingItem.compareTo, not from the order in which callers
     * add items.
     */
    private SortedList<AbstractListingItem> dataset;
    private MyServicesContracts.ServiceItemClickListener clickListener;

    public MyServicesAdapter(MyServicesContracts.ServiceItemClickListener clickListener) {
        super();
        this.clickListener = clickListener;

        // SortedList relies on this callback for three things: compare places items,
        // areItemsTheSame (equals) spots the same item arriving again, and areContentsTheSame
        // decides whether that existing row needs rebinding.
        SortedListAdapterCallback<AbstractListingItem> adapterCallback = new SortedListAdapterCallback<AbstractListingItem>(this) {

            @Override
            public int compare(AbstractListingItem abstractListingItem, AbstractListingItem abstractListingItem1) {
                return abstractListingItem.compareTo(abstractListingItem1);
            }

            @Override
            public boolean areContentsTheSame(AbstractListingItem abstractListingItem, AbstractListingItem abstractListingItem1) {
                return abstractListingItem.areContentsTheSame(abstractListingItem1);
            }

            @Override
            public boolean areItemsTheSame(AbstractListingItem abstractListingItem, AbstractListingItem abstractListingItem1) {
                return abstractListingItem.equals(abstractListingItem1);
            }
        };

        // BatchedCallback holds notifications back until endBatchedUpdates and coalesces
        // consecutive changes of the same kind.
        dataset = new SortedList<>(AbstractListingItem.class, new SortedList.BatchedCallback<>(adapterCallback));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int res;
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            // section title
            case 1101:
                res = R.layout.myservices_title;
                viewHolder = new MyServicesTitleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(res, viewGroup, false));
                break;
            // cloud channel, TRASSIR server channel, merged camera
            case 1102:
            case 1103:
            case 1104:
                res = R.layout.myservices_item;
                viewHolder = new MyServicesItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(res, viewGroup, false));
                break;
            default:
                // The switch covers exactly the types that onBindViewHolder handles, so an item
                // reporting any other type fails here, when its holder is created.
                throw new RuntimeException("Illegal item type to show in services");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AbstractListingItem item = dataset.get(position);

        // Switches on the item's own type, the same value getItemViewType returned, so the casts
        // pair a HeaderItem with a title holder and a ServiceEntity with a row holder.
        switch (item.getItemType()) {
            case 1101:
                HeaderItem titleItem = (HeaderItem) item;
                MyServicesTitleViewHolder headerHolder = (MyServicesTitleViewHolder) holder;
                headerHolder.setTitle(titleItem.getHeaderTitle());
                break;
            case 1102:
            case 1103:
            case 1104:
                ServiceEntity entity = (ServiceEntity) item;
                MyServicesItemViewHolder itemHolder = (MyServicesItemViewHolder) holder;
                itemHolder.fillWithEntity(entity);
                // Set on every bind because holders are recycled across positions.
                itemHolder.bindClickListener(clickListener);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return dataset == null ? 0 : dataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dataset.get(position).getItemType();
    }

    public void add(AbstractListingItem serviceEntity) {
        dataset.beginBatchedUpdates();
        dataset.add(serviceEntity);
        dataset.endBatchedUpdates();
    }

    public void addAll(List<AbstractListingItem> listOfItems) {
        dataset.beginBatchedUpdates();
        dataset.addAll(listOfItems);
        dataset.endBatchedUpdates();
    }

    public void remove(AbstractListingItem entity) {
        dataset.beginBatchedUpdates();
        dataset.remove(entity);
        dataset.endBatchedUpdates();
    }

    public void removeAll(List<AbstractListingItem> listOfItems) {
        dataset.beginBatchedUpdates();
        for (AbstractListingItem item : listOfItems) {
            // Goes through remove for each element. SortedList.remove locates the item using
            // compare and ignores any item that is not present.
            remove(item);
        }
        dataset.endBatchedUpdates();
    }

    public void removeAt(int index) {
        dataset.beginBatchedUpdates();
        // The index refers to the sorted order, not the order in which items were added.
        dataset.removeItemAt(index);
        dataset.endBatchedUpdates();
    }

    public void replaceAll(List<AbstractListingItem> listOfItems) {
        dataset.beginBatchedUpdates();
        // Clearing and refilling inside one batch lets the RecyclerView see the swap as a single
        // update.
        dataset.clear();
        dataset.addAll(listOfItems);
        dataset.endBatchedUpdates();
    }
}
