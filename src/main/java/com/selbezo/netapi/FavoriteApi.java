/*
 * Declares favorite queries for articles and resources, plus submit, cancel and check calls that
 * take a body map and an explicit url and return a bare JSONObject.
 */
package com.selbezo.netapi;

import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.model.result.FavoriteResResult;
import com.selbezo.netapi.response.ApiResponse;
import java.util.Map;
import org.json.JSONObject;

public interface FavoriteApi {

    ApiResponse<FavoriteArticalResult> queryFavoriteArticles(String ot, int qId, String oid, long id);

    ApiResponse<FavoriteResResult> queryFavoriteResources(String ot, int qId, String oid, String sot, long id);

    /**
     * moduleId, oid and ot identify the object in all three write calls; only submitFavorite adds
     * sot.
     */
    ApiResponse<JSONObject> cancelFavorite(Map<String, ?> body, String url, long moduleId, String oid, String ot);

    ApiResponse<JSONObject> submitFavorite(Map<String, ?> body, String url, long moduleId, String oid, String ot, String sot);

    ApiResponse<JSONObject> checkFavorite(Map<String, ?> body, String url, long moduleId, String oid, String ot);

}
