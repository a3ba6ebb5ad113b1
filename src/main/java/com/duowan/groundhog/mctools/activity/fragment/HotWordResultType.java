/*
 * TypeToken subclass that captures ApiResponse<HotWordResult>, so Gson can parse the cached
 * hot-word JSON that HotWordLoader reads.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.HotWordResult;
import com.selbezo.netapi.response.ApiResponse;

class HotWordResultType extends TypeToken<ApiResponse<HotWordResult>> {
    final HotWordLoader loader;
    HotWordResultType(HotWordLoader loader) {
        this.loader = loader;
    }
}
