package dssl.client.models;

import java.util.ArrayList;

/** A group of the add-device list: its label and image resources and its vendors, if any. */
public class GroupModel {
    private final int label;
    private final int image;
    private final ArrayList<ExpandableVendorModel> items;

    public GroupModel(int label, int image) {
        this(label, image, null);
    }

    public GroupModel(int label, int image, ArrayList<ExpandableVendorModel> items) {
        this.label = label;
        this.image = image;
        this.items = items;
    }

    public int getLabel() {
        return label;
    }

    public int getImage() {
        return image;
    }

    public ArrayList<ExpandableVendorModel> getItems() {
        return items;
    }
}
