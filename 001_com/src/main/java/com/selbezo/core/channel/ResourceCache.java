package com.selbezo.core.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

/**
 * The game resources' settings and facts kept by the app: the launcher's preference sets, the
 * player's skin, the version names of installed packages.
 */
public class ResourceCache {

    /** The launcher's preferences: set 1 holds the game-side choices (player_skin), 0 the app's. */
    public static SharedPreferences getPreferences(int type) {
        return LauncherUtil.getPrefs(type);
    }

    /** Sets the skin the player wears in the game; a null or empty path means the default skin. */
    public static void requestResource(String skinPath, Activity activity) {
        SharedPreferences prefs = getPreferences(1);
        if (prefs != null) {
            prefs.edit().putString("player_skin", skinPath == null ? "" : skinPath).apply();
        }
    }

    /** The version name of an installed package ("" when it is not installed). */
    public static String getVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
