/*
 * Pairs a vendor name with image and background-colour ints and bases identity on the name alone.
 * equals compares the name text and hashCode uses the name's hash, so two models with the same
 * name match even when their image or colour differ. getId derives a long from the name through
 * StringUtils and returns -1 when the name is null.
 */
package dssl.client.models;

import dssl.client.util.StringUtils;

// Decorator for String in model vendors
public class ExpandableVendorModel {
    private String name;
    private int background_color,
                image;

    public String getName() {
        return name;
    }

    public long getId(){
        if (name == null) {
            return -1;
        } else {
            return StringUtils.getIdForString(name);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public ExpandableVendorModel(String name, int image) {
        // The background colour falls back to -1 when none is given.
        this(name, image, -1);
    }

    public ExpandableVendorModel(String name, int image, int background_color) {
        this.name = name;
        this.image = image;
        this.background_color = background_color;
    }

    public int getBackgroundColor() {
        return background_color;
    }

    public void setBackgroundColor(int background_color) {
        this.background_color = background_color;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExpandableVendorModel)
            return name.contentEquals(((ExpandableVendorModel) obj).getName());
        return super.equals(obj);
    }
}
