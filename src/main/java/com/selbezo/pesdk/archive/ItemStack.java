package com.selbezo.pesdk.archive;

/**
 * Items of one kind in a slot: the item id, its damage (sub type or wear) and how many.
 */
public class ItemStack {
    private short typeId;
    private short durability;
    private int amount;

    public ItemStack(short typeId, short durability, int amount) {
        this.typeId = typeId;
        this.durability = durability;
        this.amount = amount;
    }

    public short getTypeId() {
        return typeId;
    }

    public void setTypeId(short typeId) {
        this.typeId = typeId;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
