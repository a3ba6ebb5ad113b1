package com.selbezo.pesdk.mcfloat.model;

/**
 * One slot of the player's bag: item id, data (damage), count, the custom name and enchantments.
 */
public class BagItem {
    public int id = 0;
    public int data = 0;
    public int count = 0;
    public String name = null;
    public int[] enchantData = null;

    public void reset() {
        id = 0;
        data = 0;
        count = 0;
        name = null;
        enchantData = null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** the custom name the player gave the item, shown instead of the item's own name */
    public String getShowName() {
        return name;
    }

    public int[] getEnchantData() {
        return enchantData;
    }

    public void setEnchantData(int[] enchantData) {
        this.enchantData = enchantData;
    }
}
