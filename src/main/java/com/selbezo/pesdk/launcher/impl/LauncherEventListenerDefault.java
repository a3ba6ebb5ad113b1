/*
 * LauncherEventListener whose every callback does nothing with its arguments: game start and
 * close, map load and free, network connect, screenshot, activity result, stop and destroy. It can
 * be registered when no events need handling, or extended so that a subclass overrides only the
 * callbacks it needs.
 */
package com.selbezo.pesdk.launcher.impl;

import android.content.Intent;
import android.graphics.Bitmap;

import com.selbezo.pesdk.launcher.LauncherEventListener;

/**
 * 启动器默认的回调实现
 *
 */
public class LauncherEventListenerDefault implements LauncherEventListener {

    @Override
    public void onStartGame() {

    }

    @Override
    public void onCloseGame() {

    }

    @Override
    public void onLoadNetMap() {

    }

    @Override
    public void onLoadMap(String mapInfo) {

    }

    @Override
    public void onFreeMap(String mapInfo) {

    }

    @Override
    public void onNetConnect() {

    }

    @Override
    public void onScreenShotSucceed(Bitmap bitmap, String shotPath) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestory() {

    }

}
