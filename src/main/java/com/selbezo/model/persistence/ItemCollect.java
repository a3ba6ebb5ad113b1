/*
 * Persists one collected item as an ORMLite row. equals and hashCode use the item's data, not its
 * row key, so a stored row and a freshly built copy compare by content.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An item the player put in the float window's collection. ext1 lists enchantments as
 * "id, level, id, level".
 */
@DatabaseTable(tableName = "tb_item_collect")
public class ItemCollect implements Serializable {
    /**
     * Assigned by the database on insert, so it is null on a new object, and equality ignores it.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private int itemId;
    @DatabaseField
    private short damage;
    @DatabaseField
    private String name;
    @DatabaseField
    private String ext1;
    @DatabaseField
    private long createTime;

    public Integer getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public short getDamage() {
        return damage;
    }

    public void setDamage(short damage) {
        this.damage = damage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * The same item: same id, damage and enchantments.
     */
    @Override
    public boolean equals(Object o) {
        // Because this is an instanceof check, a null argument returns false and a subclass
        // instance can still compare equal.
        if (!(o instanceof ItemCollect)) {
            return false;
        }
        ItemCollect other = (ItemCollect) o;
        // name and createTime are not compared, and a null ext1 differs from an empty one, since
        // only null matches null.
        return itemId == other.itemId && damage == other.damage
                && (ext1 == null ? other.ext1 == null : ext1.equals(other.ext1));
    }

    @Override
    public int hashCode() {
        // ext1 is left out, so entries that differ only in enchantments share a hash and equals
        // tells them apart; itemId 3 with damage 2 gives 196608 + 2 = 196610.
        return (itemId << 16) + damage;
    }
}
