/*
 * Stores the box's settings in two private preference files. One holds the version, the channel
 * package and the accessibility-hint flag; the other maps each game's package name to itself.
 * Writes use apply, so they reach disk asynchronously, but reads in the same process see them at
 * once.
 */
package com.melvator.boxgamenative.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game box's settings: its version, the box's package, whether the accessibility hint is
 * still to show, and the games being downloaded (key and value their package name).
 */
public class SharedPreUtils {
    private static final String NAME = "box_game_native";
    /**
     * A separate file, so that game keys, which are arbitrary package names, can't collide with
     * the setting keys.
     */
    private static final String GAMES = "box_game_packages";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences games(Context context) {
        return context.getSharedPreferences(GAMES, Context.MODE_PRIVATE);
    }

    public static void saveVersionName(Context context, String versionName) {
        prefs(context).edit().putString("version_name", versionName).apply();
    }

    public static String getVersionName(Context context) {
        // Empty until saveVersionName has run.
        return prefs(context).getString("version_name", "");
    }

    public static void saveVersionCode(Context context, int versionCode) {
        prefs(context).edit().putInt("version_code", versionCode).apply();
    }

    public static int getVersionCode(Context context) {
        // 0 if never saved.
        return prefs(context).getInt("version_code", 0);
    }

    public static void saveChannelPackageName(Context context, String packageName) {
        prefs(context).edit().putString("channel_package", packageName).apply();
    }

    public static String getChannelPackageName(Context context) {
        return prefs(context).getString("channel_package", "");
    }

    public static boolean getShowAccessibility(Context context) {
        // Defaults to true, so the hint shows until false is saved.
        return prefs(context).getBoolean("show_accessibility", true);
    }

    public static void saveShowAccessibility(Context context, boolean show) {
        prefs(context).edit().putBoolean("show_accessibility", show).apply();
    }

    public static void saveGamePackageName(Context context, String packageName) {
        games(context).edit().putString(packageName, packageName).apply();
    }

    public static String getGamePackageName(Context context, String packageName) {
        // Returns the package name itself if it was saved and an empty string otherwise, so a
        // non-empty result means the game is listed.
        return games(context).getString(packageName, "");
    }

    /**
     * Removing a name that isn't stored changes nothing.
     */
    public static void remove(Context context, String packageName) {
        games(context).edit().remove(packageName).apply();
    }
}
