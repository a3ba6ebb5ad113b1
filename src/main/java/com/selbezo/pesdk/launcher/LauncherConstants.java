package com.selbezo.pesdk.launcher;

public class LauncherConstants {
    /** folder under the app's data dir that holds the optimized plugin dex files */
    public static final String DEX_CACHE_FOLDER_NAME = "dex_cache";
    /** id of the signed-in user, -1 while nobody is signed in; encrypted resources are bound to it */
    public static long USER_ID = -1;
}
