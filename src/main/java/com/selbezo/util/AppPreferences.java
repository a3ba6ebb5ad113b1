package com.selbezo.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own preferences, one group per subject. */
public class AppPreferences {

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Video settings: the definition ("流畅", "高清", ...) to play and to download in, whether videos
     * play on their own and are stored on the external card, and the video types the server listed.
     */
    public static class VideoDefinitionPrefs {
        private static final String FILE = "video_definition";

        public static String getPlayDefinition(Context context, String def) {
            return prefs(context, FILE).getString("play_definition", def);
        }

        public static void setPlayDefinition(Context context, String definition) {
            prefs(context, FILE).edit().putString("play_definition", definition).apply();
        }

        public static void saveDefinition(Context context, String definition) {
            setPlayDefinition(context, definition);
        }

        public static String getDownloadDefinition(Context context, String def) {
            return prefs(context, FILE).getString("download_definition", def);
        }

        public static void setDownloadDefinition(Context context, String definition) {
            prefs(context, FILE).edit().putString("download_definition", definition).apply();
        }

        public static boolean isAutoPlay(Context context, boolean def) {
            return prefs(context, FILE).getBoolean("auto_play", def);
        }

        public static void setAutoPlay(Context context, boolean autoPlay) {
            prefs(context, FILE).edit().putBoolean("auto_play", autoPlay).apply();
        }

        public static boolean isVideoStoreSd(Context context, boolean def) {
            return prefs(context, FILE).getBoolean("store_sd", def);
        }

        public static void setVideoStoreSd(Context context, boolean onSd) {
            prefs(context, FILE).edit().putBoolean("store_sd", onSd).apply();
        }

        /** The video types as the server listed them (JSON), null when none were kept. */
        public static String getVideoTypesList(Context context) {
            return prefs(context, FILE).getString("video_types", null);
        }

        public static void setVideoTypesList(Context context, String json) {
            prefs(context, FILE).edit().putString("video_types", json).apply();
        }
    }

    /** Memberships: the day they were last asked of the server. */
    public static class VipPrefs {
        private static final String FILE = "vip";

        public static int getVipInfoRefreshTime(Context context, int def) {
            return prefs(context, FILE).getInt("info_refresh_day", def);
        }

        public static void setVipInfoRefreshTime(Context context, int day) {
            prefs(context, FILE).edit().putInt("info_refresh_day", day).apply();
        }
    }
}
