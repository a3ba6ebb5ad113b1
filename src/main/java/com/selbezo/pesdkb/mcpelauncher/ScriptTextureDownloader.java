package com.selbezo.pesdkb.mcpelauncher;

import android.content.Context;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;

/**
 * Textures that scripts fetch from the web go through one HTTP cache in the app's cache folder.
 */
public class ScriptTextureDownloader {

    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    public static void attachCache(Context context) {
        try {
            if (HttpResponseCache.getInstalled() == null) {
                HttpResponseCache.install(new File(context.getCacheDir(), "script_textures"), CACHE_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
