/*
 * Background task that loadHotWords runs on Engine's executor. It reads the cached hot-word JSON,
 * parses it as ApiResponse<HotWordResult> and posts the result to the UI thread. It runs alongside
 * HotWordFetchCallback: whichever delivers first sets activity.hotWordResult and shows it, and the
 * later one leaves that field alone.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import com.google.gson.Gson;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;

class HotWordLoader implements Runnable {
    final McResourceSearchActivity activity;
    final String cachePath;
    HotWordLoader(McResourceSearchActivity activity,String cachePath){
        this.activity = activity;
        this.cachePath = cachePath;
    }
    @Override
    public void run() {
        String result = null;
        // The fetch callback locks this same String instance while it writes, so this read does
        // not overlap that write.
        synchronized (cachePath) {
            result = FileUtil.readFile(new File(cachePath));
        }
        // Blank text, for example from an empty file, ends the task without touching the activity.
        if(!StringUtil.isBlank(result)){
            Type type = new HotWordResultType(this).getType();
            ApiResponse response = new Gson().fromJson(result,type);
            if(response.isSuccess()){
                // Set on the UI thread, and only when no result is there yet.
                final HotWordResult cached = (HotWordResult) response.getResult();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.hotWordResult == null) {
                            activity.hotWordResult = cached;
                            activity.showHotWords();
                        }
                    }
                });
            }
        }
    }
}
