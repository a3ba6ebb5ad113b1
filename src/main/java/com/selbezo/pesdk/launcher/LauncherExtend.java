package com.selbezo.pesdk.launcher;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * What the app adds to the game's activity: the float window, the enabled scripts, statistics and
 * the messages shown in the game.
 */
public interface LauncherExtend {

    void beforeCreateActivity(Activity activity);

    void afterCreateActivity(Activity activity);

    void beforeFinishActivity(Activity activity);

    void afterDestroyActivity(Activity activity);

    void onActivityResumeEvent(Activity activity);

    void onnActivityPauseEvent(Activity activity);

    int getScreenShotWatermarkResId();

    void loadExternalDwPkgs();

    void loadExternalModPkgs();

    void loadExternalScripts();

    void reportCustomEvent(Context context, String event, Map<String, String> params);

    void reportEvent(Context context, String eventId, String eventLabel);

    void showMsgInGame(Activity activity, String msg);
}
