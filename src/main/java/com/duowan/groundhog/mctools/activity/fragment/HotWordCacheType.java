/*
 * TypeToken subclass that captures ApiResponse<HotWordResult>, so Gson can parse the hot-word JSON
 * that HotWordFetchCallback receives.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.netapi.response.ApiResponse;

class HotWordCacheType extends TypeToken<ApiResponse<HotWordResult>> {
    final HotWordFetchCallback callback;
    HotWordCacheType(HotWordFetchCallback callback) {
        this.callback = callback;
    }
}
