/*
 * Wraps the remote resource API in asynchronous requests that report back through ApiCallback2.
 * Each public method builds a one-shot AsyncTask that runs the matching ResourcesApi call on the
 * executor shared by all instances, then delivers the outcome on the main thread through onSuccess
 * or onError. The callback's cancellation flag is checked twice, before the network call and again
 * before delivery, so a caller still cancelled at delivery gets neither a result nor an error.
 * Requests that act for the user attach the cookies stored in the user_cookie preferences, read
 * afresh on the worker thread for each call. A null response becomes error code 502 with a fixed
 * connection-failure message, and many failures are also logged through StatisticsUtil.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ResourceRequest;
import com.selbezo.core.channel.TimeEscapeReporter;
import com.selbezo.model.entity.ExpResourceDetailResult;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectListGroup;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceSearchRespone;
import com.selbezo.model.entity.resource.ResourceGroupResult;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.netapi.ResourcesApi;
import com.selbezo.netapi.impl.ResourcesApiImpl;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Every request method follows one template: a null callback still lets the request run but drops
 * its outcome, and the response is either unwrapped with getResult or handed over whole, depending
 * on the callback type the method declares.
 */
public class ResourceApiClient implements ResourceRequest {
    /**
     * Name of the SharedPreferences file read by getCookies; every entry in that file is returned,
     * so anything else stored there is also passed to the API calls that take cookies.
     */
    private final String cookieKey = "user_cookie";
    /**
     * Created once in the constructor and used by every task this instance launches, so all
     * requests go through the same ResourcesApiImpl.
     */
    private ResourcesApi netApi;
    /**
     * Used for preference reads, statistics logging and timing reports; each running task captures
     * it, so it is held until the last task delivers.
     */
    private Context context;
    /**
     * Passed to onError whenever a task's background step yields null and the callback is still
     * live at delivery, in place of a server-supplied code.
     */
    private static final Integer connectErrorCode = 502;
    /**
     * Static, so it is resolved from the Engine singleton when the class is first loaded and
     * shared by every instance; passing it to executeOnExecutor replaces AsyncTask's default
     * serial executor, so how many requests run at once depends on how Engine configures it.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();


    /**
     * The context must stay usable while tasks may still be running, because getCookies and the
     * logging calls read it from the worker and main threads.
     */
    public ResourceApiClient(Context context) {
        this.context = context;
        this.netApi = new ResourcesApiImpl();
    }

    /**
     * Returns every entry of the cookie preferences as a name-to-value map, or null only if
     * getSharedPreferences yields null. It is called from doInBackground, so the cookies used are
     * those stored when the request starts, not when the request method was invoked.
     */
    public Map<String, String> getCookies() {
        SharedPreferences shareds = context.getSharedPreferences(cookieKey, Context.MODE_PRIVATE);
        if (shareds == null) {
            return null;
        }
        return (Map<String, String>) shareds.getAll();
    }

    /**
     * Fetches the latest reviews with the user's cookies; on success the callback receives only
     * the unwrapped entity, not the ApiResponse, and neither failure path is logged to statistics.
     */
    @Override
    public void loadAssistLatestReviews(final int pageIndex, final int pageSize, final int targetType, final ApiCallback2<ResourceReviewListEntity> callback) {
        // Each call builds a new task because an AsyncTask instance can run only once; the request
        // methods are expected to be called on the main thread so that onPostExecute is delivered
        // there.
        new AsyncTask<Void, Void, ApiResponse<ResourceReviewListEntity>>() {

            @Override
            protected ApiResponse<ResourceReviewListEntity> doInBackground(Void... params) {
                // First cancellation check: a cancelled callback skips the network call entirely
                // and the task returns null. A null callback never counts as cancelled, so the
                // request still runs.
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getAssistLatestReviews(getCookies(), pageIndex, pageSize, targetType);
                }

                // A null return here looks the same as a failed call, which is why onPostExecute
                // repeats the cancellation check before treating null as a connection error.
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceReviewListEntity> httpResponse) {
                // Second check, run on the main thread after the request: a callback cancelled
                // while the request was in flight receives nothing, so callers need not guard
                // against late results.
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (httpResponse != null) {
                            if (httpResponse.isSuccess()) {
                                callback.onSuccess(httpResponse.getResult());
                            } else {
                                // Server-side failure: code and message come from the response
                                // itself, so they can be any value the server sends, unlike the
                                // fixed 502 below.
                                callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                            }
                        } else {
                            // Reached when the background call produced no response object for a
                            // callback that is still live.
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Pages through resource groups without cookies. A server failure is logged under
     * resourcesProjectList before onError, but a null response goes straight to onError with 502
     * and is not logged.
     */
    @Override
    public void loadResourceGroupList(final int pageIndex, final int pageSize, ApiCallback2<McResourceProjectListGroup> callback) {
        new AsyncTask<Void, Void, ApiResponse<McResourceProjectListGroup>>() {

            @Override
            protected ApiResponse<McResourceProjectListGroup> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceGroupList(pageIndex, pageSize);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<McResourceProjectListGroup> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    // Combining both null checks means the else-if below runs only for a live
                    // callback with a null response; with a null callback the outcome is dropped
                    // silently.
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            StatisticsUtil.logError(context, "mcresourcesapi_error/resourcesProjectList", null);
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Unlike loadResourceGroupList, both failure paths here log the same statistics key, so that
     * count covers server errors and missing responses together.
     */
    @Override
    public void searchResourceList(final int type, final int pageIndex, final String key, final int pageSize, final ApiCallback2<ResourceSearchRespone> callback) {
        new AsyncTask<Void, Void, ApiResponse<ResourceSearchRespone>>() {

            @Override
            protected ApiResponse<ResourceSearchRespone> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.searchResourceList(type, pageIndex, key, pageSize);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceSearchRespone> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    // A successful response reaches onSuccess with getResult(). A failed one goes
                    // to onError with the server's code and message.
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResSearchByCondition", null);
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());
                        }
                    } else {
                        // This branch is also taken whenever callback is null, whatever the
                        // response, so logging happens before and independently of the callback
                        // check; only the onError call needs a callback.
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResSearchByCondition", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The response type is not an ApiResponse, so there is no isSuccess check: any non-null object
     * counts as success and the caller must inspect its contents. The date bounds are passed
     * through as strings without parsing.
     */
    @Override
    public void loadRecommendResourcesByTime(final int pageIndex, final int pageSize, final String createDateStart, final String createDateEnd, final ApiCallback2<MapReflashResourceRespones> callback) {
        new AsyncTask<Void, Void, MapReflashResourceRespones>() {

            @Override
            protected MapReflashResourceRespones doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getRecommendResourcesByTime(pageIndex, pageSize, createDateStart, createDateEnd);
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapReflashResourceRespones httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        // As in searchResourceList, this log fires in every case other than a live
                        // callback with a non-null result, including any call made with a null
                        // callback.
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResGroupListV2", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }


    /**
     * Loads the classification list for a type; success unwraps getResult, and only server-side
     * failures are logged, under resourcesClassfyList.
     */
    @Override
    public void loadResourceClassify(final int type, final ApiCallback2<McResourceClassifyList> callback) {
        new AsyncTask<Void, Void, ApiResponse<McResourceClassifyList>>() {

            @Override
            protected ApiResponse<McResourceClassifyList> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceClassify(type);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<McResourceClassifyList> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            StatisticsUtil.logError(context, "mcresourcesapi_error/resourcesClassfyList", null);
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Keyword search returning the list response directly, without a success flag; it logs under
     * the same key as searchResourceList, so the two searches share one failure counter.
     */
    @Override
    public void searchResources(final int type, final String key, final int pageIndex, final ApiCallback2<MapResourceListItemRespone> callback) {
        new AsyncTask<Void, Void, MapResourceListItemRespone>() {

            @Override
            protected MapResourceListItemRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.searchResources(type, key, pageIndex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapResourceListItemRespone httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResSearchByCondition", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Requests attributes for the resources named in rids, which is forwarded as a single string
     * without splitting or checking; the result type is the same classification list as
     * loadResourceClassify.
     */
    @Override
    public void loadResourceAttrs(final int type, final String rids, final ApiCallback2<McResourceClassifyList> callback) {
        new AsyncTask<Void, Void, ApiResponse<McResourceClassifyList>>() {

            @Override
            protected ApiResponse<McResourceClassifyList> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceAttrs(type, rids);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<McResourceClassifyList> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            StatisticsUtil.logError(context, "mcresourcesapi_error/getResourceAttrs", null);
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Forwards all sort and filter arguments unchanged and in the same order to the API; none are
     * checked for null or emptiness here, so their handling rests with ResourcesApiImpl.
     */
    @Override
    public void loadResourcesSortedByCondition(final int type, final String sortKey, final String sortValues, final String mapField, final String mapIds, final int pageIndex, final ApiCallback2<MapResourceListItemRespone> callback) {

        new AsyncTask<Void, Void, MapResourceListItemRespone>() {

            @Override
            protected MapResourceListItemRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourcesSortedByCondition(type, sortKey, sortValues, mapField, mapIds, pageIndex);
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapResourceListItemRespone httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResSortedByConditionV2", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Hands the whole ApiResponse to onSuccess without checking isSuccess, so a server-reported
     * failure still arrives through onSuccess and the caller must test isSuccess and getCode
     * itself; onError here means only that no response came back.
     */
    @Override
    public void loadExpResourceDetail(final long id, final ApiCallback2<ApiResponse<ExpResourceDetailResult>> callback) {
        new AsyncTask<Void, Void, ApiResponse<ExpResourceDetailResult>>() {

            @Override
            protected ApiResponse<ExpResourceDetailResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getExpResourceDetail(id);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ExpResourceDetailResult> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcExtPkgDetail", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Same delivery rule as loadExpResourceDetail: onSuccess carries the full ApiResponse whether
     * or not the server accepted the request. The isPay flag and the cookies are forwarded as
     * given, and a missing response is logged under preDownloadCheck.
     */
    @Override
    public void loadResourceDownload(final long id, final boolean isPay, final ApiCallback2<ApiResponse<Map<String, String>>> callback) {
        new AsyncTask<Void, Void, ApiResponse<Map<String, String>>>() {

            @Override
            protected ApiResponse<Map<String, String>> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {

                    return netApi.getResourceDownload(id, isPay, getCookies());
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<Map<String, String>> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/preDownloadCheck", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Filters on isSuccess before delivery yet passes the full ApiResponse rather than getResult,
     * so the object reaching onSuccess has already passed isSuccess and still exposes its code and
     * message.
     */
    @Override
    public void searchAssistReviews(final String name, final int pageIndex, final int pageSize, final int targetType, final ApiCallback2<ApiResponse<ResourceReviewListEntity>> callback) {
        new AsyncTask<Void, Void, ApiResponse<ResourceReviewListEntity>>() {

            @Override
            protected ApiResponse<ResourceReviewListEntity> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.searchAssistReviews(getCookies(), name, pageIndex, pageSize, targetType);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceReviewListEntity> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (httpResponse != null) {
                            if (httpResponse.isSuccess()) {
                                callback.onSuccess(httpResponse);
                            } else {
                                callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                            }
                        } else {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Detail lookup by a resource id string with no cookies; as with the other non-ApiResponse
     * types, any non-null result counts as success and a missing one is logged.
     */
    @Override
    public void loadResourceDetail(final String ridStr, final ApiCallback2<ResourceDetailRespone> callback) {
        new AsyncTask<Void, Void, ResourceDetailRespone>() {

            @Override
            protected ResourceDetailRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceDetail(ridStr);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ResourceDetailRespone httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResDetailsV3", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Submits a report with the user's cookies; reason is an int code and msg and otherMsg are
     * sent as given. Neither failure path is logged to statistics, and success delivers only the
     * JSONObject payload.
     */
    @Override
    public void reportResource(final String resourceId, final String msg, final String otherMsg, final int reason, final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {

            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.reportResource(getCookies(), resourceId, msg, otherMsg, reason);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Same flow as loadAssistLatestReviews, differing only in the API method called; changes to
     * delivery rules in one usually need mirroring in the other to keep callers consistent.
     */
    @Override
    public void loadAssistHotReviews(final int pageIndex, final int pageSize, final int targetType, final ApiCallback2<ResourceReviewListEntity> callback) {
        new AsyncTask<Void, Void, ApiResponse<ResourceReviewListEntity>>() {

            @Override
            protected ApiResponse<ResourceReviewListEntity> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getAssistHotReviews(getCookies(), pageIndex, pageSize, targetType);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceReviewListEntity> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (httpResponse != null) {
                            if (httpResponse.isSuccess()) {
                                callback.onSuccess(httpResponse.getResult());
                            } else {
                                callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                            }
                        } else {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The task is held in a local variable rather than started inline so the launch event below
     * can be reported before the task is queued.
     */
    @Override
    public void loadEditorRecommendResources(final int pageIndex, final int pageSize, final ApiCallback2<MapReflashResource> callback) {
        AsyncTask<Void, Void, MapReflashResource> task = new AsyncTask<Void, Void, MapReflashResource>() {
            // Written on the worker thread and read in onPostExecute; AsyncTask makes values set
            // in doInBackground visible in onPostExecute. It stays 0 when the first cancellation
            // check skips the request.
            long startTime;

            @Override
            protected MapReflashResource doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Timing starts here, after the task has left the executor queue, so queue
                    // wait is excluded while network time and the wait for main-thread delivery
                    // are included.
                    startTime = System.currentTimeMillis();
                    return netApi.getEditorRecommendResources(pageIndex, pageSize, getCookies());
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapReflashResource mapReflashResource) {
                if (callback == null || !callback.isCancelled()) {
                    // Elapsed time is reported before success is decided, so it is sent even when
                    // the result or the callback is null. Example: startTime 1000 and delivery at
                    // 1350 report 350 milliseconds.
                    TimeEscapeReporter.reportTimeEscape(context, "dev_res_map_jingpin_time_escape", System.currentTimeMillis() - startTime);
                    if (callback != null && mapReflashResource != null) {
                        callback.onSuccess(mapReflashResource);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getResourceRecommendV2", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        };
        // Reported on the calling thread once per call, before the task is queued, so it counts
        // launches whether or not the request later runs or is cancelled.
        TimeEscapeReporter.reportEvent(context, "dev_res_map_jingpin_thread_num");
        task.executeOnExecutor(executor);
    }


    /**
     * Same flow as loadResourceClassify but calls the type-only endpoint and logs server failures
     * under getResourceTypes.
     */
    @Override
    public void loadResourceClassifyOnly(final int type, final ApiCallback2<McResourceClassifyList> callback) {
        new AsyncTask<Void, Void, ApiResponse<McResourceClassifyList>>() {

            @Override
            protected ApiResponse<McResourceClassifyList> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceClassifyOnly(type);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<McResourceClassifyList> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            StatisticsUtil.logError(context, "mcresourcesapi_error/getResourceTypes", null);
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());
                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Delivers the full ApiResponse without checking isSuccess, so the caller reads success from
     * the response; keyword and page are forwarded as given, and only a missing response is
     * logged, under getMcResProjectGroup.
     */
    @Override
    public void loadResourceGroupDetail(final int projectId, final String keyword, final int page, final ApiCallback2<ApiResponse<McResourceProjectDetailEntity>> callback) {
        new AsyncTask<Void, Void, ApiResponse<McResourceProjectDetailEntity>>() {

            @Override
            protected ApiResponse<McResourceProjectDetailEntity> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceGroupDetail(projectId, keyword, page);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<McResourceProjectDetailEntity> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        callback.onSuccess(httpResponse);
                    } else {
                        StatisticsUtil.logError(context, "mcresourcesapi_error/getMcResProjectGroup", null);
                        if (callback != null) {
                            callback.onError(connectErrorCode, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Asks, with the stored cookies, whether resourceId may be reported; the answer arrives as the
     * unwrapped JSONObject, and its fields are whatever the server's result contains. No failure
     * is logged.
     */
    @Override
    public void canReportResource(final String resourceId,  final ApiCallback2<JSONObject> callback) {
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {

            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.canReportResource(getCookies(), resourceId);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());

                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Page size is fixed at 20 here, so callers choose only the project and page index. Any
     * non-null response counts as success, and no statistics are logged on failure.
     */
    @Override
    public void loadPayResources(final int projId, final int pageIndex, final ApiCallback2<MapReflashResourceRespones> callback) {
        new AsyncTask<Void, Void, MapReflashResourceRespones>() {

            @Override
            protected MapReflashResourceRespones doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getPayResources(projId, pageIndex, 20, getCookies());
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapReflashResourceRespones mapReflashResourceRespones) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && mapReflashResourceRespones != null) {
                        callback.onSuccess(mapReflashResourceRespones);
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The result is a plain String unwrapped from the ApiResponse on success; server failures are
     * logged under the same getResourceTypes key as loadResourceClassifyOnly, so the two share one
     * counter, while a missing response is not logged.
     */
    @Override
    public void loadHotSearchKeywords(final int type, final ApiCallback2<String> callback) {
        new AsyncTask<Void, Void, ApiResponse<String>>() {

            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getHotSearchKeywords(type);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse.getResult());
                        } else {
                            StatisticsUtil.logError(context, "mcresourcesapi_error/getResourceTypes", null);
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());
                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Follows loadPayResources, including the fixed page size of 20 and the absence of failure
     * logging, but selects by type instead of project id.
     */
    @Override
    public void loadExpPackageList(final int type, final int pageIndex, final ApiCallback2<MapReflashResourceRespones> callback){
        new AsyncTask<Void, Void, MapReflashResourceRespones>() {

            @Override
            protected MapReflashResourceRespones doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getExpPackageList(type, pageIndex, 20, getCookies());
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapReflashResourceRespones mapReflashResourceRespones) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && mapReflashResourceRespones != null) {
                        callback.onSuccess(mapReflashResourceRespones);
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Checks isSuccess but still passes the full ApiResponse to onSuccess, as searchAssistReviews
     * does; failures of either kind go to onError without being logged.
     */
    @Override
    public void loadResourceGroupInfos(final int projectId,final ApiCallback2<ApiResponse<ResourceGroupResult>> callback){
        new AsyncTask<Void, Void, ApiResponse<ResourceGroupResult>>() {

            @Override
            protected ApiResponse<ResourceGroupResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return netApi.getResourceGroupInfos(projectId,getCookies());
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ResourceGroupResult> httpResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && httpResponse != null) {
                        if (httpResponse.isSuccess()) {
                            callback.onSuccess(httpResponse);
                        } else {
                            callback.onError(httpResponse.getCode(), httpResponse.getMsg());
                        }
                    } else if (callback != null) {
                        callback.onError(connectErrorCode, "连接服务器失败");
                    }
                }
            }
        }.executeOnExecutor(executor);
    }


}
