package com.selbezo.pesdk.archive.material;

/**
 * Looks up an item by its id and its damage (sub type); the recipe list it appears in (the type,
 * Material.TYPE_NONE when not given) travels with it but does not tell keys apart.
 */
public class MaterialKey {
    public final short typeId;
    public final short damage;
    public final int type;

    public MaterialKey(short typeId, short damage) {
        this(typeId, damage, Material.TYPE_NONE);
    }

    public MaterialKey(short typeId, short damage, int type) {
        this.typeId = typeId;
        this.damage = damage;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MaterialKey)) {
            return false;
        }
        MaterialKey k = (MaterialKey) o;
        return k.typeId == typeId && k.damage == damage;
    }

    @Override
    public int hashCode() {
        return typeId << 16 | (damage & 0xffff);
    }

    @Override
    public String toString() {
        return typeId + ":" + damage + "/" + type;
    }
}
