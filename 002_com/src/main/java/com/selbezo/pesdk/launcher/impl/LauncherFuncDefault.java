/*
 * Stores and reads launcher settings through the preferences returned by LauncherUtil.getPrefs,
 * and refuses to start the game. The texture pack path, the enabled scripts and the skin path go
 * through the world-readable mode. The texture and skin on/off flags go through the private mode,
 * so each path and its flag are written separately. Enabled scripts are kept as one
 * semicolon-joined string and rebuilt into a set on read. Starting the game always logs the
 * failure, raises the plugin fail count and throws LauncherNotSupportException.
 */
package com.selbezo.pesdk.launcher.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selbezo.pesdk.launcher.LauncherFunc;
import com.selbezo.pesdk.launcher.LauncherPluginManager;
import com.selbezo.pesdk.launcher.exception.LauncherNotSupportException;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.LauncherMiscUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 启动器功能默认实现
 *
 */
public class LauncherFuncDefault implements LauncherFunc {

    protected static final String PLUGIN_100_DEFAULT_SUPPORT_VERSION = "1.0.9.1";
    protected static final String PLUGIN_110_DEFAULT_SUPPORT_VERSION = "1.1.5.1";
    protected static final String PLUGIN_120_DEFAULT_SUPPORT_VERSION = "1.2.11.4";
    protected static final String PLUGIN_130_DEFAULT_SUPPORT_VERSION = "1.2.13";
    public static final String NEWEST_PLUGIN_DEFAULT_SUPPORT_VERSION = PLUGIN_120_DEFAULT_SUPPORT_VERSION;

    @Override
    public String getTexturePath() {
        SharedPreferences sharedPreferences = LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE);
        // Returns an empty string when no texture pack has been stored.
        return sharedPreferences.getString("texturePack", "");
    }

    @Override
    public void enableTexture(boolean enable) {
        // isEnabledTexture reads the same key in the same mode and defaults to false, so the
        // texture stays off until this has been called with true.
        LauncherUtil.getPrefs(Context.MODE_PRIVATE).edit().putBoolean("zz_texture_pack_enable", enable).apply();
    }

    @Override
    public boolean isEnabledTexture() {
        return LauncherUtil.getPrefs(Context.MODE_PRIVATE).getBoolean("zz_texture_pack_enable", false);
    }

    @Override
    public void setTexturePath(String path) {
        LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).edit().putString("texturePack", path).apply();
    }

    @Override
    public Set<String> getEnabledScripts() {
        SharedPreferences prefs = LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE);

        String enabledScript = prefs.getString("enabledScripts", "");
        // Without this guard, splitting "" would give a set holding one empty name. For example,
        // "a.js;b.js;a.js" becomes {a.js, b.js}, since duplicates collapse in the set.
        if (enabledScript.equals("")) return new HashSet<String>();
        return new HashSet<String>(Arrays.asList(enabledScript.split(";")));
    }

    @Override
    public void saveEnabledScripts(Set<String> enabledScripts) {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).edit();
        String[] scriptArray = enabledScripts.toArray(LauncherMiscUtil.blankArray);
        // The separator matches the one getEnabledScripts splits on, so a saved set reads back as
        // the same names.
        editor.putString("enabledScripts", LauncherMiscUtil.join(scriptArray, ";"));
        editor.putInt("scriptManagerVersion", 1);
        editor.apply();
    }

    @Override
    public void clearEnabledScripts() {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).edit();
        // An empty string is exactly what getEnabledScripts maps to an empty set.
        editor.putString("enabledScripts", "");
        editor.apply();
    }

    @Override
    public String getPlayerSkin() {
        return LauncherUtil.getPrefs(Context.MODE_WORLD_READABLE).getString("player_skin", "");
    }

    @Override
    public void enableSkin(boolean enable) {
        LauncherUtil.getPrefs(Context.MODE_PRIVATE).edit().putBoolean("zz_skin_enable", enable).apply();
    }

    @Override
    public boolean isEnabledSkin() {
        return LauncherUtil.getPrefs(Context.MODE_PRIVATE).getBoolean("zz_skin_enable", false);
    }

    @Override
    public String getSupportNewestGameVersion() {
        // An empty string means this implementation reports no supported game version.
        return "";
    }

    @Override
    public void startMcWithFloatWindow(Activity mContext)
            throws LauncherNotSupportException {
        Log.d("Mc/Launcher", "unable to start Mc with launcher!");
        // The fail count is raised before the throw, so the failure is counted even when the
        // caller catches the exception.
        LauncherPluginManager.addPluginFailCount(mContext);
        throw new LauncherNotSupportException("McLauncherActivity not found due to lib not installed!");
    }
}
