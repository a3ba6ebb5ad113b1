/*
 * Implements PersonalWorksApi: listing a user's works, fetching one work's detail, deleting and
 * reporting works, and the medal download request, each sending one request through the
 * HttpEngine. List and detail lookups format their parameters into GET paths for getJson. Delete,
 * report and medal download put their fields in a HashMap posted with postJson. Only IOException
 * is caught and mapped to a 502 ApiResponse, so any other exception reaches the caller.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.netapi.PersonalWorksApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PersonalWorksApiImpl implements PersonalWorksApi {

    /**
     * Engine taken from HttpEngine.getInstance() in the constructor and used by every method.
     */
    private HttpEngine apiClient;

    public PersonalWorksApiImpl() {
        apiClient = HttpEngine.getInstance();
    }

    @Override
    public ApiResponse<PersonalWorksListResult> getMyWorksList(Map<String, String> headers, int x,
                                                               final int pageIndex, final int pageSize) {
        Type type = new TypeToken<ApiResponse<PersonalWorksListResult>>() {
        }.getType();
        String parxPath = "/perw/list/owner-%s-%d-%d.html";
        // A non-positive x leaves its segment empty, so x 0, pageIndex 1, pageSize 20 give
        // "/perw/list/owner--1-20.html", while x 5 gives "/perw/list/owner-5-1-20.html".
        parxPath = String.format(parxPath, x>0?x+"":"", pageIndex, pageSize);
        try {
            return (ApiResponse<PersonalWorksListResult>) apiClient.getJson(parxPath, null, type, headers);

        } catch (IOException e) {
            Log.e("PersonalWorksApiImpl", "getMyWorksList error: " + e);
            return new ApiResponse<PersonalWorksListResult>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse deleteWorks(Map<String, String> headers, long resourcesId) {
        // Raw ApiResponse token: no payload type is given, so only the response wrapper is
        // described to the decoder.
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        String parxPath = "/perw/delete";
        try {
            Map<String, String> map = new HashMap<String, String>();
            // The id is posted as a form field rather than placed in the path.
            map.put("resourcesId", String.valueOf(resourcesId));
            return (ApiResponse) apiClient.postJson(parxPath, map, type, headers);

        } catch (IOException e) {
            Log.e("PersonalWorksApiImpl", "deleteWorks error: " + e);
            return new ApiResponse<PersonalWorksListResult>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PersonalWorksListResult> getUserWorksList(Map<String, String> headers, long userId,
                                                                 int x, final int pageIndex, final int pageSize) {
        Type type = new TypeToken<ApiResponse<PersonalWorksListResult>>() {
        }.getType();
        String parxPath = "/perw/list/user-%s-%d-%d-%d_cache.html";
        // Same empty-segment rule for x, with userId before the paging values; x 0, userId 9,
        // pageIndex 1, pageSize 10 give "/perw/list/user--9-1-10_cache.html".
        parxPath = String.format(parxPath, x>0?x+"":"", userId, pageIndex, pageSize);
        try {
            return (ApiResponse<PersonalWorksListResult>) apiClient.getJson(parxPath, null, type, headers);

        } catch (IOException e) {
            Log.e("PersonalWorksApiImpl", "getUserWorksList error: " + e);
            return new ApiResponse<PersonalWorksListResult>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse<PersonalWorksResult> getWorksDetail(Map<String, String> headers,
                                                           long resourcesId, long workId) {
        Type type = new TypeToken<ApiResponse<PersonalWorksResult>>() {
        }.getType();
        // Any workId of zero or below collapses to "0", so resourcesId 12 with workId -1 gives
        // "/perw/detail/12-0.html".
        String wId = workId > 0 ? workId + "" : "0";
        String parxPath = "/perw/detail/%d-%s.html";
        parxPath = String.format(parxPath, resourcesId, wId);
        try {
            return (ApiResponse<PersonalWorksResult>) apiClient.getJson(parxPath, null, type, headers);

        } catch (IOException e) {
            Log.e("PersonalWorksApiImpl", "getWorksDetail error: " + e);
            return new ApiResponse<PersonalWorksResult>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse reportWorks(Map<String, String> headers, long resourcesId, String imagePath,
                                   String informContent, int informType) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        String parxPath = "/perw/resources/inform";
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resourcesId", String.valueOf(resourcesId));
            // HashMap accepts null values, so a null imagePath or informContent is stored as null
            // rather than rejected here.
            map.put("imagePath", imagePath);
            map.put("informContent", informContent);
            map.put("informType", String.valueOf(informType));
            return (ApiResponse) apiClient.postJson(parxPath, map, type, headers);

        } catch (IOException e) {
            Log.e("PersonalWorksApiImpl", "report error: " + e);
            return new ApiResponse<PersonalWorksListResult>(502, "连接服务器失败");
        }
    }

    @Override
    public ApiResponse downloadMedal(Map<String, String> headers, long resourcesId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        String parxPath = "/perw/medal/download";
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("resourcesId", String.valueOf(resourcesId));
            // Same single-field post as deleteWorks, sent to the medal path.
            return (ApiResponse) apiClient.postJson(parxPath, map, type, headers);

        } catch (IOException e) {
            Log.e("PersonalWorksApiImpl", "addIntegral error: " + e);
            return new ApiResponse<PersonalWorksListResult>(502, "连接服务器失败");
        }
    }
}
