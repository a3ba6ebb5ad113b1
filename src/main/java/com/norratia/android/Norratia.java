package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.norratia.android.core.ClipSet;
import com.norratia.android.ui.NorratiaActivity;

/**
 * The video SDK's entry point: its logger, the clip waiting to be shared, the sign-in state of the
 * share platforms and the settings kept for the SDK.
 */
public final class Norratia {
    private static final AuthCenter authCenter = new AuthCenter();
    private static ClipSet videoToShare;
    private static int activityOrientation = 0;
    private static boolean viewShowing;

    public static class Logger {
        private static final String TAG = "Norratia";

        public static void log(String msg) {
            Log.i(TAG, msg);
        }

        public static void log(String tag, String msg) {
            Log.i(tag, msg);
        }

        public static void info(String msg) {
            Log.i(TAG, msg);
        }

        public static void debug(String msg) {
            Log.d(TAG, msg);
        }

        public static void debug(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void warn(String msg) {
            Log.w(TAG, msg);
        }

        public static void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        public static void warning(String msg) {
            Log.w(TAG, msg);
        }

        public static void error(String msg) {
            Log.e(TAG, msg);
        }

        public static void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        public static void logWithTag(String tag, String msg) {
            Log.i(tag, msg);
        }
    }

    /** The same logger under the names its callers use. */
    public static class NorratiaLogger extends Logger {
    }

    public static class KCNorratiaLogger extends Logger {
    }

    public static AuthCenter getAuthCenter() {
        return authCenter;
    }

    public static SharedPreferences getSharedPreferences() {
        return NorratiaRuntime.getContext().getSharedPreferences("norratia", Context.MODE_PRIVATE);
    }

    public static ClipSet getVideoToShare() {
        return videoToShare;
    }

    public static void setVideoToShare(ClipSet clip) {
        videoToShare = clip;
    }

    /** Reports a state the SDK cannot recover from by itself; the caller carries on with defaults. */
    public static void fatalError(String message) {
        Logger.error("Fatal: " + message);
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static void initKeyAndSecret(String key, String secret, String appName) {
        NorratiaRuntime.setKeyAndSecret(key, secret, appName);
    }

    public static int getActivityOrientation() {
        return activityOrientation;
    }


    public static void notifyViewDidAppear() {
        viewShowing = true;
    }

    public static void notifyViewDidDisappear() {
        viewShowing = false;
    }


    /** Opens the SDK's screens (share, videos and profile tabs) over the given activity. */
    public static void showView(Activity activity) {
        NorratiaRuntime.init(activity);
        Intent intent = new Intent(activity, NorratiaActivity.class);
        intent.putExtra("mode", NorratiaActivity.DEFAULT_MODE);
        activity.startActivity(intent);
        notifyViewDidAppear();
    }
}
