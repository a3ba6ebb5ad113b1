/*
 * Serves as the fallback launcher functions for when no launcher library is present. Starting the
 * game with the float window records a plugin failure and throws. Texture, skin and script
 * settings go straight to the shared preferences from LauncherUtil.getPrefs: the texture path,
 * script list and player skin use the store returned for 1, and the two enable flags use the store
 * for 0. Enabled scripts round-trip as one semicolon-joined string.
 */
package com.selbezo.pesdk.launcher.impl;

import android.app.Activity;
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

public class LauncherFuncDefault implements LauncherFunc {

    /**
     * Holds the same value as PLUGIN_120_DEFAULT_SUPPORT_VERSION.
     */
    public static final String NEWEST_PLUGIN_DEFAULT_SUPPORT_VERSION = "1.2.11.4";

    protected static final String PLUGIN_100_DEFAULT_SUPPORT_VERSION = "1.0.9.1";

    protected static final String PLUGIN_110_DEFAULT_SUPPORT_VERSION = "1.1.5.1";

    protected static final String PLUGIN_120_DEFAULT_SUPPORT_VERSION = "1.2.11.4";

    protected static final String PLUGIN_130_DEFAULT_SUPPORT_VERSION = "1.2.13";

    @Override
    public void startMcWithFloatWindow(Activity from) throws LauncherNotSupportException {
        String msg = "unable to start Mc with launcher!";
        Log.d("Mc/Launcher", msg);
        // The failure count is raised before the exception, so each attempt through this class is
        // counted even though the caller only sees the throw.
        LauncherPluginManager.addPluginFailCount(from);
        throw new LauncherNotSupportException("McLauncherActivity not found due to lib not installed!");
    }

    @Override
    public void setTexturePath(String pathname) {
        LauncherUtil.getPrefs(1).edit().putString("texturePack", pathname).apply();
    }

    @Override
    public String getTexturePath() {
        // Returns an empty string, not null, when no texture path was ever saved.
        return LauncherUtil.getPrefs(1).getString("texturePack", "");
    }

    @Override
    public void enableSkin(boolean enable) {
        LauncherUtil.getPrefs(0).edit().putBoolean("zz_skin_enable", enable).apply();
    }

    @Override
    public void enableTexture(boolean enable) {
        LauncherUtil.getPrefs(0).edit().putBoolean("zz_texture_pack_enable", enable).apply();
    }

    @Override
    public boolean isEnabledSkin() {
        // Both enable flags read false until enableSkin or enableTexture has written them.
        return LauncherUtil.getPrefs(0).getBoolean("zz_skin_enable", false);
    }

    @Override
    public boolean isEnabledTexture() {
        return LauncherUtil.getPrefs(0).getBoolean("zz_texture_pack_enable", false);
    }

    @Override
    public void clearEnabledScripts() {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(1).edit();
        // Storing an empty string rather than removing the key is what makes getEnabledScripts
        // return an empty set.
        editor.putString("enabledScripts", "");
        editor.apply();
    }

    @Override
    public Set<String> getEnabledScripts() {
        String enabledScriptString = LauncherUtil.getPrefs(1).getString("enabledScripts", "");
        // An empty stored string yields an empty set. Otherwise the string is split on semicolons,
        // so "a.js;b.js" gives {a.js, b.js}, a name containing a semicolon comes back as two
        // names, and duplicates collapse.
        return enabledScriptString.equals("") ? new HashSet<>() :
                new HashSet<>(Arrays.asList(enabledScriptString.split(";")));
    }

    @Override
    public void saveEnabledScripts(Set<String> enabledScripts) {
        SharedPreferences.Editor editor = LauncherUtil.getPrefs(1).edit();
        // Joins with the same separator getEnabledScripts splits on, so the set round-trips; the
        // set's iteration order decides the order in the string.
        editor.putString("enabledScripts", LauncherMiscUtil.join(enabledScripts.toArray(LauncherMiscUtil.blankArray), ";"));
        // scriptManagerVersion 1 is written on every save and goes out in the same apply as the
        // list.
        editor.putInt("scriptManagerVersion", 1);
        editor.apply();
    }

    @Override
    public String getSupportNewestGameVersion() {
        // No newest supported game version is reported; callers receive an empty string.
        return "";
    }

    @Override
    public String getPlayerSkin() {
        return LauncherUtil.getPrefs(1).getString("player_skin", "");
    }

}
