/*
 * Runs personal-works requests on background tasks and reports the outcome to ApiCallback2
 * listeners on the main thread. Each method wraps one PersonalWorksApi call, sending cookies read
 * from the shared "user_cookie" preferences. Cancellation is checked before the call and again
 * before delivery. The three list and detail methods unwrap the payload, and a null response gets
 * no callback from them. The three methods typed on raw ApiResponse hand over the whole response
 * on success and turn a null response into a 502 failure. All tasks share one static executor
 * taken from the Engine singleton.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.WorksRepository;
import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.netapi.PersonalWorksApi;
import com.selbezo.netapi.impl.PersonalWorksApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Each method returns at once and reports only through the callback. With a null callback, the
 * request still runs and its outcome is discarded.
 */
public class WorksApiRepository implements WorksRepository {
    /**
     * Created once per repository in the constructor and shared by every task it starts.
     */
    private PersonalWorksApi api;
    private Context context;
    private final String cookieKey = "user_cookie";
    /**
     * Static: fetched from Engine once, at class initialisation, and used by all instances for API
     * 11 and later.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    public WorksApiRepository(Context context) {
        this.context = context;
        api = new PersonalWorksApiImpl();
    }

    /**
     * Reads every entry of the "user_cookie" preference file on each request, so these requests
     * send the same stored cookies as any other reader of that file. It runs inside
     * doInBackground, off the main thread.
     */
    public Map<String, String> getCookies() {
        SharedPreferences preferences = context.getSharedPreferences(cookieKey, Context.MODE_PRIVATE);
        return (Map<String, String>) (preferences == null ? null : preferences.getAll());
    }

    /**
     * Unlike the other methods, which take a long uid, this one takes an int uid. currentPage and
     * valueToShow are passed unchanged to getMyWorksList, and the PersonalWorksListResult is
     * unwrapped.
     */
    @Override
    public void fetchWorksList(final int uid, final int currentPage, final int valueToShow, final ApiCallback2<PersonalWorksListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<PersonalWorksListResult>> task =
                new AsyncTask<Void, Void, ApiResponse<PersonalWorksListResult>>() {
                    @Override
                    protected ApiResponse<PersonalWorksListResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        return api.getMyWorksList(getCookies(), uid, currentPage, valueToShow);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<PersonalWorksListResult> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // A null response, whether from cancellation or from the api, results in
                        // no callback, unlike the raw-response methods below.
                        if (callback != null && result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result.getResult());
                            } else {
                                callback.onFailure(result.getCode(), result.getMsg());
                            }
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    /**
     * Sends uid, offset, pageSize and size to getUserWorksList and delivers the same list type as
     * fetchWorksList. No arithmetic is done on the paging values here.
     */
    @Override
    public void fetchWorksListPaged(final long uid, final int offset, final int pageSize, final int size, final ApiCallback2<PersonalWorksListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<PersonalWorksListResult>> task =
                new AsyncTask<Void, Void, ApiResponse<PersonalWorksListResult>>() {
                    @Override
                    protected ApiResponse<PersonalWorksListResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        return api.getUserWorksList(getCookies(), uid, offset, pageSize, size);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<PersonalWorksListResult> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result.getResult());
                            } else {
                                callback.onFailure(result.getCode(), result.getMsg());
                            }
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    /**
     * Fetches one work, workId, for uid through getWorksDetail and unwraps the
     * PersonalWorksResult.
     */
    @Override
    public void fetchWorksDetail(final long uid, final long workId, final ApiCallback2<PersonalWorksResult> callback) {
        AsyncTask<Void, Void, ApiResponse<PersonalWorksResult>> task =
                new AsyncTask<Void, Void, ApiResponse<PersonalWorksResult>>() {
                    @Override
                    protected ApiResponse<PersonalWorksResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        return api.getWorksDetail(getCookies(), uid, workId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<PersonalWorksResult> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null && result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result.getResult());
                            } else {
                                callback.onFailure(result.getCode(), result.getMsg());
                            }
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    /**
     * Sends uid to deleteWorks with stored cookies. The whole raw ApiResponse goes to onSuccess,
     * so the receiver reads its payload untyped.
     */
    @Override
    public void fetchWorksSummary(final long uid, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task =
                new AsyncTask<Void, Void, ApiResponse>() {
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        return api.deleteWorks(getCookies(), uid);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // The cancel check above runs first, so the null branch below runs only
                        // when isCanceled() is false now and the api produced no response.
                        if (callback != null) {
                            if (result != null) {
                                if (result.isSuccess()) {
                                    callback.onSuccess(result);
                                } else {
                                    callback.onFailure(result.getCode(), result.getMsg());
                                }
                            } else {
                                // No response at all is reported as a connection failure
                                callback.onFailure(502, "连接服务器失败");
                            }
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }



    /**
     * Forwards uid, worksId, addr and archiveId to reportWorks with stored cookies. It reports
     * through the raw-response pattern: success gets the whole response, failure gets its code and
     * message, and null gets 502.
     */
    @Override
    public void fetchWorksByKeyword(final long uid, final String worksId, final String addr, final int archiveId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task =
                new AsyncTask<Void, Void, ApiResponse>() {
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        return api.reportWorks(getCookies(), uid, worksId, addr, archiveId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null) {
                            if (result != null) {
                                if (result.isSuccess()) {
                                    callback.onSuccess(result);
                                } else {
                                    callback.onFailure(result.getCode(), result.getMsg());
                                }
                            } else {
                                // The same fixed code and message as in fetchWorksSummary, so
                                // callers cannot tell which request had no response from the
                                // failure alone.
                                callback.onFailure(502, "连接服务器失败");
                            }
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    /**
     * Sends uid to downloadMedal with stored cookies and reports through the raw-response pattern,
     * including the 502 failure when no response comes back.
     */
    @Override
    public void fetchWorksCount(final long uid, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task =
                new AsyncTask<Void, Void, ApiResponse>() {
                    @Override
                    protected ApiResponse doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Any payload the call returns reaches the caller only inside the raw
                        // ApiResponse passed to onSuccess.
                        return api.downloadMedal(getCookies(), uid);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        if (callback != null) {
                            if (result != null) {
                                if (result.isSuccess()) {
                                    callback.onSuccess(result);
                                } else {
                                    callback.onFailure(result.getCode(), result.getMsg());
                                }
                            } else {
                                // Example: if downloadMedal returns null and the callback is not
                                // cancelled, the callback receives onFailure(502, the fixed
                                // connection-failure message) and no onSuccess.
                                callback.onFailure(502, "连接服务器失败");
                            }
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }
}
