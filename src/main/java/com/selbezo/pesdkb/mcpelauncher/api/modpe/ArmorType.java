/*
 * Integer codes for the four armor slots, numbered zero through three.
 */
package com.selbezo.pesdkb.mcpelauncher.api.modpe;

public class ArmorType {
    public static int helmet = 0;
    public static int chestplate = 1;
    public static int leggings = 2;
    public static int boots = 3;
}
