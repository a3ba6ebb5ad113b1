package com.selbezo.pesdk.archive.material;

/**
 * A group of items (a tab of the item browser): its index, key and name.
 */
public class MaterialType {
    private final int index;
    private final String key;
    private final String name;

    public MaterialType(int index, String key, String name) {
        this.index = index;
        this.key = key;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
