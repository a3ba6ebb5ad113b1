package com.selbezo.pesdk.archive;

/**
 * One slot of the player's inventory (its number in the world file) and what it holds.
 */
public class InventorySlot {
    private byte slot;
    private final ItemStack contents;

    public InventorySlot(byte slot, ItemStack contents) {
        this.slot = slot;
        this.contents = contents;
    }

    public byte getSlot() {
        return slot;
    }

    public void setSlot(byte slot) {
        this.slot = slot;
    }

    public ItemStack getContents() {
        return contents;
    }
}
