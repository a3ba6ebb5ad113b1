/*
 * Loads online server data through McOnlineApi on the shared engine executor and returns it to an
 * ApiCallback2 on the main thread. Each method checks the callback's cancel flag before the
 * request and again before delivery, so a callback canceled in between hears nothing. Three
 * methods receive an ApiResponse and route it by isSuccess to onApiSuccess or onApiFailure,
 * passing the result even when it is null. The two that receive the entity directly only ever call
 * onApiSuccess, and a null entity means no callback. No statistics are logged here.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.OnlineServerRepository;
import com.selbezo.model.entity.McOnlineServerEntity;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.netapi.McOnlineApi;
import com.selbezo.netapi.impl.McOnlineApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.concurrent.ExecutorService;

public class OnlineServerRepositoryImpl implements OnlineServerRepository {
    /**
     * Static and fetched from the Engine singleton at class load, so all instances queue work on
     * the same pool.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    private Context context;
    /**
     * Created in the constructor and called only from doInBackground, off the main thread.
     */
    private McOnlineApi api;

    public OnlineServerRepositoryImpl(Context context) {
        this.context = context;
        api = new McOnlineApiImpl();
    }

    @Override
    public void loadOnlineServers(final ApiCallback2<McOnlineServerEntityRespone> callback) {
        AsyncTask<Void, Void, ApiResponse<McOnlineServerEntityRespone>> asyncTask =
                new AsyncTask<Void, Void, ApiResponse<McOnlineServerEntityRespone>>() {

                    @Override
                    protected ApiResponse<McOnlineServerEntityRespone> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            // Returning null makes onPostExecute skip delivery, since it needs a
                            // non-null response.
                            return null;
                        }
                        return api.getOnlineServerList();
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<McOnlineServerEntityRespone> listApiResponse) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && listApiResponse != null) {
                            if (listApiResponse.isSuccess()) {
                                // Passed on without a null check, so a successful response with no
                                // result reaches onApiSuccess as null.
                                callback.onApiSuccess(listApiResponse.getResult());
                            } else {
                                // The failure carries the server's code and message unchanged;
                                // nothing is logged.
                                callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                            }
                        }
                    }
                };
        int sdkVersion = Build.VERSION.SDK_INT;
        asyncTask.executeOnExecutor(executor);
    }

    @Override
    public void loadOnlineServerDetail(final String id, final ApiCallback2<McOnlineServerEntity> callback) {
        AsyncTask<Void, Void, ApiResponse<McOnlineServerEntity>> asyncTask = new AsyncTask<Void, Void, ApiResponse<McOnlineServerEntity>>() {

            @Override
            protected ApiResponse<McOnlineServerEntity> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.getOnlineServer(id);
            }

            @Override
            protected void onPostExecute(ApiResponse<McOnlineServerEntity> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    if (listApiResponse.isSuccess()) {
                        callback.onApiSuccess(listApiResponse.getResult());
                    } else {
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        asyncTask.executeOnExecutor(executor);
    }

    @Override
    public void loadRecentServers(final ApiCallback2<McOnlineServerEntityRespone> callback) {
        AsyncTask<Void, Void, McOnlineServerEntityRespone> asyncTask =
                new AsyncTask<Void, Void, McOnlineServerEntityRespone>() {
                    @Override
                    protected McOnlineServerEntityRespone doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }

                        // getTagList returns the entity itself with no success flag, so this
                        // method has no failure path.
                        return api.getTagList();
                    }

                    @Override
                    protected void onPostExecute(McOnlineServerEntityRespone listResponse) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // A null entity, whether from cancellation or from the API, ends the task
                        // with no callback at all.
                        if (callback != null && listResponse != null) {
                            callback.onApiSuccess(listResponse);
                        }
                    }
                };
        int sdkVersion = Build.VERSION.SDK_INT;
        asyncTask.executeOnExecutor(executor);
    }

    @Override
    public void fetchServerText(final String id, final ApiCallback2<String> callback) {
        AsyncTask<Void, Void, ApiResponse<String>> asyncTask = new AsyncTask<Void, Void, ApiResponse<String>>() {

            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.fetchRawResponse(id);
            }

            @Override
            protected void onPostExecute(ApiResponse<String> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    // On success the string is passed on, possibly null; on failure the code and
                    // message are passed on.
                    if (listApiResponse.isSuccess()) {
                        callback.onApiSuccess(listApiResponse.getResult());
                    } else {
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        asyncTask.executeOnExecutor(executor);
    }

    @Override
    public void loadFeaturedServers(final ApiCallback2<McOnlineServerEntityRespone> callback) {
        AsyncTask<Void, Void, McOnlineServerEntityRespone> asyncTask =
                new AsyncTask<Void, Void, McOnlineServerEntityRespone>() {
                    @Override
                    protected McOnlineServerEntityRespone doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Like the tag list, getGameList returns the entity directly, so only
                        // success is ever reported.
                        return api.getGameList();
                    }

                    @Override
                    protected void onPostExecute(McOnlineServerEntityRespone listResponse) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && listResponse != null) {
                            callback.onApiSuccess(listResponse);
                        }
                    }
                };
        int sdkVersion = Build.VERSION.SDK_INT;
        // The task is not kept, so the callback's isCanceled flag is the only way to stop
        // delivery.
        asyncTask.executeOnExecutor(executor);
    }
}
