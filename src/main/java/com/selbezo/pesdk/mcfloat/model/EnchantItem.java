package com.selbezo.pesdk.mcfloat.model;

/**
 * An enchantment (id, name, the name shown and its highest level), or an item that can be enchanted
 * (id, name).
 */
public class EnchantItem {
    public short id;
    public String name;
    public String chName;
    public short level;
}
