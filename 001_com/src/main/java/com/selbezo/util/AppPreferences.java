package com.selbezo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own choices kept in its preferences, grouped by screen.
 */
public class AppPreferences {

    private static final String FILE = "app_preferences";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The video choices: the definition last played and the one to download, whether downloads go
     * to the SD card, whether videos play by themselves. Each getter answers its default while
     * nothing is stored.
     */
    public static class VideoDefinitionPrefs {
        private static final String PLAY_DEFINITION = "video_play_definition";
        private static final String DOWNLOAD_DEFINITION = "video_download_definition";
        private static final String STORE_SD = "video_store_sd";
        private static final String AUTO_PLAY = "video_auto_play";

        public static String getPlayDefinition(Context context, String defaultValue) {
            return prefs(context).getString(PLAY_DEFINITION, defaultValue);
        }

        public static void setPlayDefinition(Context context, String definition) {
            prefs(context).edit().putString(PLAY_DEFINITION, definition).apply();
        }

        public static String getDownloadDefinition(Context context, String defaultValue) {
            return prefs(context).getString(DOWNLOAD_DEFINITION, defaultValue);
        }

        public static void setDownloadDefinition(Context context, String definition) {
            prefs(context).edit().putString(DOWNLOAD_DEFINITION, definition).apply();
        }

        public static boolean isVideoStoreSd(Context context, boolean defaultValue) {
            return prefs(context).getBoolean(STORE_SD, defaultValue);
        }

        public static void setVideoStoreSd(Context context, boolean sd) {
            prefs(context).edit().putBoolean(STORE_SD, sd).apply();
        }

        public static boolean isAutoPlay(Context context, boolean defaultValue) {
            return prefs(context).getBoolean(AUTO_PLAY, defaultValue);
        }

        public static void setAutoPlay(Context context, boolean autoPlay) {
            prefs(context).edit().putBoolean(AUTO_PLAY, autoPlay).apply();
        }
    }
}
