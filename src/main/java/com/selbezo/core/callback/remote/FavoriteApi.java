/*
 * Turns the requests of the netapi favorite client into asynchronous calls, each run as an
 * anonymous AsyncTask on a static executor taken from the Engine singleton. The two list queries
 * hand the whole ApiResponse to an ApiCallback3. The three JSONObject calls unwrap getResult() for
 * an ApiCallback2. Every failure forwards the server's code and message. As in CommentApi, the
 * callback's cancellation flag is checked before the request and again before delivery, and a null
 * response produces no callback.
 */
package com.selbezo.core.callback.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.core.callback.FavoriteService;
import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.model.result.FavoriteResResult;
import com.selbezo.netapi.impl.FavoriteApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class FavoriteApi implements FavoriteService {
    private Context context;
    private com.selbezo.netapi.FavoriteApi api;
    /**
     * Static and shared by all instances. It is fetched once, when the class is initialised, from
     * the Engine singleton.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    public FavoriteApi(Context context) {
        this.context = context;
        // Each instance builds its own FavoriteApiImpl, and it is used only from background
        // threads.
        this.api = new FavoriteApiImpl();
    }


    @Override
    public void fetchArticleFavorites(final String accessKey, final int para,
                                      final String token, final long userId,
                                      final ApiCallback3<FavoriteArticalResult> callback) {
        // Passes accessKey, para, token and userId to queryFavoriteArticles. A callback that is
        // already cancelled skips the request and yields null.
        new AsyncTask<Void, Void, ApiResponse<FavoriteArticalResult>>() {
            @Override
            protected ApiResponse<FavoriteArticalResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.queryFavoriteArticles(accessKey, para, token, userId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<FavoriteArticalResult> response) {
                // Runs on the main thread. Nothing fires if the caller cancelled during the
                // request or if the response is null.
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if(response.isSuccess()) {
                            // The whole ApiResponse goes to the ApiCallback3, not only the article
                            // result.
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(response.getCode(),response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void fetchResourceFavorites(final String accessKey, final int para,
                                       final String pageNo, final String pageSize,
                                       final long token, final ApiCallback3<FavoriteResResult> callback) {
        // pageNo and pageSize arrive as Strings and the value named token is a long. All are
        // passed to queryFavoriteResources as they are, without parsing or range checks.
        new AsyncTask<Void, Void, ApiResponse<FavoriteResResult>>() {
            @Override
            protected ApiResponse<FavoriteResResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.queryFavoriteResources(accessKey, para, pageNo, pageSize, token);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<FavoriteResResult> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if(response.isSuccess()) {
                            // As with articles, success hands the caller the whole response so it
                            // can read the resource list from it.
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(response.getCode(),response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    /**
     * This delegates to api.cancelFavorite. Success hands over only the bare JSONObject result,
     * and failure passes on the server's code and message.
     */
    @Override
    public void fetchFavoriteStatus(final Map<String, ?> headerParams,
                                    final String accessKey,
                                    final long reqIen, final String reqType,
                                    final String token,
                                    final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The cancellation check before the request means a cancelled caller causes no
                    // cancelFavorite request.
                    return api.cancelFavorite(headerParams, accessKey, reqIen, reqType, token);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> response) {
                // A cancel made while the request ran stops delivery, and a null response is
                // dropped without onFailure.
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if(response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        } else {
                            callback.onFailure(response.getCode(),response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    /**
     * This delegates to api.submitFavorite, with extra as the one argument beyond those of
     * fetchFavoriteStatus.
     */
    @Override
    public void fetchFavoriteInfo(final Map<String, ?> headerParams,
                                     final String accessKey,
                                     final long reqIen, final String reqType,
                                     final String token, final String extra,
                                     final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // A caller cancelled before this point causes no submitFavorite request to be
                    // sent.
                    return api.submitFavorite(headerParams, accessKey, reqIen, reqType, token, extra);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> response) {
                // As in fetchFavoriteStatus, a cancelled caller or a null response gets no
                // callback.
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if(response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        }else {
                            callback.onFailure(response.getCode(),response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void addFavorite(final Map<String, ?> headerParams,
                                       final String accessKey,
                                       final long reqIen, final String reqType,
                                       final String token,
                                       final ApiCallback2<JSONObject> callback) {
        // Calls api.checkFavorite with the same arguments as fetchFavoriteStatus, and skips it if
        // the callback is already cancelled.
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.checkFavorite(headerParams, accessKey, reqIen, reqType, token);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        // On success only the JSONObject result is handed over. On failure the
                        // server's code and message are passed on.
                        if(response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        } else {
                            callback.onFailure(response.getCode(),response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }
}
