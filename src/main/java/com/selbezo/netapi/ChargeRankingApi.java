/*
 * Loads ranking data in the background and reports it through a ResultCallback: a ranking list for
 * a period, the current user's position, and a page of periods. Each loader builds a one-off
 * AsyncTask that formats a request path, fetches and parses it via HttpEngine.getJson into an
 * ApiResponse of the matching result type, then hands the outcome back in onPostExecute. All three
 * loaders share the static executor and follow the same rules. The callback may be null, and
 * isCanceled is checked both before the request and before delivery. A null response or any code
 * other than 200 goes to onError instead of onSuccess.
 */
package com.selbezo.netapi;

import android.os.AsyncTask;
import android.os.Build;

import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.google.gson.reflect.TypeToken;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ChargeRankingApi {

    /**
     * This pool comes from Engine and is shared, and every task started here on Honeycomb or later
     * runs on it.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    public static interface ChargeRankingApiResult extends Serializable {
    }

    public static interface ResultCallback<T extends ChargeRankingApiResult> {
        public void onSuccess(T result, Object... args);

        public void onError(int errorCode, String msg, Object... args);

        /**
         * Polled on the worker thread before the request and again on the main thread before
         * either callback; returning true at the second check drops the result with no callback at
         * all.
         */
        public boolean isCanceled();
    }

    public static class RankingListResult implements ChargeRankingApiResult {
        public List<RankingItem> items;
    }

    public static class RankingItem implements Serializable {
        //排行信息
        public Ranking rank;
        //用户基本信息
        public UserInfo userMini;
    }

    public static class PeriodsListResult implements ChargeRankingApiResult {
        public List<PeriodsItem> items;
    }

    public static class PeriodsItem implements Serializable {
        public String periodsName;
        public String startDate;
        public String endDate;
        public int id;
        public long createTime;
        public long lastUpdateTime;
        public int isDelete;
    }

    public static class UserPosResult implements ChargeRankingApiResult {
        public UserPosItem item;
    }

    public static class UserPosItem implements Serializable {
        public Ranking rank;
    }

    public static class Ranking implements Serializable {
        //排行信息
        public int curRank;
        public int prevRank;
        public int rankChange;
        public String curRankFormat;
        public String descn;
        public int hebi;
    }

    public static void loadRanking(final String url, final int periodsId, final int size, final ResultCallback<RankingListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<RankingListResult>>
                task = new AsyncTask<Void, Void, ApiResponse<RankingListResult>>() {
            @Override
            public ApiResponse<RankingListResult> doInBackground(Void... param) {

                // Checked before doing any work, so a canceled caller costs no request.
                if (callback != null && callback.isCanceled())
                    return null;

                String requestUrl = null;

                try {
                    Type type = new TypeToken<ApiResponse<RankingListResult>>() {
                    }.getType();
                    // A negative periodsId means no period, and the template gets only size.
                    // Otherwise it gets periodsId then size, so with periodsId 5 and size 20 the
                    // template's two placeholders become 5 and 20.
                    if (periodsId < 0) {
                        requestUrl = String.format(url, size);
                    } else {
                        requestUrl = String.format(url, periodsId, size);
                    }
                    // The null second argument is passed straight to getJson, and the parsed
                    // ApiResponse is returned as-is for onPostExecute to judge.
                    return HttpEngine.getInstance().getJson(requestUrl, null, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Marking the crash is wrapped separately so a failure there cannot escape
                    // doInBackground; the task still returns null and reports an error.
                    try {
                        ReadwCrashCatcher.mark("RankingApi list err " + e + " url=" + url);
                    } catch (Throwable t) {
                    }
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResponse<RankingListResult> result) {

                if (callback != null && callback.isCanceled())
                    return;

                // A null result from a failed request or parse reports code 0 with a fixed
                // message, while a non-200 response passes on the server's code and message. No
                // extra args are sent to either callback.
                if (result == null || result.getCode() != 200) {
                    if (callback != null)
                        callback.onError(result == null ? 0 : result.getCode(), result == null ? "出现错误！" : result.getMsg());
                    return;
                }

                if (callback != null)
                    callback.onSuccess(result.getResult());

            }

        };

        // Before Honeycomb, execute() uses the platform's default AsyncTask scheduling instead of
        // the shared executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    public static void loadUserPos(final Map<String, String> params, final String url, final String userPos, final ResultCallback<UserPosResult> callback) {
        AsyncTask<Void, Void, ApiResponse<UserPosResult>>
                task = new AsyncTask<Void, Void, ApiResponse<UserPosResult>>() {
            @Override
            public ApiResponse<UserPosResult> doInBackground(Void... param) {

                if (callback != null && callback.isCanceled())
                    return null;

                try {
                    Type type = new TypeToken<ApiResponse<UserPosResult>>() {
                    }.getType();
                    // Here the url template is filled with the userPos string, and params are also
                    // passed on to getJson; loadRanking and loadPeriods send no params.
                    return HttpEngine.getInstance().getJson(String.format(url, userPos), null, type, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResponse<UserPosResult> result) {

                if (callback != null && callback.isCanceled())
                    return;

                if (result == null || result.getCode() != 200) {
                    if (callback != null)
                        callback.onError(result == null ? 0 : result.getCode(), result == null ? "出现错误！" : result.getMsg());
                    return;
                }

                if (callback != null)
                    callback.onSuccess(result.getResult());

            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    public static void loadPeriods(final int pageNum, final ResultCallback<PeriodsListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<PeriodsListResult>>
                task = new AsyncTask<Void, Void, ApiResponse<PeriodsListResult>>() {
            @Override
            public ApiResponse<PeriodsListResult> doInBackground(Void... param) {

                if (callback != null && callback.isCanceled())
                    return null;

                try {
                    Type type = new TypeToken<ApiResponse<PeriodsListResult>>() {
                    }.getType();
                    // Page size is fixed at 20 in the path and pageNum fills the other
                    // placeholder, so pageNum 2 requests /pay/rank/periods/list-2-20.html.
                    return HttpEngine.getInstance().getJson(String.format("/pay/rank/periods/list-%d-20.html", pageNum), null, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onPostExecute(ApiResponse<PeriodsListResult> result) {

                if (callback != null && callback.isCanceled())
                    return;

                if (result == null || result.getCode() != 200) {
                    if (callback != null)
                        callback.onError(result == null ? 0 : result.getCode(), result == null ? "出现错误！" : result.getMsg());
                    return;
                }

                if (callback != null)
                    callback.onSuccess(result.getResult());

            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

}
