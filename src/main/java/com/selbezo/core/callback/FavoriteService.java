/*
 * Declares the asynchronous favorite requests. The two list fetches take an ApiCallback3, which
 * receives the whole ApiResponse and is asked its cancel check. The other three deliver a bare
 * JSONObject through an ApiCallback2.
 */
package com.selbezo.core.callback;

import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.model.result.FavoriteResResult;
import java.util.Map;
import org.json.JSONObject;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.callback.remote.FavoriteApi makes them.
 */
public interface FavoriteService {

    void fetchArticleFavorites(String accessKey, int para, String token, long userId, ApiCallback3<FavoriteArticalResult> callback);

    /**
     * pageNo and pageSize arrive as Strings and token as a long, while fetchArticleFavorites takes
     * token as a String.
     */
    void fetchResourceFavorites(String accessKey, int para, String pageNo, String pageSize, long token, ApiCallback3<FavoriteResResult> callback);

    void fetchFavoriteStatus(Map<String, ?> headerParams, String accessKey, long reqIen, String reqType, String token, ApiCallback2<JSONObject> callback);

    /**
     * The parameters match fetchFavoriteStatus and addFavorite, plus one extra String before the
     * callback.
     */
    void fetchFavoriteInfo(Map<String, ?> headerParams, String accessKey, long reqIen, String reqType, String token, String extra, ApiCallback2<JSONObject> callback);

    void addFavorite(Map<String, ?> headerParams, String accessKey, long reqIen, String reqType, String token, ApiCallback2<JSONObject> callback);

}
