package com.duowan.screenrecorder;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

public class ScreenRecorderFactory {

    /**
     * Returns null for blacklisted devices, so callers must check for null. The blacklist takes
     * precedence over both whitelists. Whitelist A gets NorratiaScreenRecorder, while whitelist B
     * and every other device get MediaCodecScreenRecorder. Matching uses the brand, the model and
     * the SDK level as a string.
     */
    public static Recorder create(Activity activity){
        final String TAG = "ScreenRecorderFactory";
        Log.d(TAG, "createScreenerRecord:" + Build.BRAND
                + ", " + Build.MODEL + ", " + Build.VERSION.SDK_INT);
        Recorder recorder = null;
        if (ScreenRecorderUtils.matchRule(Build.BRAND,Build.MODEL,Integer
                .toString(Build.VERSION.SDK_INT), ScreenRecorderUtils.blackList)) {
            Log.d(TAG, "Create null by BlackList");
            recorder = null;
        } else {
            if (ScreenRecorderUtils.matchRule(Build.BRAND,Build.MODEL,Integer
                    .toString(Build.VERSION.SDK_INT),
                    ScreenRecorderUtils.whiteListA)){
                Log.d(TAG, "Create ScreenRecorderA by WhiteListA");
                recorder = new NorratiaScreenRecorder(activity);
            }else if (ScreenRecorderUtils.matchRule(Build.BRAND,Build.MODEL,Integer
                    .toString(Build.VERSION.SDK_INT),
                    ScreenRecorderUtils.whiteListB)){
                Log.d(TAG, "Create ScreenRecorderB by WhiteListB");
                recorder = new MediaCodecScreenRecorder(activity);
            }else {
                Log.d(TAG, "Create ScreenRecorderB");
                recorder = new MediaCodecScreenRecorder(activity);
            }
        }
        return recorder;
    }

}
