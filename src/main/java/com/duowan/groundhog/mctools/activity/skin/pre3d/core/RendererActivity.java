package com.duowan.groundhog.mctools.activity.skin.pre3d.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.duowan.groundhog.mctools.activity.skin.pre3d.callback.SceneCallback;

/**
 * A screen that shows a Scene in a GLSurfaceView. The subclass makes the scene, the renderer and
 * the surface view (in onCreate, after configureSurface), builds its model in buildModel when the
 * surface is ready and moves it in animate before each frame.
 */
public abstract class RendererActivity extends Activity implements SceneCallback {
    protected GLSurfaceView surfaceView;
    protected Scene scene;
    protected Handler sceneHandler;
    protected Handler updateHandler;

    private final Runnable initSceneRunnable = new Runnable() {
        public void run() {
            onInitScene();
        }
    };

    private final Runnable updateSceneRunnable = new Runnable() {
        public void run() {
            onUpdateScene();
        }
    };

    /** Sets up the surface view before it is given its renderer (the EGL config, the pixel format). */
    protected void configureSurface() {
    }

    public abstract void buildModel();

    public abstract void animate();

    /** On the main thread after the model is built. */
    protected void onInitScene() {
    }

    /** On the main thread after each frame's move. */
    protected void onUpdateScene() {
    }

    @Override
    public void updateScene() {
        buildModel();
    }

    @Override
    public void refresh() {
        animate();
    }

    @Override
    public Handler getInitSceneHandler() {
        return sceneHandler;
    }

    @Override
    public Runnable getInitSceneRunnable() {
        return initSceneRunnable;
    }

    @Override
    public Handler getUpdateSceneHandler() {
        return updateHandler;
    }

    @Override
    public Runnable getUpdateSceneRunnable() {
        return updateSceneRunnable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceView != null) {
            surfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (surfaceView != null) {
            surfaceView.onPause();
        }
    }
}
