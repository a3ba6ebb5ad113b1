package com.duowan.groundhog.mctools.activity.skin.pre3d;

import android.content.Context;
import android.graphics.Bitmap;

import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * The textures of the 3D preview, kept by id as pixels (ARGB), so the caller may recycle its
 * bitmap once it is added; the renderer uploads them to GL when a node first wears them.
 * init starts a fresh set for a new preview.
 */
public class ModelManager {
    private static ModelManager instance = new ModelManager();
    private static SceneRenderer renderer;

    private final Map<String, Texture> textures = new HashMap<String, Texture>();

    public static void init(Context context) {
        instance = new ModelManager();
    }

    public static ModelManager getInstance() {
        return instance;
    }

    /** The renderer that draws the current preview: it is told when a texture's pixels change. */
    public static void setRenderer(SceneRenderer r) {
        renderer = r;
    }

    /** Drops the textures and the renderer of the preview that ends. */
    public static void release() {
        instance = new ModelManager();
        renderer = null;
    }

    public synchronized boolean hasTexture(String id) {
        return textures.containsKey(id);
    }

    /** Keeps a copy of the bitmap's pixels under id (mipmaps are not made: the skins are drawn blocky). */
    public synchronized void addTexture(Bitmap bitmap, String id, boolean generateMipMap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        textures.put(id, new Texture(width, height, pixels));
        if (renderer != null) {
            renderer.textureChanged(id);
        }
    }

    public synchronized Texture getTexture(String id) {
        return textures.get(id);
    }

    public static class Texture {
        public final int width;
        public final int height;
        /** ARGB, row by row from the top. */
        public final int[] pixels;

        Texture(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }
}
