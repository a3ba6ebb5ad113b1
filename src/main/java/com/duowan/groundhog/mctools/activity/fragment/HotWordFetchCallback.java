/*
 * Handles the hot-word request that McResourceSearchActivity.loadHotWords starts. It parses the
 * reply text as ApiResponse<HotWordResult>, writes the raw text to the cache file, and passes the
 * result to the activity for display if nothing has been shown yet. It locks the same String
 * instance that loadHotWords gives to HotWordLoader, so this write and that task's read do not
 * overlap.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.FileUtil;

import java.lang.reflect.Type;

class HotWordFetchCallback implements ApiCallback2<String> {
    final McResourceSearchActivity activity;
    final String cachePath;
    HotWordFetchCallback(McResourceSearchActivity activity,String cachePath) {
        this.activity = activity;
        this.cachePath = cachePath;
    }

    @Override
    public void onFailure(int i, String s) {

    }

    @Override
    public void onSuccess(String result) {
        // onDestroy sets activity.activity to null, so a reply that arrives after the screen is
        // destroyed is dropped.
        if(activity.activity==null)return;
        if(result!=null){
            Type type = new HotWordCacheType(this).getType();
            ApiResponse response;
            try {
                response = new Gson().fromJson(result,type);
            } catch (JsonParseException e) {
                return;
            }
            // Only a successful response reaches the write below, so a failed reply never replaces
            // the cache file.
            if(response==null||!response.isSuccess())return;
            synchronized (cachePath){
                FileUtil.writeFile(cachePath, result, false);
            }
            // If HotWordLoader already filled hotWordResult from the cache, the fresh reply is
            // only stored on disk.
            if(activity.hotWordResult==null){
                activity.hotWordResult = (HotWordResult)response.getResult();
                activity.showHotWords();
            }
        }
    }

    @Override
    public boolean isCanceled() {
        return activity.isFinishing();
    }
}
