package com.selbezo.pesdk.launcher;

/**
 * Settings handed to LauncherManager.init.
 */
public class LauncherConfig {
    /** version region: 1 for the domestic game builds, 2 for the builds from abroad */
    public int region = 1;
    /** drop the saved plugin file and copy it again from the assets */
    public boolean forceReloadPlugin = false;
    /** the plugin asset is encrypted */
    public boolean needDescryption = false;
    /** load the plugin on a background task */
    public boolean asyncLoadPlugin = false;

    @Override
    public String toString() {
        return "LauncherConfig[region=" + region + ", forceReloadPlugin=" + forceReloadPlugin
                + ", needDescryption=" + needDescryption + ", asyncLoadPlugin=" + asyncLoadPlugin + "]";
    }
}
