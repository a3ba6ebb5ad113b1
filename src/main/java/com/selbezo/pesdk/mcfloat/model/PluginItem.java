package com.selbezo.pesdk.mcfloat.model;

/**
 * An item that a plug-in adds to the game: its id, name and where its icon is found (the icon's
 * name and index in the items or terrain atlas, or a texture path).
 */
public class PluginItem {
    public int id;
    public String name;
    /** 1 item, 3 block (terrain atlas) */
    public int type;
    public String iconName;
    public int iconSubindex;
    public String texture;
}
