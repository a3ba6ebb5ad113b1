/*
 * Fetches advertisement and app-wall data from the server. Each method builds a relative path from
 * a position id and some integer options, captures the generic response type with a Gson
 * TypeToken, and asks the shared HttpEngine to parse the JSON reply into that type through
 * getJson. Any exception, whether from the network or from parsing, is logged and turned into a
 * 502 ApiResponse with a fixed message. No error escapes to the caller, who reads the code on the
 * returned response instead.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.result.AdResult;
import com.selbezo.model.result.AppWallRelust;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.lang.reflect.Type;

public class AdApiImpl {

    /**
     * Single engine from HttpEngine.getInstance(), used by every request in this class.
     */
    private HttpEngine client = HttpEngine.getInstance();

    /**
     * 社区广告
     */
    public ApiResponse<AdResult> getCommunityAdInfo(int adpostionId) {
        // The int goes in through %s as plain decimal, so position 12 gives
        // "/ads/12/listv2_cache.html".
        String relativeUrl = String.format("/ads/%s/listv2_cache.html", adpostionId);
        // The anonymous TypeToken subclass keeps the generic argument AdResult at runtime, which a
        // class literal would erase; Gson needs it to build the inner result object.
        Type adInfoType = new TypeToken<ApiResponse<AdResult>>() {
        }.getType();
        ApiResponse<AdResult> result;
        try {
            result = client.getJson(relativeUrl, null, adInfoType);
        } catch (Exception e) {
            Log.e("AdApiImpl", "getCommiunityAdInfo error: " + e);
            // Code 502 with the fixed message is the only failure shape callers see from this
            // class, so they can branch on the code rather than catch.
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    public ApiResponse<AdResult> getRandomAdInfo(int adpostionId, int isRandom) {
        // isRandom is sent under the query key isRandon exactly as spelled, and randNum is fixed
        // at 1; position 8 with isRandom 1 gives "/ads/8?isRandon=1&randNum=1".
        String relativeUrl = String.format("/ads/%s?isRandon=%s&randNum=1", adpostionId, isRandom);
        Type adInfoType = new TypeToken<ApiResponse<AdResult>>() {
        }.getType();
        ApiResponse<AdResult> result;
        try {
            result = client.getJson(relativeUrl, null, adInfoType);
        } catch (Exception e) {
            Log.e("AdApiImpl", "getRandomAdInfo error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    public ApiResponse<AppWallRelust> getAppWallList(int adpostionId, int isRandom,
                                                     int pageIndex) {
        // This is the same path as getRandomAdInfo but with a page number instead of randNum:
        // position 8, isRandom 0, page 2 gives "/ads/8?isRandon=0&pageIndex=2", parsed as
        // AppWallRelust.
        String relativeUrl = String.format("/ads/%s?isRandon=%s&pageIndex=%s", adpostionId,
                isRandom, pageIndex);
        Type toolsInfoType = new TypeToken<ApiResponse<AppWallRelust>>() {
        }.getType();
        ApiResponse<AppWallRelust> result;
        try {
            result = client.getJson(relativeUrl, null, toolsInfoType);
        } catch (Exception e) {
            Log.e("AdApiImpl", "getAppWallList error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    public ApiResponse<AdResult> getRandomAdPage(int adPostionId, int randNum) {
        // The count is placed in the dash-separated file name: position 5 with randNum 3 gives
        // "/ads/5-1-3-1--.html".
        String relativeUrl = String.format("/ads/%s-1-%s-1--.html", adPostionId, randNum);
        Type getAdInfoType = new TypeToken<ApiResponse<AdResult>>() {
        }.getType();
        ApiResponse<AdResult> result;
        try {
            result = client.getJson(relativeUrl, null, getAdInfoType);
        } catch (Exception e) {
            Log.e("AdApiImpl", "getRandomAdInfo error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    public ApiResponse<AdResult> getRandomAdNew(int adPostionId, int support) {
        // support is the only query parameter: position 5 with support 1 gives
        // "/ads/5-1-1---.html?support=1".
        String relativeUrl = String.format("/ads/%s-1-1---.html?support=%s", adPostionId, support);
        Type getAdInfoType = new TypeToken<ApiResponse<AdResult>>() {
        }.getType();
        ApiResponse<AdResult> result;
        try {
            result = client.getJson(relativeUrl, null, getAdInfoType);
        } catch (Exception e) {
            Log.e("AdApiImpl", "getRandomAdNew error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }
}
