/*
 * Implements the reward endpoints of the network API by turning each call into one asynchronous
 * HTTP request against a /tip/ path and reporting the outcome through a RewardCallback. Nearly
 * every method follows the same path: an AsyncTask started on the shared executor checks
 * cancellation, builds a Gson TypeToken for the expected ApiResponse shape, calls HttpEngine's
 * getJson or postJson, and turns any exception into a null result. onPostExecute then hands that
 * result to deliverResult, which checks cancellation again and calls onSuccess for code 200 or
 * onError otherwise. getTipTags differs, running a plain Runnable that passes back the raw
 * response string, and extractWithPay chains two requests, getting a token from PayApi before
 * applyExtract posts it.
 */
package com.selbezo.netapi.impl;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.model.entity.reward.RewardAccountResult;
import com.selbezo.model.entity.reward.RewardDetailMonthResult;
import com.selbezo.model.entity.reward.RewardDetailResult;
import com.selbezo.model.entity.reward.RewardExtractDetailResult;
import com.selbezo.model.entity.reward.RewardExtractRecordResult;
import com.selbezo.model.entity.reward.RewardExtractSuccessResult;
import com.selbezo.model.entity.reward.RewardRankResult;
import com.selbezo.netapi.PayApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Each overridden method returns at once and the request and callback happen later. The only field
 * is the static executor, so no per-call state lives on the instance and one instance can serve
 * overlapping calls.
 */
public class RewardApi extends com.selbezo.netapi.RewardApi {

    /**
     * Engine.getInstance() is called once, when the class is initialised, and every AsyncTask here
     * is started with executeOnExecutor on this executor rather than on AsyncTask's default serial
     * executor, so how many requests run at once depends on this executor.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    @Override
    public void getRewardDetails(final Map<String, String> params, final long userId,
            final int pageNo, final int pageSize,
            final RewardCallback<ApiResponse<RewardDetailResult>> callback) {
        // The result type is the full ApiResponse and the same type reaches onSuccess, so callers
        // read the page of details out of the response themselves.
        new AsyncTask<Void, Void, ApiResponse<RewardDetailResult>>() {

            @Override
            protected ApiResponse<RewardDetailResult> doInBackground(Void... args) {
                // First cancellation check: a canceled callback skips the network call, and the
                // null result then reaches deliverResult, which returns early on its own check, so
                // neither onSuccess nor onError is called.
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    // Gson needs an anonymous TypeToken subclass to keep the generic argument at
                    // runtime; a plain class literal would lose RewardDetailResult to erasure and
                    // the payload would not be parsed into that type.
                    Type cType = new TypeToken<ApiResponse<RewardDetailResult>>() {
                    }.getType();
                    // Example: userId 42, pageNo 1, pageSize 20 gives
                    // /tip/order/list-42-1-20.html. The numbers go into the path unchecked, so
                    // zero or negative values are sent as written, and params goes to HttpEngine
                    // as its last argument.
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/order/list-%d-%d-%d.html", userId, pageNo,
                                    pageSize), null, cType, params);
                } catch (Exception e) {
                    // Any exception, from the network or from parsing, is printed and becomes a
                    // null result, which deliverResult reports as onError with code 0 and the
                    // fixed fallback message.
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardDetailResult> res) {
                // AsyncTask runs onPostExecute on the main thread, so every callback method in the
                // AsyncTask-based requests is invoked there.
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardDetailResult> res) {
                // Second cancellation check, for a cancel that happened while the request was in
                // flight: the response is dropped and neither callback method runs.
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                // Only a code of exactly 200 counts as success; any other code, including other
                // 2xx values, goes to onError with the server's own code and message.
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        // The null guard is still needed here because a null callback passes the
                        // cancellation check; with a null callback the request is still made and
                        // its result is discarded.
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        // A null response has no code or message, so 0 and a fixed fallback
                        // message are reported in their place.
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getUserTip(final Map<String, String> params, final long dstUserId,
            final RewardCallback<CanBeRewardResult> callback) {
        // Unlike getRewardDetails, the callback is typed on the payload itself, so deliverResult
        // unwraps the response with getResult before calling onSuccess.
        new AsyncTask<Void, Void, ApiResponse<CanBeRewardResult>>() {
            @Override
            protected ApiResponse<CanBeRewardResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<CanBeRewardResult>>() {
                    }.getType();
                    // dstUserId alone forms the path; for example 7 gives
                    // /tip/user/userTip-7.html.
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/user/userTip-%d.html", dstUserId), null, cType,
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<CanBeRewardResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<CanBeRewardResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        // Only the payload is passed on success, so the caller does not see the
                        // response's code or message on this path.
                        callback.onSuccess(res.getResult());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getTipTags(final Map<String, String> params,
            final RewardCallback<String> callback) {
        // Uses a plain Runnable on the engine executor instead of an AsyncTask, so onSuccess is
        // called on that background thread, not the main thread, and callers updating views must
        // switch threads themselves. Cancellation is checked only once, before the request.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                try {
                    HttpEngine.getInstance();
                    // buildUrl turns the path into the URL that getString takes, and the same URL
                    // is reused for the retry below.
                    String url = HttpEngine.buildUrl("/tip/order/tipTags_cache.html");
                    String json = HttpEngine.getInstance().getString(url, null, null);
                    // retry once when the first request returned nothing
                    if (json == null) {
                        // If the retry also returns null, onSuccess is still called with null, so
                        // callers must handle a null string.
                        json = HttpEngine.getInstance().getString(url, null, null);
                    }
                    if (callback != null) {
                        // The raw response string is passed through with no parsing and no
                        // response code check.
                        callback.onSuccess(json);
                    }
                } catch (IOException e) {
                    // Only IOException is caught; when it is thrown the callback gets neither
                    // onSuccess nor onError, so a caller waiting on the result hears nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void getVerifyCode(final Map<String, String> params, final String tel,
            final RewardCallback<ApiResponse> callback) {
        // The raw ApiResponse type is used both for parsing and for the callback, so no typed
        // payload is declared and the whole response goes to onSuccess.
        new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse>() {
                    }.getType();
                    // tel goes into the query string through %s as given; for example 123 gives
                    // /tip/user/getVerifyCode.html?tel=123, and a null tel becomes the text null.
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/user/getVerifyCode.html?tel=%s", tel), null, cType,
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void submitUserInfo(final Map<String, String> params, final Map<String, String> body,
                               final RewardCallback<ApiResponse> callback) {
        // Same flow as the other tasks but posting: body is sent through postJson and the whole
        // response is returned to the callback.
        new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse>() {
                    }.getType();
                    // body is handed to postJson as given; the path has no placeholders, so
                    // nothing from the arguments goes into the URL.
                    return HttpEngine.getInstance().postJson(
                            String.format("/tip/user/submitInfo.html"), body, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getRewardDetailsByMonth(final Map<String, String> params,
                                        final long userId,
                                        final int pageNo, final int pageSize,
                                        final RewardCallback<ApiResponse<RewardDetailMonthResult>> callback) {
        // Same paging arguments as getRewardDetails but against the listByTime endpoint, parsed as
        // RewardDetailMonthResult.
        new AsyncTask<Void, Void, ApiResponse<RewardDetailMonthResult>>() {

            @Override
            protected ApiResponse<RewardDetailMonthResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<RewardDetailMonthResult>>() {}.getType();
                    // Example: userId 42, pageNo 2, pageSize 10 gives
                    // /tip/order/listByTime-42-2-10.html.
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/order/listByTime-%d-%d-%d.html", userId, pageNo,
                                    pageSize), null, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardDetailMonthResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardDetailMonthResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getMyTip(final Map<String, String> params, final long endTime,
                         final RewardCallback<CanBeRewardResult> callback) {
        // Shares CanBeRewardResult and the getResult unwrapping with getUserTip, but calls myTip,
        // whose path carries no user id.
        new AsyncTask<Void, Void, ApiResponse<CanBeRewardResult>>() {
            @Override
            protected ApiResponse<CanBeRewardResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<CanBeRewardResult>>() {}.getType();
                    // endTime is an optional filter: only a positive value adds it. With endTime 0
                    // or below, requestParams stays null and HttpEngine gets null, so the request
                    // has no endTime; with 1500 it carries endTime=1500.
                    Map<String, String> requestParams = null;
                    if (endTime > 0) {
                        requestParams = new HashMap<>();
                        requestParams.put("endTime", String.valueOf(endTime));
                    }
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/user/myTip.html"), requestParams, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<CanBeRewardResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<CanBeRewardResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res.getResult());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void checkVerifyCode(final Map<String, String> params, final String verifyCode,
                                final RewardCallback<ApiResponse> callback) {
        // Posts verifyCode for checking; success here means the server answered 200, and the whole
        // response goes to onSuccess.
        new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse>() {
                    }.getType();
                    // The code is put into a fresh map under the key verifyCode; a null verifyCode
                    // is stored as a null value, since HashMap allows it.
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("verifyCode", verifyCode);
                    // Unlike getVerifyCode, which puts its value into the URL, this sends the
                    // value through postJson, with params still passed as the last argument.
                    return HttpEngine.getInstance().postJson("/tip/user/checkVerifyCode.html", requestParams, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void submitAccount(final Map<String, String> params,
                              final Map<String, String> body,
                              final RewardCallback<ApiResponse> callback) {
        // Mirrors submitUserInfo except for the submitAccount path: body is posted as given and
        // the full response reaches the callback.
        new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse>() {
                    }.getType();
                    return HttpEngine.getInstance().postJson(
                            String.format("/tip/user/submitAccount.html"), body, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * This runs in two steps: PayApi.genToken first, then applyExtract with the returned
     * selbezoToken. onSuccess fires only after the second request succeeds. An error from either
     * step goes to callback.onError.
     */
    @Override
    public void extractWithPay(final Map<String, String> params,
                               final RewardCallback<ApiResponse<RewardExtractSuccessResult>> callback) {
        // Inside the anonymous listener, this refers to the listener, so the enclosing instance is
        // kept in api to reach the private applyExtract.
        final RewardApi api = this;
        PayApi.genToken(params, new PayApi.PayApiListener() {

            // Called from onSuccess below; the token from the first step becomes the token of the
            // second request, and the same params and callback are reused, so both requests carry
            // the same extra parameters.
            public void onTokenGenerated(PayApi.GenTokenResult result, Object... args) {
                api.applyExtract(params, result.selbezoToken, callback);
            }

            @Override
            public boolean isCanceled() {
                // Lets PayApi see the caller's cancellation during the token step; applyExtract
                // then checks the same callback again before and after its own request.
                return callback != null && callback.isCanceled();
            }

            @Override
            public void onError(int errcode, String errmsg, Object... args) {
                // Errors from the token step reach the caller with PayApi's own code and message,
                // through the same onError used for the second step.
                if (callback != null) {
                    callback.onError(errcode, errmsg);
                }
            }

            @Override
            public void onSuccess(PayApi.PayApiResult result, Object[] args) {
                // The cast relies on genToken reporting a GenTokenResult; any other PayApiResult
                // type would throw ClassCastException here.
                PayApi.GenTokenResult gtRes = (PayApi.GenTokenResult) result;
                onTokenGenerated(gtRes, args);
            }
        });
    }

    /**
     * Second step of extractWithPay and, being private, reachable only from this class; it posts
     * the pay token and reports through the callback the caller gave to extractWithPay.
     */
    private void applyExtract(final Map<String, String> params, final String token,
                              final RewardCallback<ApiResponse<RewardExtractSuccessResult>> callback) {
        new AsyncTask<Void, Void, ApiResponse<RewardExtractSuccessResult>>() {

            @Override
            protected ApiResponse<RewardExtractSuccessResult> doInBackground(
                    Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<RewardExtractSuccessResult>>() {
                    }.getType();
                    // The token is the only entry in the second argument of postJson, while params
                    // carries the extra values for HttpEngine as in the other requests.
                    Map<String, String> requestParams = new HashMap<>();
                    requestParams.put("token", token);
                    return HttpEngine.getInstance().postJson("/tip/pick/applyPick.html", requestParams,
                            cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardExtractSuccessResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardExtractSuccessResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(),
                                res == null ? "出现错误！" : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getExtractRecords(final Map<String, String> params, final long userId,
                                  final int pageNo, final int pageSize,
                                  final RewardCallback<ApiResponse<RewardExtractRecordResult>> callback) {
        // Pages through extract records with the same userId, pageNo and pageSize scheme as the
        // reward lists; for example userId 42, pageNo 1, pageSize 20 gives
        // /tip/pick/list-42-1-20.html.
        new AsyncTask<Void, Void, ApiResponse<RewardExtractRecordResult>>() {

            @Override
            protected ApiResponse<RewardExtractRecordResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<RewardExtractRecordResult>>() {}.getType();
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/pick/list-%d-%d-%d.html", userId, pageNo,
                                    pageSize), null, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardExtractRecordResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardExtractRecordResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getExtractDetail(final Map<String, String> params, final long userId,
                                 final RewardCallback<ApiResponse<RewardExtractDetailResult>> callback) {
        // The single id fills the pickInfo path; for example 9 gives /tip/pick/pickInfo-9.html,
        // and the full response reaches onSuccess.
        new AsyncTask<Void, Void, ApiResponse<RewardExtractDetailResult>>() {

            @Override
            protected ApiResponse<RewardExtractDetailResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<RewardExtractDetailResult>>() {
                    }.getType();
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/pick/pickInfo-%d.html", userId), null, cType,
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardExtractDetailResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardExtractDetailResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getRewardRank(final Map<String, String> params, final long userId,
                              final int pageNo, final int pageSize,
                              final RewardCallback<ApiResponse<RewardRankResult>> callback) {
        // The path ends in _cache.html, as the tipTags path does; for userId 42, pageNo 1,
        // pageSize 20 it is /tip/list/orderRank-42-1-20_cache.html.
        new AsyncTask<Void, Void, ApiResponse<RewardRankResult>>() {

            @Override
            protected ApiResponse<RewardRankResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<RewardRankResult>>() {
                    }.getType();
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/list/orderRank-%d-%d-%d_cache.html", userId, pageNo,
                                    pageSize), null, cType, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardRankResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardRankResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void getAccount(final Map<String, String> params, final long userId,
                           final RewardCallback<ApiResponse<RewardAccountResult>> callback) {
        // Reads account data for one user id; for example 42 gives /tip/user/getAccount-42.html,
        // and the full response, not just its payload, is handed to onSuccess.
        new AsyncTask<Void, Void, ApiResponse<RewardAccountResult>>() {

            @Override
            protected ApiResponse<RewardAccountResult> doInBackground(Void... args) {
                if (callback != null && callback.isCanceled()) {
                    return null;
                }
                try {
                    Type cType = new TypeToken<ApiResponse<RewardAccountResult>>() {
                    }.getType();
                    return HttpEngine.getInstance().getJson(
                            String.format("/tip/user/getAccount-%d.html", userId), null, cType,
                            params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApiResponse<RewardAccountResult> res) {
                deliverResult(res);
            }

            protected void deliverResult(ApiResponse<RewardAccountResult> res) {
                if (callback != null && callback.isCanceled()) {
                    return;
                }
                if (res != null && res.getCode() == 200) {
                    if (callback != null) {
                        callback.onSuccess(res);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(res == null ? 0 : res.getCode(), res == null ? "出现错误！"
                                : res.getMsg());
                    }
                }
            }
        }.executeOnExecutor(executor);
    }


}
