package com.selbezo.pesdk.mcfloat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The launcher's preferences. getPrefs(0) (Context.MODE_PRIVATE) is the app's default preferences
 * (skin and texture switches, debug mode), getPrefs(1) (Context.MODE_WORLD_READABLE, which the
 * game reads) the launcher's own file with the enabled scripts, the texture pack and the skin. Both
 * are opened private: Android refuses world-readable files from API 24 on.
 */
public class LauncherUtil {

    public static final String LAUNCHER_PREFS = "mcpelauncherprefs";

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static SharedPreferences getPrefs(int type) {
        if (type == 1) {
            return context.getSharedPreferences(LAUNCHER_PREFS, Context.MODE_PRIVATE);
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
