package com.selbezo.pesdk.mcfloat.model;

/**
 * A potion effect: its id, level, the effect's name in the game (key), the name shown and its icon.
 */
public class PotionItem {
    public int id;
    public int level;
    public String key;
    public String name;
    public String drwPath;
}
