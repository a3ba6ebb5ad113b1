package com.selbezo.pesdkb.mcpelauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The game activity's context and the launcher's preferences as the game side reads them: 0 is the
 * app's default preferences (switches set in the app), 1 the launcher's own file.
 */
public class Utils {

    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static SharedPreferences getPrefs(int type) {
        if (type == 1) {
            return context.getSharedPreferences("mcpelauncherprefs", Context.MODE_PRIVATE);
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The game activity shows the app's language (the launcher has no language setting of its own). */
    public static void setLanguageOverride() {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = Locale.getDefault();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
