/*
 * Wraps the /userStore favorites endpoints: two GET list queries on listV2 and POSTs for delete,
 * add and check. Each method concatenates its query string and hands a Gson TypeToken to the
 * shared HttpEngine client so the generic ApiResponse can be deserialized. A caught exception
 * becomes an ApiResponse with code 502 and a fixed message instead of being thrown.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.model.result.FavoriteResResult;
import com.selbezo.netapi.FavoriteApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收藏 API 实现。
 */
public class FavoriteApiImpl implements FavoriteApi {

    private static final String TAG = "FavoriteApiImpl";
    private HttpEngine client = HttpEngine.getInstance();

    @Override
    public ApiResponse<FavoriteArticalResult> queryFavoriteArticles(String ot, int qId, String oid, long id) {
        // The anonymous TypeToken subclass keeps the full generic type at runtime, which a class
        // literal would lose to erasure.
        Type type = new TypeToken<ApiResponse<FavoriteArticalResult>>() {}.getType();
        // Only IOException is caught here, so runtime exceptions from the client reach the caller.
        try {
            // Values are concatenated as given, with sot left empty; ot "3", oid "88", qId 0 and
            // id 42 give /userStore/listV2?ot=3&pt=1&oid=88&sot=&qId=0&uid=42, and a null String
            // becomes the text null.
            return client.getJson("/userStore/listV2?ot=" + ot + "&pt=1&oid=" + oid + "&sot=&qId=" + qId + "&uid="
                    + id, null, type);
        } catch (IOException e) {
            Log.e(TAG, "queryUserFavoriteList error: " + e);
            return new ApiResponse<FavoriteArticalResult>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<FavoriteResResult> queryFavoriteResources(String ot, int qId, String oid, String sot,
            long id) {
        Type type = new TypeToken<ApiResponse<FavoriteResResult>>() {}.getType();
        try {
            // Same listV2 path as the article query, but sot carries the caller's value, so sot
            // "x" yields ...&sot=x&qId=...
            return client.getJson("/userStore/listV2?ot=" + ot + "&pt=1&oid=" + oid + "&sot=" + sot + "&qId=" + qId
                    + "&uid=" + id, null, type);
        } catch (IOException e) {
            Log.e(TAG, "queryUserFavoriteList error: " + e);
            return new ApiResponse<FavoriteResResult>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<JSONObject> cancelFavorite(Map<String, ?> body, String url, long moduleId, String oid,
            String ot) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {}.getType();
        try {
            // The delete path goes through HttpEngine.buildUrl and is passed to postTypedDefault
            // with the caller's body, url and moduleId; any Exception here becomes the 502
            // response.
            return client.postTypedDefault(body, url, moduleId,
                    HttpEngine.buildUrl("/userStore/delete?ot=" + ot + "&pt=1&oid=" + oid), type);
        } catch (Exception e) {
            Log.e(TAG, "favoriteCancel error: " + e);
            return new ApiResponse<JSONObject>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<JSONObject> submitFavorite(Map<String, ?> body, String url, long moduleId, String oid,
            String ot, String sot) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {}.getType();
        try {
            return client.postTypedDefault(body, url, moduleId,
                    HttpEngine.buildUrl("/userStore/add?ot=" + ot + "&pt=1&oid=" + oid + "&sot=" + sot), type);
        } catch (Exception e) {
            Log.e(TAG, "favoriteSubmit error: " + e);
            return new ApiResponse<JSONObject>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<JSONObject> checkFavorite(Map<String, ?> body, String url, long moduleId, String oid,
            String ot) {
        Type type = new TypeToken<ApiResponse<JSONObject>>() {}.getType();
        try {
            return client.postTypedDefault(body, url, moduleId,
                    HttpEngine.buildUrl("/userStore/checkUserStore_json?ot=" + ot + "&pt=1&oid=" + oid), type);
        } catch (Exception e) {
            Log.e(TAG, "favoriteCheck error: " + e);
            return new ApiResponse<JSONObject>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }
}
