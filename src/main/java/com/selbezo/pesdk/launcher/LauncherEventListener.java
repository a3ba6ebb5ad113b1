/*
 * Declares one void callback for each event that LauncherEventDispatcher forwards, with the same
 * arguments. An implementation registered there through setListener receives them, and nothing is
 * returned to the dispatcher.
 */
package com.selbezo.pesdk.launcher;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Events of the running game, handed on by LauncherEventDispatcher.
 */
public interface LauncherEventListener {

    void onStartGame();

    void onCloseGame();

    void onLoadNetMap();

    void onLoadMap(String mapInfo);

    void onFreeMap(String mapInfo);

    void onNetConnect();

    void onScreenShotSucceed(Bitmap bitmap, String shotPath);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onStop();

    void onDestory();
}
