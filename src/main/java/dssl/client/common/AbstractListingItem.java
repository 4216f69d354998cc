/*
 * Gives listing items a natural order by group type, with a group header placed just before the
 * plain items of its own group type. Two plain items of the same item type are ranked by the
 * subclass's deepCompareTo.
 */
package dssl.client.common;

import androidx.annotation.NonNull;

import dssl.client.common.interfaces.ListingItem;

public abstract class AbstractListingItem implements ListingItem, Comparable {

    @Override
    public int compareTo(@NonNull Object o) {
        // Any object that is not a ListingItem counts as smaller, so this item sorts after it.
        if (!(o instanceof ListingItem)) {
            return 1;
        }
        ListingItem item = (ListingItem) o;
        boolean thisIsGroup = isGroup();
        boolean objIsGroup = item.isGroup();
        if ( thisIsGroup && objIsGroup) {
            return ((Integer)getGroupType()).compareTo(item.getGroupType());
        }
        // A header against an item of its own group type returns -1, so the header comes first.
        // For example, group type 2 against an item of group type 2 gives -1, while group type 1
        // against group type 2 also gives -1.
        if (thisIsGroup && !objIsGroup) {
            if (getGroupType() == item.getGroupType())
                return -1;
            return ((Integer)getGroupType()).compareTo(item.getGroupType());
        }
        if (!thisIsGroup && objIsGroup) {
            if (getGroupType() == item.getGroupType())
                return 1;
            return ((Integer)getGroupType()).compareTo(item.getGroupType());
        }
        // When item types differ, the result falls back to group type. Two plain items with
        // different item types but the same group type therefore compare as 0.
        if (getItemType() == item.getItemType())  {
            return deepCompareTo(item);
        }
        return ((Integer)getGroupType()).compareTo(item.getGroupType());
    }
}
