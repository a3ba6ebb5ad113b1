/*
 * Forwards each game event to one listener kept in a process-wide singleton, passing the arguments
 * through unchanged. Every forwarding method checks for a listener first. Events raised before
 * setListener, or after it is given null, are dropped rather than queued or thrown. A later
 * setListener call replaces the earlier listener, so only the newest one hears events.
 */
package com.selbezo.pesdk.launcher;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Hands the game's events on to the one listener set by the runtime (the float window).
 */
public class LauncherEventDispatcher {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final LauncherEventDispatcher instance = new LauncherEventDispatcher();

    private LauncherEventListener listener;

    public static LauncherEventDispatcher getInstance() {
        return instance;
    }

    public void setListener(LauncherEventListener listener) {
        this.listener = listener;
    }

    public LauncherEventListener getListener() {
        return listener;
    }

    public void startGame() {
        if (listener != null) listener.onStartGame();
    }

    public void closeGame() {
        if (listener != null) listener.onCloseGame();
    }

    public void loadNetMap() {
        if (listener != null) listener.onLoadNetMap();
    }

    public void loadMap(String mapInfo) {
        if (listener != null) listener.onLoadMap(mapInfo);
    }

    public void freeMap(String mapInfo) {
        if (listener != null) listener.onFreeMap(mapInfo);
    }

    public void netConnect() {
        if (listener != null) listener.onNetConnect();
    }

    public void screenShotSucceed(Bitmap bitmap, String shotPath) {
        if (listener != null) listener.onScreenShotSucceed(bitmap, shotPath);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
    }

    public void onStop() {
        if (listener != null) listener.onStop();
    }

    /**
     * onDestory keeps the listener's spelling, so both names must change together.
     */
    public void onDestory() {
        if (listener != null) listener.onDestory();
    }
}
