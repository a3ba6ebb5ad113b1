/*
 * Fetches server, tag and game listings from absolute online endpoints through the shared
 * HttpEngine client, plus a raw text fetch for any caller-given URL. Failure handling differs per
 * method: getOnlineServer and fetchRawResponse return a 502 ApiResponse, while
 * getOnlineServerList, getTagList and getGameList return null, so callers must check for null.
 */
package com.selbezo.netapi.impl;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.McOnlineServerEntity;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.netapi.McOnlineApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * MC 服务器在线 API 实现。
 */
public class McOnlineApiImpl implements McOnlineApi {

    private HttpEngine client = HttpEngine.getInstance();

    @Override
    public ApiResponse<McOnlineServerEntityRespone> getOnlineServerList() {
        Type type = new TypeToken<ApiResponse<McOnlineServerEntityRespone>>() {}.getType();
        try {
            return client.getJson("http://online.example/api/server/list", null, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; this method gives null, not a 502 response.
        return null;
    }

    @Override
    public ApiResponse<McOnlineServerEntity> getOnlineServer(String serverId) {
        Type type = new TypeToken<ApiResponse<McOnlineServerEntity>>() {}.getType();
        try {
            // serverId is appended as given as the last path segment.
            return client.getJson("http://online.example/api/server/" + serverId, null, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<McOnlineServerEntity>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public McOnlineServerEntityRespone getTagList() {
        // Deserialized straight into McOnlineServerEntityRespone, not wrapped in ApiResponse.
        Type type = new TypeToken<McOnlineServerEntityRespone>() {}.getType();
        try {
            return client.getJson("http://online.example/api/tag/list.do", null, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ApiResponse<String> fetchRawResponse(String url) {
        try {
            Type type = new TypeToken<String>() {}.getType();
            // The body is kept as plain text and wrapped in a success ApiResponse with a null
            // message; only IOException is caught.
            String txt = client.getText(url, null);
            ApiResponse<String> resp = new ApiResponse<String>(ApiResponse.sucessCode, null);
            resp.setResult(txt);
            return resp;
        } catch (IOException e) {
            return new ApiResponse<String>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public McOnlineServerEntityRespone getGameList() {
        Type type = new TypeToken<McOnlineServerEntityRespone>() {}.getType();
        try {
            // Sent as a POST with a null body argument, unlike the other fetches here.
            return client.postJson("http://online.example/api/game/list", null, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
