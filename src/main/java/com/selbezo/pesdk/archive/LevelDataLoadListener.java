package com.selbezo.pesdk.archive;

/**
 * Told on the UI thread when LevelManager has read a world's level.dat.
 */
public interface LevelDataLoadListener {
    void onLevelDataLoad();
}
