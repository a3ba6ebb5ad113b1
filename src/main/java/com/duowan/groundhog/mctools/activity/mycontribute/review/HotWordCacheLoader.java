/*
 * Reads the hot-word cache file off the UI thread, parses it with Gson as an ApiResponse of
 * HotWordResult and stores the result on the activity. When the response reports success, it asks
 * the activity to lay the words out on the UI thread. The read locks the same path string object
 * that ReviewSearchActivity.loadHotWords locks while writing the file.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;

/**
 * 从本地缓存（如果有的话）读取热词
 */
class HotWordCacheLoader implements Runnable {
    final ReviewSearchActivity activity;
    final String cachePath;

    HotWordCacheLoader(ReviewSearchActivity activity, String cachePath) {
        this.activity = activity;
        this.cachePath = cachePath;
    }

    @Override
    public void run() {
        String data;
        // Shares its lock with the fetch callback that rewrites this file, so this read and that
        // write do not overlap.
        synchronized (cachePath) {
            data = FileUtil.readFile(new File(cachePath));
        }
        if (!StringUtil.isBlank(data)) {
            Type type = new TypeToken<ApiResponse<HotWordResult>>() {
            }.getType();
            ApiResponse<HotWordResult> response = new Gson().fromJson(data, type);
            // The result is stored even when isSuccess is false; only the rendering depends on
            // success.
            activity.hotWordResult = response.getResult();
            if (response.isSuccess()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.fillHotWords();
                    }
                });
            }
        }
    }
}
