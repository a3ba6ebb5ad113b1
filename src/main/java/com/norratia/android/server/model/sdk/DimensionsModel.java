/*
 * Holds a pixel size whose equality and hash both use width and height, so two instances of the
 * same size match in sets and map keys.
 */
package com.norratia.android.server.model.sdk;

/** A width and a height in pixels. */
public class DimensionsModel {
    public int width;
    public int height;

    public DimensionsModel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DimensionsModel && ((DimensionsModel) other).width == width
                && ((DimensionsModel) other).height == height;
    }

    @Override
    public int hashCode() {
        // For 640 by 480 the hash is 640*31+480 = 20320.
        return width * 31 + height;
    }
}
