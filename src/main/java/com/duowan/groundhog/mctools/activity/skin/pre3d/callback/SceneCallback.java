package com.duowan.groundhog.mctools.activity.skin.pre3d.callback;

import android.os.Handler;

/**
 * The host of a Scene. The renderer calls updateScene once the GL surface is ready (the host
 * builds its model there) and refresh before each frame (the host moves the model); after each
 * it posts the matching runnable on the host's handler, so the host can act on its own thread.
 */
public interface SceneCallback {
    void updateScene();

    void refresh();

    Handler getInitSceneHandler();

    Runnable getInitSceneRunnable();

    Handler getUpdateSceneHandler();

    Runnable getUpdateSceneRunnable();
}
