/*
 * Persists video and membership settings in two private SharedPreferences files, one per nested
 * class, through paired static getters and setters. Every method opens its file by name on each
 * call instead of caching it, and every one first checks the Context. When it is null, getters
 * fall back to the caller's default (or to null for the type list) and setters do nothing. Writes
 * go through commit(), so each finishes synchronously before the setter returns, and its boolean
 * result is dropped. Keys in one file share a namespace, so each key must always be read and
 * written with the same type.
 */
package com.selbezo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {


    /**
     * All six video keys below live together in the one file named by SP_VIDEO_DEFINITION,
     * including the storage, autoplay, type-list and headline values as well as the definitions.
     */
    public static class Video {

        /**
         * File name passed to getSharedPreferences; changing it would make every stored video
         * setting read as its default, because the earlier file would no longer be opened.
         */
        public static final String SP_VIDEO_DEFINITION = "sp_video_definition";
        /**
         * These strings are the identifiers persisted on the device; renaming one orphans the
         * saved value, and its getter returns the default until the value is written again.
         */
        public static final String KEY_PREFER_DOWNLOAD_DEFINITION = "download_definition";
        public static final String KEY_PREFER_PLAY_DEFINITION = "play_definition";
        public static final String KEY_PREFER_VIDEO_STORAGE_SD = "video_store_sd";
        public static final String KEY_AUTO_PLAY = "auto_play";
        public static final String KEY_VIDEO_TYPES_LIST = "video_types_list";
        public static final String KEY_DID_VIEW_VIDEO_HEADLINE = "did_view_video_headline";

        /**
         * Returns the stored download definition, or defaultValue when the context is null or the
         * key was never written.
         */
        public static String preferDownloadDefinition(Context context, String defaultValue) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getString(KEY_PREFER_DOWNLOAD_DEFINITION, defaultValue);
            } else {
                return defaultValue;
            }
        }

        public static void setPreferDownloadDefinition(Context context, String origin) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                // commit() blocks until the value is on disk; its success flag is ignored, so a
                // failed write goes unnoticed by the caller.
                mSharedPreferences.edit().putString(KEY_PREFER_DOWNLOAD_DEFINITION, origin).commit();
            }
        }






        public static String preferPlayDefinition(Context context, String defaultValue) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                // Shares the file with the download key, so setting one definition never touches
                // the other.
                return mSharedPreferences.getString(KEY_PREFER_PLAY_DEFINITION, defaultValue);
            }else {
                return defaultValue;
            }
        }

        public static void setPreferPlayDefinition(Context context, String origin) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putString(KEY_PREFER_PLAY_DEFINITION, origin).commit();
            }
        }




        /**
         * Reading this key with getString instead of getBoolean would throw ClassCastException,
         * since SharedPreferences keeps the stored type.
         */
        public static boolean preferVideoStorageSd(Context context, boolean defaultValue) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getBoolean(KEY_PREFER_VIDEO_STORAGE_SD, defaultValue);
            }else {
                return defaultValue;
            }
        }

        public static void setPreferVideoStorageSd(Context context, boolean origin) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putBoolean(KEY_PREFER_VIDEO_STORAGE_SD, origin).commit();
            }
        }



        /**
         * defaultValue decides autoplay until setAutoPlay has been called once on this device.
         */
        public static boolean isAutoPlay(Context context, boolean defaultValue) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getBoolean(KEY_AUTO_PLAY, defaultValue);
            }else {
                return defaultValue;
            }
        }

        public static void setAutoPlay(Context context, boolean isAutoPlay) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putBoolean(KEY_AUTO_PLAY, isAutoPlay).commit();
            }
        }



        /**
         * Unlike the other getters this takes no default: it yields an empty string when nothing
         * is stored but null when the context is null, so callers must handle both.
         */
        public static String videoTypesList(Context context) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getString(KEY_VIDEO_TYPES_LIST, "");
            }else {
                return null;
            }
        }

        /**
         * Stores the string as given without parsing it; passing null removes the key, after which
         * videoTypesList returns an empty string.
         */
        public static void setVideoTypesList(Context context, String videoTypesList) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putString(KEY_VIDEO_TYPES_LIST, videoTypesList).commit();
            }
        }

        /**
         * Returns the saved headline flag, or defaultValue when the context is null or the flag
         * was never set.
         */
        public static boolean didViewVideoHeadline(Context context, boolean defaultValue) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getBoolean(KEY_DID_VIEW_VIDEO_HEADLINE, defaultValue);
            }else {
                return defaultValue;
            }
        }

        public static void setDidViewVideoHeadline(Context context,  boolean isDidViewed) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(
                        SP_VIDEO_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putBoolean(KEY_DID_VIEW_VIDEO_HEADLINE,isDidViewed).commit();
            }
        }


    }



    /**
     * Membership values are kept in a separate file, SP_VIP_DEFINITION, so their keys never
     * collide with the video keys.
     */
    public static class Vip{
        public static final String SP_VIP_DEFINITION = "sp_vip_definition";
        public static final String KEY_PREFER_VIP_CHECK_EXPIRED_TIME = "vip_check_expired_time";
        public static final String KEY_PREFER_VIP_INFO_REFRESH_TIME = "vip_info_refresh_time";
        public static final String KEY_PREFER_VIP_MEMBER_CENTER_NEW_FLAG = "vip_member_center_new_flag";

        /**
         * Reads an int in whatever unit callers passed to setVipExpiredTime; defaultTime covers
         * both a null context and a missing key.
         */
        public static int getVipExpiredTime(Context context, int defaultTime) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIP_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getInt(KEY_PREFER_VIP_CHECK_EXPIRED_TIME, defaultTime);
            }
            return defaultTime;
        }

        public static void setVipExpiredTime(Context context, int time) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIP_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putInt(KEY_PREFER_VIP_CHECK_EXPIRED_TIME, time).commit();
            }
        }

        /**
         * Same pattern as the expired time, under its own key, so the two timestamps are stored
         * independently.
         */
        public static int getVipInfoRefreshTime(Context context, int defaultTime) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIP_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getInt(KEY_PREFER_VIP_INFO_REFRESH_TIME, defaultTime);
            }
            return defaultTime;
        }

        public static void setVipInfoRefreshTime(Context context, int time) {
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIP_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putInt(KEY_PREFER_VIP_INFO_REFRESH_TIME, time).commit();
            }
        }

        /**
         * Returns the member-center new flag, or defaultflag when the context is null or the flag
         * is unset.
         */
        public static boolean getVipDisplayNewFlag(Context context,boolean defaultflag){
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIP_DEFINITION, Context.MODE_PRIVATE);
                return mSharedPreferences.getBoolean(KEY_PREFER_VIP_MEMBER_CENTER_NEW_FLAG, defaultflag);
            } else {
                return defaultflag;
            }
        }
        /**
         * Here defaultflag is the value written, not a fallback; it overwrites any earlier flag.
         */
        public static void setVipDisplayNewFlag(Context context,boolean defaultflag){
            if (context != null) {
                SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_VIP_DEFINITION, Context.MODE_PRIVATE);
                mSharedPreferences.edit().putBoolean(KEY_PREFER_VIP_MEMBER_CENTER_NEW_FLAG, defaultflag).commit();
            }
        }
    }
}
