/*
 * Keeps launcher script and skin settings in preferences from LauncherUtil, and overrides parts of
 * LauncherFuncDefault. Script and player-skin keys use world-readable preferences, while the skin
 * toggle uses private mode. Every write ends with apply, which returns before the data reaches
 * disk.
 */
package com.selbezo.pesdk.launcher.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.selbezo.pesdk.launcher.LauncherFunc;
import com.selbezo.pesdk.launcher.exception.LauncherNotSupportException;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdkb.mcpelauncher.PatchManager;

import java.util.Set;

/**
 * 启动器功能实现
 *
 */
public class LauncherFuncImpl extends LauncherFuncDefault implements LauncherFunc {

    /**
     * Uses the same stored format as the parent, but joins through PatchManager instead of
     * LauncherMiscUtil.
     */
    @Override
    public void saveEnabledScripts(Set<String> enabledScripts) {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).edit();
        String[] scriptArray = enabledScripts.toArray(PatchManager.blankArray);
        // The enabled scripts are stored as one ';'-joined string, in the set's iteration order.
        editor.putString("enabledScripts", PatchManager.join(scriptArray, ";"));
        editor.putInt("scriptManagerVersion", 1);
        editor.apply();
    }

    @Override
    public void clearEnabledScripts() {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).edit();
        // Stores an empty string rather than removing the key, and leaves scriptManagerVersion as
        // it was.
        editor.putString("enabledScripts", "");
        editor.apply();
    }

    @Override
    public String getPlayerSkin() {
        // An unset skin gives "" rather than null.
        return LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).getString("player_skin", "");
    }

    @Override
    public void enableSkin(boolean enable) {
        LauncherUtil.getPrefs(Context.MODE_PRIVATE).edit().putBoolean("zz_skin_enable", enable).apply();
    }

    @Override
    public boolean isEnabledSkin() {
        // Skin support reads as off until enableSkin(true) has been called.
        return LauncherUtil.getPrefs(Context.MODE_PRIVATE).getBoolean("zz_skin_enable", false);
    }

    @Override
    public String getSupportNewestGameVersion() {
        // Reports 1.2.13, where the parent reports "".
        return PLUGIN_130_DEFAULT_SUPPORT_VERSION;
    }

    /**
     * Does nothing and never throws, unlike the parent, which always throws.
     */
    @Override
    public void startMcWithFloatWindow(Activity mContext)
            throws LauncherNotSupportException {
    }
}
