package com.duowan.groundhog.mctools.activity.resource;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The resources kept as the user's own on this device (ResourceDownloadTask adds each one it
 * downloads, and reports the download once, the first time).
 */
public class ResourceFavoriteStore {

    private static final String PREFS = "resource_favorites";
    private static final String KEY_IDS = "ids";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isFavorite(Context context, Long id) {
        return id != null && prefs(context).getStringSet(KEY_IDS, new HashSet<String>()).contains(String.valueOf(id));
    }

    public static void addFavorite(Context context, Long id) {
        if (id == null)
            return;
        Set<String> ids = new HashSet<String>(prefs(context).getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(id));
        prefs(context).edit().putStringSet(KEY_IDS, ids).apply();
    }
}
