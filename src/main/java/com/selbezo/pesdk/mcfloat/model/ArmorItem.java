package com.selbezo.pesdk.mcfloat.model;

/**
 * One armour slot: the item id and its enchantments.
 */
public class ArmorItem {
    public int id = 0;
    public int[] enchantData = null;

    public void reset() {
        id = 0;
        enchantData = null;
    }
}
