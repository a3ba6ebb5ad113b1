package com.selbezo.pesdk.archive.material;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item of the game (id, damage, name) as the item tables (res/xml/item_data_*.xml) list it, and
 * the tables once loaded by MaterialLoader: the groups, the items of each group, and every item by
 * its key.
 */
public class Material implements Serializable {
    private static final long serialVersionUID = 1L;

    /** the recipe list an item is shown with: none, crafting, smelting, brewing */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_COMPOSED = 1;
    public static final int TYPE_SMELTER = 2;
    public static final int TYPE_POTION = 3;

    public static Map<Integer, MaterialType> materialTypeMaps = new LinkedHashMap<Integer, MaterialType>();
    public static Map<Integer, List<Material>> materialTypeDataMaps = new LinkedHashMap<Integer, List<Material>>();
    public static Map<MaterialKey, Material> materialMap = new HashMap<MaterialKey, Material>();

    private final short id;
    private final String name;
    private final short damage;
    private final boolean hasSubtypes;
    private final int type;

    public Material(int id, String name, short damage, boolean hasSubtypes, int type) {
        this.id = (short) id;
        this.name = name;
        this.damage = damage;
        this.hasSubtypes = hasSubtypes;
        this.type = type;
    }

    public short getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public short getDamage() {
        return damage;
    }

    /** the item has several kinds told apart by their damage */
    public boolean hasSubtypes() {
        return hasSubtypes;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
