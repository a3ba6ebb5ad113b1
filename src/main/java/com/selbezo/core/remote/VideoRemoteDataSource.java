/*
 * Implements DanmaApi by running each remote video request on a background AsyncTask and reporting
 * the outcome to an ApiCallback2 on the UI thread. Every method that takes a callback follows the
 * same path. doInBackground checks that the callback is null or not yet finished, then calls one
 * ApiService3 method. onPostExecute reports success or error only if a callback exists, is still
 * unfinished and a response came back. The send-danma, danma-list and user-info requests also
 * carry the cookie map read from the "user_cookie" preferences. All tasks are submitted to one
 * static executor taken from Engine.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.DanmaApi;
import com.selbezo.model.entity.video.DanmaCollectionResult;
import com.selbezo.model.entity.video.DanmaSendResult;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.entity.video.VideoStatInfo;
import com.selbezo.model.entity.video.VideoUserInfo;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.model.result.VideoHeadlineListResult;
import com.selbezo.netapi.ApiService3;
import com.selbezo.netapi.impl.VideoApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class VideoRemoteDataSource implements DanmaApi {
    /**
     * Fetched from Engine once, when the class loads, and shared by every instance. Every task in
     * this class is submitted here, so how many requests run at once depends on how Engine builds
     * this executor.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    /**
     * Every request goes through this object. The constructor always sets it to a new
     * VideoApiImpl, so callers cannot supply a different ApiService3.
     */
    private ApiService3 apiService;
    /**
     * Held for the life of this object. It is used only to open the cookie preferences in
     * getCookies.
     */
    private Context context;

    public VideoRemoteDataSource(Context context) {
        this.context = context;
        this.apiService = new VideoApiImpl();
    }

    /**
     * Returns every entry of the private "user_cookie" preferences, cast to Map<String, String>.
     * It is called inside doInBackground each time a cookie-bearing request is built, so each
     * request sees the cookies stored at that moment rather than at construction. The null local
     * is returned only when getSharedPreferences yields null.
     */
    public Map<String, String> getCookies() {
        Map<String, String> map = null;
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("user_cookie", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            return (Map<String, String>) sharedPreferences.getAll();
        }
        return map;
    }

    /**
     * Loads video groups via getGroupList, passing playGroupType, groupType and nType through
     * unchanged. If the callback already reports finished when the worker starts, no request is
     * made, doInBackground returns null, and onPostExecute calls neither onSuccess nor onError.
     */
    @Override
    public void getVideoGroups(final int playGroupType, final int groupType, final long nType, final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> doInBackground(Void... voids) {
                ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> response = null;
                // Skipping the request once the callback reports finished saves a network round
                // trip whose result would be dropped anyway. A null callback still lets the
                // request run, so the call then becomes fire-and-forget.
                if (callback == null || !callback.isFinished()) {
                    response = VideoRemoteDataSource.this.apiService.getGroupList(playGroupType, groupType, nType);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> result) {
                // onPostExecute runs on the UI thread. The finished check is repeated because the
                // callback may finish while the request is in flight, and in that case a late
                // result is silently discarded.
                if (callback == null || !callback.isFinished()) {
                    // A null result, whether from the skipped request or returned by getGroupList
                    // itself, produces no callback at all. Callers therefore cannot count on
                    // always hearing back.
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            // Hands over the unwrapped payload from getResult, not the ApiResponse
                            // itself.
                            callback.onSuccess(result.getResult());
                        } else {
                            // Forwards the response's own code and message, so error meanings come
                            // from the server side.
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        // Submitting with executeOnExecutor and the shared executor, rather than execute(), runs
        // these tasks on Engine's executor instead of AsyncTask's default serial queue. The task
        // takes no parameters, hence the empty Void array.
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Sends apiService.recordVideoView for videoId on the shared executor and discards the return
     * value. There is no callback and no onPostExecute, so the caller never learns whether the
     * request succeeded.
     */
    @Override
    public void deleteVideo(final long videoId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                VideoRemoteDataSource.this.apiService.recordVideoView(videoId);
                return null;
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Loads a page of videos through getNewestList. It passes videoId, page, count and order as
     * given and performs no range check here, so valid paging values are whatever the service
     * accepts. Callback handling matches getVideoGroups.
     */
    @Override
    public void getVideoList(final long videoId, final int page, final int count, final long order, final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> doInBackground(Void... voids) {
                ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> response = null;
                if (callback == null || !callback.isFinished()) {
                    response = VideoRemoteDataSource.this.apiService.getNewestList(videoId, page, count, order);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Sends a danma through apiService.sendDanma with videoId, mode, color, message, lngUId and
     * the cookie map. The result reaches onSuccess as a DanmaSendResult, unwrapped by getResult.
     */
    @Override
    public void sendDanma(final long videoId, final int mode, final int color, final String message, final long lngUId, final ApiCallback2<DanmaSendResult> callback) {
        AsyncTask<Void, Void, ApiResponse<DanmaSendResult>> task = new AsyncTask<Void, Void, ApiResponse<DanmaSendResult>>() {
            @Override
            protected ApiResponse<DanmaSendResult> doInBackground(Void... voids) {
                ApiResponse<DanmaSendResult> response = null;
                if (callback == null || !callback.isFinished()) {
                    // getCookies runs here on the worker thread, so the preference read never
                    // happens on the caller's thread. Cookies saved after this point are not
                    // included in this request.
                    response = VideoRemoteDataSource.this.apiService.sendDanma(videoId, mode, color, message, lngUId, VideoRemoteDataSource.this.getCookies());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<DanmaSendResult> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Requests the danma list for videoId at the given page and time through getDanmaList,
     * together with the cookie map. The response is delivered as a DanmaCollectionResult, with the
     * same skip-when-finished rules as the other calls.
     */
    @Override
    public void collectDanma(final long videoId, final int page, final long time, final ApiCallback2<DanmaCollectionResult> callback) {
        AsyncTask<Void, Void, ApiResponse<DanmaCollectionResult>> task = new AsyncTask<Void, Void, ApiResponse<DanmaCollectionResult>>() {
            @Override
            protected ApiResponse<DanmaCollectionResult> doInBackground(Void... voids) {
                ApiResponse<DanmaCollectionResult> response = null;
                if (callback == null || !callback.isFinished()) {
                    // Cookies are read on the worker thread at request time, the same way as in
                    // sendDanma.
                    response = VideoRemoteDataSource.this.apiService.getDanmaList(videoId, page, time, VideoRemoteDataSource.this.getCookies());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<DanmaCollectionResult> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Fetches a video's detail through getVideoDetail with videoId and lngUId. No cookies are
     * passed, unlike getUserInfo.
     */
    @Override
    public void getVideoDetail(final long videoId,final long lngUId, final ApiCallback2<VideoApiResultWrapper<VideoDetail>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoDetail>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoDetail>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<VideoDetail>> doInBackground(Void... voids) {
                ApiResponse<VideoApiResultWrapper<VideoDetail>> response = null;
                if (callback == null || !callback.isFinished()) {
                    response = VideoRemoteDataSource.this.apiService.getVideoDetail(videoId,lngUId);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<VideoDetail>> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Fetches statistics for videoId through getVideoStat, wrapped in VideoApiResultWrapper, using
     * the same null and finished checks as the other callback methods.
     */
    @Override
    public void getVideoStat(final long videoId, final ApiCallback2<VideoApiResultWrapper<VideoStatInfo>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoStatInfo>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoStatInfo>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<VideoStatInfo>> doInBackground(Void... voids) {
                ApiResponse<VideoApiResultWrapper<VideoStatInfo>> response = null;
                if (callback == null || !callback.isFinished()) {
                    response = VideoRemoteDataSource.this.apiService.getVideoStat(videoId);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<VideoStatInfo>> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Takes no request arguments and calls getHeadlineList. Its payload type is
     * VideoHeadlineListResult directly rather than a VideoApiResultWrapper.
     */
    @Override
    public void getHeadlines(final ApiCallback2<VideoHeadlineListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoHeadlineListResult>> task = new AsyncTask<Void, Void, ApiResponse<VideoHeadlineListResult>>() {
            @Override
            protected ApiResponse<VideoHeadlineListResult> doInBackground(Void... voids) {
                ApiResponse<VideoHeadlineListResult> response = null;
                if (callback == null || !callback.isFinished()) {
                    response = VideoRemoteDataSource.this.apiService.getHeadlineList();
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoHeadlineListResult> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Sends apiService.recordVideoShare for videoId as a fire-and-forget task, the same way
     * deleteVideo does. No result or error is reported to anyone.
     */
    @Override
    public void cancelCollect(final long videoId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                VideoRemoteDataSource.this.apiService.recordVideoShare(videoId);
                return null;
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Loads further items of a group through getGroupMore, passing groupId, playDirection,
     * playOrder and pos unchanged. The items arrive as an ArrayList of VideoGroupItemInfo inside
     * the wrapper.
     */
    @Override
    public void getGroupItems(final long groupId, final int playDirection, final int playOrder, final long pos, final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> doInBackground(Void... params) {
                ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> response = null;
                if (callback == null || !callback.isFinished()) {
                    // The request happens only while the callback is null or unfinished. Otherwise
                    // doInBackground returns null and nothing is delivered.
                    response = VideoRemoteDataSource.this.apiService.getGroupMore(groupId, playDirection, playOrder, pos);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Fetches user info for lngAliasId and lngUId through getVideoUser, together with the cookie
     * map read on the worker thread. It is the only non-danma request here that sends cookies.
     */
    @Override
    public void getUserInfo(final long lngAliasId, final long lngUId, final ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoUserInfo>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<VideoUserInfo>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<VideoUserInfo>> doInBackground(Void... params) {
                ApiResponse<VideoApiResultWrapper<VideoUserInfo>> response = null;
                if (callback == null || !callback.isFinished()) {
                    response = VideoRemoteDataSource.this.apiService.getVideoUser(lngAliasId, lngUId, VideoRemoteDataSource.this.getCookies());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<VideoUserInfo>> result) {
                if (callback == null || !callback.isFinished()) {
                    // As elsewhere, a missing callback or a null response means neither onSuccess
                    // nor onError runs.
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        task.executeOnExecutor(executorService, noArgs);
    }

    /**
     * Fetches recommended videos through getRecomGlobal with no arguments. The result type matches
     * getVideoList, so the same callback type can be reused for both.
     */
    @Override
    public void getRecommendVideos(final ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback) {
        AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>> task = new AsyncTask<Void, Void, ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>>() {
            @Override
            protected ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> doInBackground(Void... voids) {
                ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> response = null;
                if (callback == null || !callback.isFinished()) {
                    // This request is skipped when the callback has already finished, leaving a
                    // null response that onPostExecute ignores.
                    response = VideoRemoteDataSource.this.apiService.getRecomGlobal();
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> result) {
                if (callback == null || !callback.isFinished()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                            return;
                        }
                    }
                    return;
                }
            }
        };
        ExecutorService executorService = executor;
        Void[] noArgs = new Void[0];
        int sdkInt = Build.VERSION.SDK_INT;
        // Like every task here, this one is submitted to the shared static executor, so concurrent
        // calls from different instances compete for the same threads.
        task.executeOnExecutor(executorService, noArgs);
    }
}
