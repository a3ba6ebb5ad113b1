package com.selbezo.pesdk.mcfloat.func;

/**
 * The float window's game options, shared by the panels and the runtime.
 */
public class McFloatSettings {
    public static boolean bOptionPlayerInvincible = false;
    public static boolean bUpdateGameMode = false;
    public static int nOptionGameMode = 0;
    public static boolean bUpdateGameTime = false;
    public static int nOptionGameTime = 0;
    /** the command the command panel last put into the command block, null when none */
    public static String CommandBlockConfig = null;
}
