/*
 * Contract for list entries: type codes, a group flag, content equality and an ordering used
 * between items of one item type.
 */
package dssl.client.common.interfaces;

public interface ListingItem {
    int getItemType();
    int getGroupType();
    boolean isGroup();
    boolean areContentsTheSame(ListingItem item);
    int deepCompareTo(ListingItem item);
}
