package com.duowan.groundhog.mctools.activity.skin.pre3d.core;

import android.os.Handler;

import com.duowan.groundhog.mctools.activity.skin.pre3d.callback.SceneCallback;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Color4;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Light;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.RenderConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * What the renderer draws: the top-level nodes, the lights, the background colour and the render
 * settings. Its host (a SceneCallback) builds it when the GL surface is ready and moves it before
 * each frame.
 */
public class Scene {
    private final SceneCallback callback;
    private final SceneNode root = new SceneNode();
    private final List<Light> lights = new ArrayList<Light>();
    private final Color4 background = new Color4(0, 0, 0, 255);
    private final Config config = new Config();

    public Scene(SceneCallback callback) {
        this.callback = callback;
    }

    public void addChild(SceneNode node) {
        root.addChild(node);
    }

    /** The group that holds the top-level nodes. */
    public SceneNode getRoot() {
        return root;
    }

    public List<Light> lights() {
        return lights;
    }

    public Color4 getBackground() {
        return background;
    }

    public Config getConfig() {
        return config;
    }

    /** A new GL surface: the scene starts empty and the host builds it again. */
    public void init() {
        root.removeChildren();
        lights.clear();
        callback.updateScene();
        post(callback.getInitSceneHandler(), callback.getInitSceneRunnable());
    }

    /** Before each frame: the host moves the model. */
    public void update() {
        callback.refresh();
        post(callback.getUpdateSceneHandler(), callback.getUpdateSceneRunnable());
    }

    private static void post(Handler handler, Runnable runnable) {
        if (handler != null && runnable != null) {
            handler.post(runnable);
        }
    }

    public static class Config {
        private RenderConfig renderConfig = new RenderConfig();

        public void setRenderConfig(RenderConfig renderConfig) {
            this.renderConfig = renderConfig;
        }

        public RenderConfig getRenderConfig() {
            return renderConfig;
        }
    }
}
