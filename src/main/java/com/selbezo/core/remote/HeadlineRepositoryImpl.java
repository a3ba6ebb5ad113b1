/*
 * Runs each headline-related request on a background executor through an AsyncTask and hands the
 * result back to an ApiCallback2 on the main thread. Every method follows the same path. It checks
 * the callback's cancel flag, calls the matching HeadlineApi method off the main thread, and
 * checks the flag again. Then a failed response logs a statistics event and calls onApiFailure,
 * and a successful response with a non-null result calls onApiSuccess. A null response, or a
 * success with no result, produces no callback at all. Only the list load also reports timing.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.HeadlineRepository;
import com.selbezo.core.channel.TimeEscapeReporter;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HeadlineProjectDetailResult;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.model.entity.McResourceRecommendResult;
import com.selbezo.model.enums.McResourceDeviceTypeEnums;
import com.selbezo.netapi.HeadlineApi;
import com.selbezo.netapi.impl.HeadlineApiImpl;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;

import java.util.concurrent.ExecutorService;

// 资讯仓库实现

public class HeadlineRepositoryImpl implements HeadlineRepository {
    /**
     * Taken once from the Engine singleton when the class loads. executeOnExecutor below puts
     * every task from every instance of this class on this one pool instead of AsyncTask's
     * default.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    /**
     * One API client per repository, called only from doInBackground on worker threads.
     */
    private HeadlineApi api = new HeadlineApiImpl();
    /**
     * Used for the statistics and timing reports made from onPostExecute on the main thread.
     */
    private Context context;

    public HeadlineRepositoryImpl(Context context) {
        this.context = context;
    }

    @Override
    public void loadHeadlineList(final int type, final String tag, final String whichTag, final ApiCallback2<HeadlineItemsListEntity> callback) {
        AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>>() {
            // Written on the worker thread and read in onPostExecute; AsyncTask runs
            // doInBackground before onPostExecute, so the read sees the write.
            long startTime;

            @Override
            public ApiResponse<HeadlineItemsListEntity> doInBackground(Void... params) {
                // Returning null skips the request; onPostExecute then delivers nothing because it
                // needs a non-null response.
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                // Stamped after the cancel check, so the measured span covers the request plus the
                // hop back to the main thread. For example, a start at 1000 ms and delivery at
                // 1350 ms reports 350.
                startTime = System.currentTimeMillis();
                return api.getHeadlineItemsByCategory(type, tag, whichTag);
            }

            @Override
            public void onPostExecute(ApiResponse<HeadlineItemsListEntity> listApiResponse) {
                // Checked again because the caller may cancel while the request is in flight; a
                // canceled callback gets neither success nor failure, and no timing is reported.
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                // Sent before the response is inspected, so null and failed responses are timed as
                // well.
                TimeEscapeReporter.reportTimeEscape(context, "dev_headline_zonghe_time_escape", System.currentTimeMillis() - startTime);
                if (callback != null && listApiResponse != null) {
                    // A failure logs an analytics event specific to this request, then forwards
                    // the server's code and message.
                    if (!listApiResponse.isSuccess()) {
                        StatisticsUtil.onEvent(context, "headlineapi_error/headlineBoxRequest", null);
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    } else {
                        // A success without a result is dropped silently, and the caller hears
                        // neither callback.
                        if (listApiResponse.getResult() == null) return;
                        if (listApiResponse.getResult() == null) return;
                        callback.onApiSuccess(listApiResponse.getResult());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        // Counted on the calling thread before the task is queued, so it tallies requests started
        // rather than finished.
        TimeEscapeReporter.reportEvent(context, "dev_headline_zonghe_thread_num");
        // The task object is not kept, so stopping delivery works only through the callback's
        // isCanceled flag checked above.
        task.executeOnExecutor(executor);
    }

    @Override
    public void loadRecommendBanner(final String url, final ApiCallback2<McResourceRecommendResult> callback) {
        AsyncTask<Void, Void, ApiResponse<McResourceRecommendResult>> task = new AsyncTask<Void, Void, ApiResponse<McResourceRecommendResult>>() {
            @Override
            public ApiResponse<McResourceRecommendResult> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.getMcResourceRecommend(url);
            }

            @Override
            public void onPostExecute(ApiResponse<McResourceRecommendResult> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    if (!listApiResponse.isSuccess()) {
                        StatisticsUtil.onEvent(context, "headlineapi_error/headlineBoxBannerRequest", null);
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    } else {
                        if (listApiResponse.getResult() == null) return;
                        callback.onApiSuccess(listApiResponse.getResult());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executor);
    }

    @Override
    public void loadHeadlineFeed(final int type, final String tag, final int headLike, final ApiCallback2<HeadlineItemsListEntity> callback) {
        AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>>() {
            @Override
            public ApiResponse<HeadlineItemsListEntity> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.getHeadlineItemsByUrl(type, McResourceDeviceTypeEnums.android.getCode(), tag, headLike);
            }

            @Override
            public void onPostExecute(ApiResponse<HeadlineItemsListEntity> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    if (!listApiResponse.isSuccess()) {
                        StatisticsUtil.onEvent(context, "headlineapi_error/headlineRequest", null);
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    } else {
                        if (listApiResponse.getResult() == null) return;
                        callback.onApiSuccess(listApiResponse.getResult());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executor);
    }

    @Override
    public void loadHeadlineProjects(final int type, final String page, final ApiCallback2<HeadlineProjectResult> callback) {
        AsyncTask<Void, Void, ApiResponse<HeadlineProjectResult>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineProjectResult>>() {
            @Override
            public ApiResponse<HeadlineProjectResult> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.getHeadlineProjectsByUrl(type, page);
            }

            @Override
            public void onPostExecute(ApiResponse<HeadlineProjectResult> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    if (!listApiResponse.isSuccess()) {
                        StatisticsUtil.onEvent(context, "headlineapi_error/headlineProjectRequest", null);
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    } else {
                        if (listApiResponse.getResult() == null) return;
                        callback.onApiSuccess(listApiResponse.getResult());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executor);

    }


    @Override
    public void loadHeadlineProjectDetail(final int gameId, final int needBanner, final ApiCallback2<HeadlineProjectDetailResult> callback) {
        AsyncTask<Void, Void, ApiResponse<HeadlineProjectDetailResult>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineProjectDetailResult>>() {
            @Override
            public ApiResponse<HeadlineProjectDetailResult> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.getHeadlineProjectDetail(gameId, needBanner);
            }

            @Override
            public void onPostExecute(ApiResponse<HeadlineProjectDetailResult> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    if (!listApiResponse.isSuccess()) {
                        StatisticsUtil.onEvent(context, "headlineapi_error/headlineProjectDetailRequest", null);
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    } else {
                        if (listApiResponse.getResult() == null) return;
                        callback.onApiSuccess(listApiResponse.getResult());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executor);
    }


    @Override
    public void searchHeadlines(final int page, final int p, final String cat, final ApiCallback2<HeadlineItemsListEntity> callback) {
        AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>> task = new AsyncTask<Void, Void, ApiResponse<HeadlineItemsListEntity>>() {
            @Override
            public ApiResponse<HeadlineItemsListEntity> doInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                return api.searchHeadlineItems(McResourceDeviceTypeEnums.android.getCode(), page, p, cat);
            }

            @Override
            public void onPostExecute(ApiResponse<HeadlineItemsListEntity> listApiResponse) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (callback != null && listApiResponse != null) {
                    if (!listApiResponse.isSuccess()) {
                        // Each method logs its own event name under the same prefix, so failures
                        // can be told apart by request.
                        StatisticsUtil.onEvent(context, "headlineapi_error/headlineSearchRequest", null);
                        callback.onApiFailure(listApiResponse.getCode(), listApiResponse.getMsg());
                    } else {
                        if (listApiResponse.getResult() == null) return;
                        callback.onApiSuccess(listApiResponse.getResult());
                    }
                }
            }
        };
        int sdkVersion = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executor);
    }


}
