/*
 * A list header row that carries a title and a group type. It always reports itself as a group
 * with one fixed item type. Equality and hashing use both fields, while the content check uses
 * only the title.
 */
package dssl.client.myservices.entity;

import dssl.client.common.AbstractListingItem;
import dssl.client.common.interfaces.ListingItem;

public class HeaderItem extends AbstractListingItem {
    private int groupType;
    private String title;

    public HeaderItem(String title, int groupType) {
        this.groupType = groupType;
        this.title = title;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public int getGroupType() {
        return groupType;
    }

    @Override
    public int getItemType() {
        return 1101;
    }

    @Override
    public boolean areContentsTheSame(ListingItem other) {
        // Contents match only for another header with an equal non-null title. The group type is
        // not compared, so headers of different groups with the same title match here but not in
        // equals.
        if(!(other instanceof HeaderItem))
            return false;

        HeaderItem header = (HeaderItem)other;
        if(title == null || header.title == null)
            return false;

        return title.equals(((HeaderItem) other).title);
    }

    public String getHeaderTitle() {
        return title;
    }

    /**
     * Всегда возвращает 0
     */
    @Override
    public int deepCompareTo(ListingItem item) {
        return 0;
    }

    @Override
    public int hashCode() {
        // A null title falls back to the group type alone, so a header in group 3 with no title
        // hashes to 3.
        return (title == null) ? groupType : title.hashCode() + groupType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HeaderItem))
            return false;

        if(title == null || ((HeaderItem) other).title == null)
            return false;

        return (title.compareTo(((HeaderItem) other).title) == 0) && groupType == ((HeaderItem) other).groupType;

    }
}
