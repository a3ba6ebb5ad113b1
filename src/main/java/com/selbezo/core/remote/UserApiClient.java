/*
 * Wraps the user, sign-in, medal and settings requests behind SelbeZoService so that callers never
 * touch the network thread. Each asynchronous method captures its arguments in a new AsyncTask and
 * sends the request on the shared static executor. Most requests go through netApi; fetchWxInfo
 * and fetchWxStatus instead use a plain Apache HttpClient GET. The result then goes to an
 * ApiCallback2 from onPostExecute. Cookies live in one private SharedPreferences file: loginByType
 * writes them after a 200 or 201 login, and most other calls read the whole file at send time and
 * pass it to netApi. The methods differ mainly in how they route a result: forwarded as-is, split
 * on isSuccess() or code 200, unwrapped with getResult(), or turned into error 502 when no
 * response exists. fetchLocalResource alone runs synchronously on the caller's thread.
 */
package com.selbezo.core.remote;

import com.selbezo.netapi.http.HttpEngine;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.SelbeZoService;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AccountCancellationResponse;
import com.selbezo.model.entity.FirstEnterAppResult;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.MyCommentResponse;
import com.selbezo.model.entity.ReviewStatusResult;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.SelbeZoTokenResult;
import com.selbezo.model.entity.loginentity.MedalDetailsResult;
import com.selbezo.model.entity.loginentity.MedalListResult;
import com.selbezo.model.entity.loginentity.UserGradeDetailResult;
import com.selbezo.model.entity.loginentity.UserInfoList;
import com.selbezo.model.entity.loginentity.UserMedalResult;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.loginentity.UserWorkCountRespone;
import com.selbezo.model.entity.loginentity.WXRespone;
import com.selbezo.model.entity.sign.MySignRankRespone;
import com.selbezo.model.entity.sign.SignActivityResult;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.model.entity.sign.SignLuckyResult;
import com.selbezo.model.entity.sign.SignRankRespone;
import com.selbezo.model.result.UserDownloadResult;
import com.selbezo.netapi.ApiService2;
import com.selbezo.netapi.impl.UserApiImpl;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Each call runs one request in an AsyncTask: the request goes out in doInBackground, and the
 * callback is invoked from onPostExecute on the main thread. Cancellation is checked twice, once
 * before the request and once before delivery, so a callback cancelled at either point receives
 * nothing.
 */
public class UserApiClient implements SelbeZoService {
    /**
     * The executor is static, so every client shares one, taken from Engine when the class is
     * first loaded.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    /**
     * This names the preferences file used only for cookies, written by saveCookie and read by
     * getCookies.
     */
    private final String cookieName = "user_cookie";
    /**
     * Used only for the cookie file and the StatisticsUtil error calls. Every anonymous task
     * reaches it through UserApiClient.this, so each pending task keeps this client and its
     * context reachable until the task finishes.
     */
    Context context;
    /**
     * Every request except the two WeChat lookups goes through this one instance. It is created
     * once in the constructor and shared by all tasks of this client, which may run on the
     * executor at the same time.
     */
    ApiService2 netApi;

    /**
     * The context serves the cookie file and error statistics, and each client builds its own
     * UserApiImpl.
     */
    public UserApiClient(Context context) {
        this.context = context;
        // A new UserApiImpl per client means two clients share no netApi instance. They still
        // share the static executor and, through the same file name, the same stored cookies.
        this.netApi = new UserApiImpl();
    }

    /**
     * This returns every entry of the cookie file, read fresh on each call, and the map is empty
     * when nothing has been saved. The cast holds because saveCookie stores only strings.
     */
    public Map<String, String> getCookies() {
        // MODE_PRIVATE limits the file to this app. Because saveCookie opens the same name in the
        // same mode, a value committed there is visible to the next read here.
        SharedPreferences pref = this.context.getSharedPreferences(this.cookieName, Context.MODE_PRIVATE);
        if (pref == null) {
            return null;
        }
        // The map comes straight from SharedPreferences.getAll, whose documentation forbids
        // modifying the returned collection. Any code that receives it through netApi should
        // therefore treat it as read-only.
        return (Map<String, String>) pref.getAll();
    }

    /**
     * Forwards all five values to netApi.fetchUserDownloads in the same order, without reading the
     * cookie file. The callback gets only the payload; with no isSuccess() check, a response whose
     * code signals failure still goes to onSuccess with whatever getResult() holds.
     */
    @Override
    public void fetchUserDownloads(final int reqAction, final int reqType, final long userId, final int pageNum, final long pageSize, final ApiCallback2<UserDownloadResult> callback) {
        // The task keeps the whole ApiResponse as its result, so onPostExecute can tell a missing
        // response apart from a present one before unwrapping it.
        AsyncTask<Void, Void, ApiResponse<UserDownloadResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserDownloadResult>>() {
            protected ApiResponse<UserDownloadResult> doInBackground(Void... params) {
                // If the callback is already cancelled, the request is never sent and null is
                // returned instead.
                if (callback == null || !callback.isCancelled()) {
                    // A null callback passes the check above, so the request is still sent even
                    // though nobody will receive it. onPostExecute then drops the result, because
                    // its own check requires a non-null callback.
                    return UserApiClient.this.netApi.fetchUserDownloads(reqAction, reqType, userId, pageNum, pageSize);
                }
                // This null is never turned into a 502. onPostExecute sees the same cancelled
                // callback and returns without calling anything.
                return null;
            }

            protected void onPostExecute(ApiResponse<UserDownloadResult> result) {
                // This is checked again because the callback can be cancelled while the request is
                // in flight.
                if (callback != null && !callback.isCancelled()) {
                    // 502 with this fixed message is the class's code for "no response object". It
                    // is not an HTTP status received from the server.
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        // The payload is unwrapped here, so the callback receives the
                        // UserDownloadResult itself rather than the ApiResponse.
                        callback.onSuccess(result.getResult());
                    }
                }
            }
        };
        // From API 11 on, plain execute() runs every AsyncTask one after another on a single
        // shared thread. executeOnExecutor puts this task on the engine's executor so requests can
        // run side by side. That method does not exist below API 11, hence the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null BaseRespone goes to onSuccess whatever code it carries, and a null one maps to
     * 502.
     */
    @Override
    public void fetchBaseData(final int reqAction, final int reqType, final ApiCallback2<BaseRespone> callback, final Object... arg) {
        // The payload type is BaseRespone rather than an ApiResponse, so no isSuccess() split is
        // available here and the caller must read the code itself.
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            protected BaseRespone doInBackground(Void... params) {
                // arg is captured as the varargs array. A caller that passes no extra values sends
                // an empty array, and the elements are read only when the task actually runs.
                if (callback == null || !callback.isCancelled()) {
                    // getCookies runs inside doInBackground, so cookies are read when the request
                    // actually goes out. Cookies saved after this call was queued but before the
                    // task started are included.
                    return UserApiClient.this.netApi.fetchBaseResponse(UserApiClient.this.getCookies(), reqAction, reqType, arg);
                }
                return null;
            }

            protected void onPostExecute(BaseRespone result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Each asynchronous method builds a fresh AsyncTask because one instance can be
            // executed only once; a second execute on the same instance throws
            // IllegalStateException.
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response, successful or not, goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchUserState(final int reqAction, final long reqType, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // reqType is a long here, unlike the int in fetchUserDownloads. It is passed
                    // unchanged after the cookies and reqAction to fetchByPageAndId.
                    return UserApiClient.this.netApi.fetchByPageAndId(UserApiClient.this.getCookies(), reqAction, reqType);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        // The raw ApiResponse is delivered as it arrived. For example, a response
                        // carrying code 401 lands here rather than in onError, so the caller
                        // checks isSuccess() or the code itself.
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. No cookies are saved from
     * this response.
     */
    @Override
    public void loginByAccount(final int reqAction, final long reqType, final String reqCode, final ApiCallback2<LoginRespone> callback) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The stored cookies go first, so any session that loginByType saved earlier
                    // travels with this request. reqCode follows reqType untouched, with no empty
                    // or null check.
                    return UserApiClient.this.netApi.loginWithCode(UserApiClient.this.getCookies(), reqAction, reqType, reqCode);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        // This is recorded in statistics only in the no-response branch, before
                        // onError.
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/updateExtInfo", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        // A rejected login, for example one with code 403, arrives here rather
                        // than in onError. The callback must therefore inspect getCode() before
                        // treating the login as done.
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * No stored cookies are sent with this request. It is the only call here whose response writes
     * cookies.
     */
    @Override
    public void loginByType(final int reqAction, final ApiCallback2<LoginRespone> callback, final Object... arg) {
        // Filled by the request; its entries are stored as cookies after a successful login
        final Map<String, String> map = new HashMap();
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // AsyncTask makes the writes done in doInBackground visible to onPostExecute.
                    // The entries netApi puts into map on the worker thread are therefore seen by
                    // the save loop below.
                    return UserApiClient.this.netApi.loginByType(reqAction, map, arg);
                }
                // When the callback is cancelled before sending, map stays empty and no cookie is
                // written, because onPostExecute also skips a cancelled callback.
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        // This failure is recorded in statistics before onError, and only when no
                        // response arrived.
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/loginSuccessRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        // Cookies are persisted only for codes 200 and 201. Any other code still
                        // reaches onSuccess, so callers must inspect the code themselves. Saving
                        // happens before onSuccess, so any request the callback starts already
                        // sends the new cookies.
                        if (result.getCode() == 200 || result.getCode() == 201) {
                            // Each entry triggers its own saveCookie, so a response that fills
                            // three cookies causes three separate synchronous commits on the main
                            // thread. An empty map saves nothing and leaves the old cookies
                            // unchanged.
                            for (String key : map.keySet()) {
                                // An existing key is overwritten and keys missing from this
                                // response stay in place. After two logins, the file therefore
                                // holds the union of both cookie sets, with the newer value
                                // winning on each shared key.
                                UserApiClient.this.saveCookie(key, map.get(key));
                            }
                        }
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess without a success check, and a null one maps to 502.
     */
    @Override
    public void fetchUserByName(final int reqAction, final String reqName, final int reqPage, final ApiCallback2<ApiResponse<UserResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserResult>> task = new AsyncTask<Void, Void, ApiResponse<UserResult>>() {
            protected ApiResponse<UserResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // reqName and reqPage follow reqAction in the call. The page number goes
                    // through as given, with no check for zero or negative values.
                    return UserApiClient.this.netApi.fetchUserList(UserApiClient.this.getCookies(), reqAction, reqName, reqPage);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserResult> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * isSuccess() decides between onSuccess and onError, and a null response maps to 502.
     */
    @Override
    public void postUserData(final int reqAction, final String reqKey, final String reqValue, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse<SelbeZoTokenResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Here the cookies go last, after reqKey and reqValue, whereas most calls in
                    // this class pass them first. The key and value are forwarded exactly as
                    // received.
                    return UserApiClient.this.netApi.postTextRequest(reqAction, reqKey, reqValue, UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            // Example: a response whose isSuccess() is false and whose code is 400
                            // calls onError(400, its message). The caller sees the server's own
                            // code rather than the 502 reserved for a missing response.
                            if (result.isSuccess()) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchSignActivity(final long usrId, final long favoriteId, final ApiCallback2<ApiResponse<SignActivityResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<SignActivityResult>> task = new AsyncTask<Void, Void, ApiResponse<SignActivityResult>>() {
            protected ApiResponse<SignActivityResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // usrId and favoriteId follow the cookies in that order. Both are long, so
                    // swapping them at a call site still compiles and would send the values the
                    // wrong way round.
                    return UserApiClient.this.netApi.fetchSignActivity(UserApiClient.this.getCookies(), usrId, favoriteId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<SignActivityResult> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchUserFlags(final long userId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Only userId goes with the cookies. removeUserFlags builds the same argument
                    // shape but calls fetchByIdOnly, so the two differ only in which netApi method
                    // handles them.
                    return UserApiClient.this.netApi.fetchByUserId(UserApiClient.this.getCookies(), userId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Only code 200 counts as success here, not isSuccess(). Other codes go to onError with the
     * server's code and message, and a null response maps to 502.
     */
    @Override
    public void fetchSignHistory(final long reqType, final ApiCallback2<SignHistoryRespone> callback, final String startDate) {
        AsyncTask<Void, Void, SignHistoryRespone> asyncTask = new AsyncTask<Void, Void, SignHistoryRespone>() {
            protected SignHistoryRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // reqType comes first and the cookies sit between it and startDate. startDate
                    // is passed as the caller's string, with no format or null check here.
                    return UserApiClient.this.netApi.fetchSignHistory(reqType, UserApiClient.this.getCookies(), startDate);
                }
                return null;
            }

            protected void onPostExecute(SignHistoryRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else if (result.getCode() == 200) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Only a non-null result reaches the callback. Success passes the unwrapped
     * UserSettingsResult, and failure passes the server's code and message. A null result produces
     * no callback at all.
     */
    @Override
    public void saveUserSettings(final long id, final UserSettings settings, final int type, final ApiCallback2<UserSettingsResult> callback) {
        AsyncTask<Void, Void, ApiResponse<UserSettingsResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserSettingsResult>>() {
            protected ApiResponse<UserSettingsResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // settings is handed to the worker thread by reference. Changes the caller
                    // makes to that object after this call can therefore still affect the request
                    // if it has not yet been built.
                    return UserApiClient.this.netApi.saveUserSettings(id, settings, type, UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserSettingsResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            // onError gets the server's code and message rather than 502. A
                            // rejected save can thus be told apart from other failures, but only
                            // when a response actually arrived.
                            callback.onError(result.getCode(), result.getMsg());
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * lastId and pageSize are passed through unchanged. Any non-null response goes to onSuccess,
     * and a null one maps to 502.
     */
    @Override
    public void fetchUserFollowers(final long userId, final boolean isFollowers, final long lastId, final int pageSize, final ApiCallback2<ApiResponse<UserResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserResult>>() {
            protected ApiResponse<UserResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // isFollowers sits between userId and lastId. No paging state is kept in this
                    // class, so a caller walking through pages passes the right lastId on every
                    // call.
                    return UserApiClient.this.netApi.fetchUserPage(UserApiClient.this.getCookies(), userId, isFollowers, lastId, pageSize);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserResult> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Unlike the other calls, there is no cancellation check before the request, so it is always
     * sent. Cancellation is honoured only at delivery.
     */
    @Override
    public void fetchSignLucky(final ApiCallback2<ApiResponse<SignLuckyResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<SignLuckyResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<SignLuckyResult>>() {
            protected ApiResponse<SignLuckyResult> doInBackground(Void... params) {
                // Only the cookies are sent, with no other parameter. Because no early return
                // exists, a null or cancelled callback still costs one full request.
                return UserApiClient.this.netApi.fetchSignLucky(UserApiClient.this.getCookies());
            }

            protected void onPostExecute(ApiResponse<SignLuckyResult> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchSignRank(final ApiCallback2<SignRankRespone> callback, final int type) {
        AsyncTask<Void, Void, SignRankRespone> asyncTask = new AsyncTask<Void, Void, SignRankRespone>() {
            protected SignRankRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // type is passed after the cookies. fetchMySignRank builds the same argument
                    // shape but uses fetchMySignRank on netApi and a different response type.
                    return UserApiClient.this.netApi.fetchSignRank(UserApiClient.this.getCookies(), type);
                }
                return null;
            }

            protected void onPostExecute(SignRankRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * The varargs are forwarded to fetchMyComments unchanged. Any non-null response goes to
     * onSuccess.
     */
    @Override
    public void fetchComments(final ApiCallback2<MyCommentResponse> callback, final int type, final Object... argvs) {
        AsyncTask<Void, Void, MyCommentResponse> asyncTask = new AsyncTask<Void, Void, MyCommentResponse>() {
            protected MyCommentResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The varargs array is captured by reference. If a caller passes an explicit
                    // array and changes its elements before the task runs, the request sees the
                    // changed values.
                    return UserApiClient.this.netApi.fetchMyComments(UserApiClient.this.getCookies(), type, argvs);
                }
                return null;
            }

            protected void onPostExecute(MyCommentResponse result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Same code-200 rule as fetchSignHistory. Only the no-response branch records an error in
     * statistics.
     */
    @Override
    public void fetchSignHistoryAll(final ApiCallback2<SignHistoryRespone> callback, final Object... argvs) {
        AsyncTask<Void, Void, SignHistoryRespone> asyncTask = new AsyncTask<Void, Void, SignHistoryRespone>() {
            protected SignHistoryRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Only the cookies and the varargs are sent. Unlike fetchSignHistory, no
                    // separate reqType or start date is passed.
                    return UserApiClient.this.netApi.fetchSignHistoryAll(UserApiClient.this.getCookies(), argvs);
                }
                return null;
            }

            protected void onPostExecute(SignHistoryRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        // The statistics entry is written before onError, so it is recorded even
                        // if the callback then throws.
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/signin", null);
                        callback.onError(502, "连接服务器失败");
                    } else if (result.getCode() == 200) {
                        callback.onSuccess(result);
                    } else {
                        // Example: a response with code 500 skips statistics entirely and calls
                        // onError(500, its message). Only a missing response is recorded.
                        callback.onError(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * isSuccess() decides between onSuccess and onError, and a null response maps to 502. The id
     * is sent before the cookies.
     */
    @Override
    public void fetchReviewStatus(final String id, final ApiCallback2<ApiResponse<ReviewStatusResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<ReviewStatusResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<ReviewStatusResult>>() {
            protected ApiResponse<ReviewStatusResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return UserApiClient.this.netApi.fetchReviewStatus(id, UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<ReviewStatusResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            // The whole ApiResponse, not just getResult(), reaches onSuccess, so
                            // the caller unwraps the ReviewStatusResult itself.
                            if (result.isSuccess()) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Each key is written into the same "user_cookie" file that getCookies reads in full, and an
     * existing key is overwritten. commit() writes synchronously and returns only after the write.
     * Here it is called from onPostExecute, so it runs on the main thread.
     */
    public void saveCookie(String key, String value) {
        // On a fresh install the file does not exist yet. getSharedPreferences then gives an empty
        // store that the first commit creates.
        SharedPreferences settings = this.context.getSharedPreferences(this.cookieName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // SharedPreferences treats putString with a null value the same as remove. A null cookie
        // value therefore deletes that key instead of storing an empty entry.
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * This calls the WeChat userinfo endpoint directly with Apache HttpClient rather than through
     * netApi, so no stored cookies are sent. Every failure ends in null: a non-200 status, an
     * empty body, or an I/O or protocol error. That null is still passed to onSuccess, and there
     * is no onError path.
     */
    @Override
    public void fetchWxInfo(final String uid, final String cid, final ApiCallback2<WXRespone> callback) {
        AsyncTask<Void, Void, WXRespone> asyncTask = new AsyncTask<Void, Void, WXRespone>() {
            protected WXRespone doInBackground(Void... params) {
                // This is the same test as in the netApi calls, written the other way round: only
                // a present, cancelled callback skips the request, while a null callback still
                // sends it.
                if (callback != null && callback.isCancelled()) {
                    return null;
                }
                // cid fills access_token and uid fills openid, both inserted as-is, so they must
                // already be URL-safe. For cid "abc" and uid "o1" the query ends in
                // access_token=abc&openid=o1.
                HttpGet httpGet = new HttpGet(HttpEngine.toServer(String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", new Object[]{cid, uid})));
                // A new DefaultHttpClient is built for every call and shut down in the finally
                // block, so no client or connection pool outlives this task.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    // execute blocks this worker thread until the response headers arrive. The
                    // status check below then decides whether the body is read at all.
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        // The body is always decoded as UTF-8, whatever charset the response
                        // declares.
                        String string = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        if (string != null && !string.isEmpty()) {
                            // The anonymous TypeToken subclass carries WXRespone as the target
                            // type. For a non-generic class this parses the same way as passing
                            // WXRespone.class.
                            return new Gson().fromJson(string, new TypeToken<WXRespone>() {
                            }.getType());
                        }
                    } else {
                        // Aborting a non-200 response releases the connection without reading its
                        // body.
                        httpGet.abort();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    // finally runs on every path, including the return right after parsing, so the
                    // connection manager is released before the result reaches onPostExecute.
                    httpClient.getConnectionManager().shutdown();
                }
                return null;
            }

            protected void onPostExecute(WXRespone wxRespone) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        // wxRespone may be null here after any failed lookup. onSuccess
                        // implementations must check it before reading fields, because no separate
                        // error call will come.
                        callback.onSuccess(wxRespone);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess without a success check, and a null one maps to 502.
     */
    @Override
    public void postUserReport(final String reqAction, final String reqKey, final String reqValue, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse<UserDownloadResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // reqAction is a String here, unlike the int in postUserData. It goes to
                    // postStringRequest with the cookies last.
                    return UserApiClient.this.netApi.postStringRequest(reqAction, reqKey, reqValue, UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * A null result produces no callback. A failed response is recorded in statistics before
     * onError, and a successful one passes the unwrapped UserInfoList. No stored cookies are sent.
     */
    @Override
    public void fetchUserInfoList(final List<Long> ids, final ApiCallback2<UserInfoList> callback) {
        AsyncTask<Void, Void, ApiResponse<UserInfoList>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserInfoList>>() {
            protected ApiResponse<UserInfoList> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // ids is read on the worker thread when the task runs, so the caller should
                    // leave the list unchanged until then. An empty list is forwarded as it is.
                    return UserApiClient.this.netApi.fetchUserInfoList(ids);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserInfoList> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result.getResult());
                            } else {
                                // Only this failure branch records statistics. A missing response
                                // neither records anything nor calls back, so the caller gets no
                                // signal at all in that case.
                                StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/getUserInfoList", null);
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. The no-response branch
     * records an error in statistics.
     */
    @Override
    public void fetchLoginInfo(final boolean first, final ApiCallback2<LoginRespone> callback, final Object... arg) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // first goes before the cookies, the reverse of the usual order here, and the
                    // varargs follow them into loginByFlag.
                    return UserApiClient.this.netApi.loginByFlag(first, UserApiClient.this.getCookies(), arg);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/setNicknameRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * This runs synchronously and blocks the caller for the whole request, returning the response
     * directly. The callback is never invoked and no cancellation check is made.
     */
    @Override
    public LocalRes2onlineRespone fetchLocalResource(int reqAction, final ApiCallback2<LocalRes2onlineRespone> callback, Object... arg) {
        // callback is accepted but never used. The cookies are read on the caller's thread, and
        // any exception from netApi reaches the caller directly because nothing catches it.
        return this.netApi.fetchLocalResToOnline(getCookies(), reqAction, arg);
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void deleteUserItem(final int type, final long usrId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // type and usrId follow the cookies in that order into fetchByTypeAndId. No
                    // check is made on either value before sending.
                    return UserApiClient.this.netApi.fetchByTypeAndId(UserApiClient.this.getCookies(), type, usrId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * onSuccess receives the result even when it is null or unsuccessful, and there is no error
     * path. No stored cookies are sent.
     */
    @Override
    public void fetchMedalDetails(final long reqtype, final long id, final ApiCallback2<ApiResponse<MedalDetailsResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MedalDetailsResult>> task = new AsyncTask<Void, Void, ApiResponse<MedalDetailsResult>>() {
            protected ApiResponse<MedalDetailsResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // reqtype and id are the only values sent; the cookie file is not read for
                    // this request.
                    return UserApiClient.this.netApi.fetchMedalDetails(reqtype, id);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<MedalDetailsResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        // A task that skipped its request because of cancellation returns null,
                        // but that null is never delivered, since the callback is still cancelled
                        // at this check. A null that does arrive means netApi itself returned
                        // none.
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void removeUserFlags(final long userId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // fetchByIdOnly receives userId after the cookies, the same shape
                    // fetchUserFlags uses with fetchByUserId.
                    return UserApiClient.this.netApi.fetchByIdOnly(UserApiClient.this.getCookies(), userId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Sends only the cookies to fetchSignHistoryList. isSuccess() decides between onSuccess with
     * the whole ApiResponse and onError with the server's code, and a missing response becomes
     * 502. Unlike fetchSignHistory and fetchSignHistoryAll, success here is not tied to code 200.
     */
    @Override
    public void fetchSignHistoryResult(final ApiCallback2<ApiResponse<SignHistoryResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<SignHistoryResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<SignHistoryResult>>() {
            protected ApiResponse<SignHistoryResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return UserApiClient.this.netApi.fetchSignHistoryList(UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<SignHistoryResult> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        // Example: a response whose isSuccess() is false and whose code is 403
                        // calls onError(403, its message) without recording statistics.
                        callback.onError(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchMySignRank(final ApiCallback2<MySignRankRespone> callback, final int type) {
        AsyncTask<Void, Void, MySignRankRespone> asyncTask = new AsyncTask<Void, Void, MySignRankRespone>() {
            protected MySignRankRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Same argument shape as fetchSignRank, with type after the cookies, but the
                    // request goes to fetchMySignRank and returns a MySignRankRespone.
                    return UserApiClient.this.netApi.fetchMySignRank(UserApiClient.this.getCookies(), type);
                }
                return null;
            }

            protected void onPostExecute(MySignRankRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. The no-response branch
     * records an error in statistics.
     */
    @Override
    public void fetchLoginStatus(final ApiCallback2<LoginRespone> callback, final Object... arg) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The request is sent through netApi.loginByPassword with the cookies and the
                    // varargs. No argument is validated here.
                    return UserApiClient.this.netApi.loginByPassword(UserApiClient.this.getCookies(), arg);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        // Statistics record only that no response came back. A login rejected by
                        // the server reaches onSuccess and is not recorded.
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/bindAccountRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * This exchanges an OAuth code at the WeChat access_token endpoint, with the same delivery
     * rules as fetchWxInfo: any failure hands null to onSuccess, and onError is never called.
     */
    @Override
    public void fetchWxStatus(final String code, final ApiCallback2<WXRespone> callback) {
        AsyncTask<Void, Void, WXRespone> asyncTask = new AsyncTask<Void, Void, WXRespone>() {
            protected WXRespone doInBackground(Void... params) {
                if (callback != null && callback.isCancelled()) {
                    return null;
                }
                // Only the code is substituted, inserted as-is, so it must already be URL-safe.
                // The other query values are fixed in the format string.
                HttpGet httpGet = new HttpGet(HttpEngine.toServer(String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=%s&grant_type=authorization_code", new Object[]{code})));
                // The client has the same per-call lifecycle as in fetchWxInfo: built here and
                // shut down in finally on every path.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        // No charset is passed here, so EntityUtils takes it from the response's
                        // content type and falls back to its own default when none is declared.
                        // fetchWxInfo forces UTF-8 instead.
                        String string = EntityUtils.toString(httpResponse.getEntity());
                        if (string != null && !string.isEmpty()) {
                            // Both WeChat calls parse into the same WXRespone type. Gson leaves
                            // any field absent from this reply at its Java default, such as null
                            // or zero.
                            return new Gson().fromJson(string, new TypeToken<WXRespone>() {
                            }.getType());
                        }
                    } else {
                        // abort releases the connection without consuming the body, and the
                        // finally block then shuts the whole client down.
                        httpGet.abort();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                return null;
            }

            protected void onPostExecute(WXRespone wxRespone) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        // A null here means the exchange failed or the body was empty. Because
                        // onError is never used, onSuccess has to treat null as a failed login.
                        callback.onSuccess(wxRespone);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. The no-response branch
     * records an error in statistics.
     */
    @Override
    public void fetchLoginAlt(final boolean first, final ApiCallback2<LoginRespone> callback, final Object... arg) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The request goes to netApi.loginByAccount with first ahead of the cookies,
                    // the same argument order as fetchLoginInfo.
                    return UserApiClient.this.netApi.loginByAccount(first, UserApiClient.this.getCookies(), arg);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/uploadProfileRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchUserRelaCount(final long userId, final ApiCallback2<ApiResponse<UserRelaCount>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserRelaCount>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserRelaCount>>() {
            protected ApiResponse<UserRelaCount> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // userId is the only value sent besides the cookies. The whole ApiResponse is
                    // delivered, so the caller reads the counts through getResult().
                    return UserApiClient.this.netApi.fetchUserRelaCount(UserApiClient.this.getCookies(), userId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserRelaCount> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Success passes the unwrapped FirstEnterAppResult, failure passes the server's code and
     * message, and a null response maps to 502.
     */
    @Override
    public void fetchFirstEnterApp(final ApiCallback2<FirstEnterAppResult> callback) {
        AsyncTask<Void, Void, ApiResponse<FirstEnterAppResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<FirstEnterAppResult>>() {
            protected ApiResponse<FirstEnterAppResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Only the cookies are sent, with no other parameter.
                    return UserApiClient.this.netApi.fetchFirstEnter(UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<FirstEnterAppResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                // The caller receives getResult() directly, so on success it never
                                // sees the response code or message.
                                callback.onSuccess(result.getResult());
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. The no-response branch
     * records an error in statistics.
     */
    @Override
    public void fetchLoginFlow(final ApiCallback2<LoginRespone> callback, final Object... arg) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The request is sent through netApi.registerByPhone with the cookies and the
                    // varargs.
                    return UserApiClient.this.netApi.registerByPhone(UserApiClient.this.getCookies(), arg);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/loginStatusRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Any non-null response goes to onSuccess, and a null one maps to 502.
     */
    @Override
    public void fetchUserRelative(final long userId, final ApiCallback2<ApiResponse<UserRelativeResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserRelativeResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserRelativeResult>>() {
            protected ApiResponse<UserRelativeResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // userId goes after the cookies. The result reaches onSuccess still wrapped,
                    // with no isSuccess() split.
                    return UserApiClient.this.netApi.fetchUserRelative(UserApiClient.this.getCookies(), userId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserRelativeResult> result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * The callback receives the whole ApiResponse on success. Failure passes the server's code and
     * message, and a null response maps to 502.
     */
    @Override
    public void fetchSelbeZoToken(final ApiCallback2<ApiResponse<SelbeZoTokenResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<SelbeZoTokenResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<SelbeZoTokenResult>>() {
            protected ApiResponse<SelbeZoTokenResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Only the cookies are sent. fetchApiStatus issues this same netApi call with
                    // the same routing.
                    return UserApiClient.this.netApi.fetchSelbeZoToken(UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<SelbeZoTokenResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                // The whole ApiResponse is passed on success, so the caller
                                // unwraps the SelbeZoTokenResult through getResult().
                                callback.onSuccess(result);
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. The no-response branch
     * records an error in statistics.
     */
    @Override
    public void refreshLogin(final ApiCallback2<LoginRespone> callback, final Object... arg) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The cookies go first and the varargs follow them into refreshLogin,
                    // unchanged.
                    return UserApiClient.this.netApi.refreshLogin(UserApiClient.this.getCookies(), arg);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/setSexRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * A null result produces no callback. Success passes the unwrapped UserSimple, and failure is
     * recorded in statistics before onError. No stored cookies are sent.
     */
    @Override
    public void fetchUserSimple(final long reqId, final ApiCallback2<UserSimple> callback) {
        AsyncTask<Void, Void, ApiResponse<UserSimple>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserSimple>>() {
            protected ApiResponse<UserSimple> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // reqId is the only value sent; the cookie file is not read for this request.
                    return UserApiClient.this.netApi.fetchUserSimple(reqId);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserSimple> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/getUserInfo", null);
                            callback.onError(result.getCode(), result.getMsg());
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * isSuccess() decides between onSuccess and onError, and a null response maps to 502.
     */
    @Override
    public void fetchApiStatus(final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> asyncTask = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // This sends the same fetchSelbeZoToken request as fetchSelbeZoToken, with the
                    // same routing. Only the callback's declared type differs: here it is the raw
                    // ApiResponse.
                    return UserApiClient.this.netApi.fetchSelbeZoToken(UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * Any non-null LoginRespone goes to onSuccess whatever its code. The no-response branch
     * records an error in statistics.
     */
    @Override
    public void fetchLoginSession(final ApiCallback2<LoginRespone> callback, final Object... arg) {
        AsyncTask<Void, Void, LoginRespone> task = new AsyncTask<Void, Void, LoginRespone>() {
            protected LoginRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The request goes through netApi.bindAccount with the cookies and the
                    // varargs.
                    return UserApiClient.this.netApi.bindAccount(UserApiClient.this.getCookies(), arg);
                }
                return null;
            }

            protected void onPostExecute(LoginRespone result) {
                if (callback != null && !callback.isCancelled()) {
                    if (callback == null || result == null) {
                        StatisticsUtil.recordError(UserApiClient.this.context, "userapi_error/setSignatureRequest", null);
                        callback.onError(502, "连接服务器失败");
                    } else {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Same delivery rules as saveUserSettings: a null result produces no callback, and otherwise
     * isSuccess() picks between the unwrapped result and onError.
     */
    @Override
    public void fetchUserSettings(final long id, final ApiCallback2<UserSettingsResult> callback) {
        AsyncTask<Void, Void, ApiResponse<UserSettingsResult>> asyncTask = new AsyncTask<Void, Void, ApiResponse<UserSettingsResult>>() {
            protected ApiResponse<UserSettingsResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // id goes before the cookies, the same order saveUserSettings uses minus the
                    // settings object and type.
                    return UserApiClient.this.netApi.fetchUserSettings(id, UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserSettingsResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && result != null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result.getResult());
                        } else {
                            callback.onError(result.getCode(), result.getMsg());
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(executor, new Void[0]);
        } else {
            asyncTask.execute(new Void[0]);
        }
    }

    /**
     * onSuccess receives the result even when it is null or unsuccessful, and onError is never
     * called. No stored cookies are sent.
     */
    @Override
    public void fetchUserMedals(final long id, final ApiCallback2<ApiResponse<UserMedalResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserMedalResult>> task = new AsyncTask<Void, Void, ApiResponse<UserMedalResult>>() {
            protected ApiResponse<UserMedalResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // id is the only value sent. A null from a cancelled task is not delivered,
                    // because the callback is checked again before onSuccess.
                    return UserApiClient.this.netApi.fetchUserMedals(id);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserMedalResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * onSuccess receives the result as-is, including null, and onError is never called.
     */
    @Override
    public void fetchUserWorkCount(final long id, final ApiCallback2<UserWorkCountRespone> callback) {
        AsyncTask<Void, Void, UserWorkCountRespone> task = new AsyncTask<Void, Void, UserWorkCountRespone>() {
            protected UserWorkCountRespone doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The response arrives as a UserWorkCountRespone rather than wrapped in an
                    // ApiResponse, and it goes to onSuccess unchanged.
                    return UserApiClient.this.netApi.fetchUserWorkCount(id);
                }
                return null;
            }

            protected void onPostExecute(UserWorkCountRespone result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * onSuccess receives the result as-is, including null, and onError is never called.
     */
    @Override
    public void fetchMedalList(final long id, final ApiCallback2<ApiResponse<MedalListResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MedalListResult>> task = new AsyncTask<Void, Void, ApiResponse<MedalListResult>>() {
            protected ApiResponse<MedalListResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // id is the only value sent, with no cookies. Any response, successful or not,
                    // is passed on as it arrived.
                    return UserApiClient.this.netApi.fetchMedalList(id);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<MedalListResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * onSuccess receives the result as-is, including null, and onError is never called.
     */
    @Override
    public void fetchUserGrade(final long id, final ApiCallback2<ApiResponse<UserGradeDetailResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<UserGradeDetailResult>> task = new AsyncTask<Void, Void, ApiResponse<UserGradeDetailResult>>() {
            protected ApiResponse<UserGradeDetailResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // id is the only value sent, with no cookies. The caller unwraps the grade
                    // detail through getResult() and must check the response itself.
                    return UserApiClient.this.netApi.fetchUserGradeDetail(id);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse<UserGradeDetailResult> result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * isSuccess() decides between onSuccess and onError, and a null response maps to 502.
     */
    @Override
    public void deleteUserRecord(final long usrId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // The request always uses the current user's id, not usrId
                    return UserApiClient.this.netApi.fetchRawById(UserApiClient.this.getCookies());
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                // Example: a response whose isSuccess() is false and whose code is
                                // 404 calls onError(404, its message), while a missing one still
                                // becomes 502.
                                callback.onSuccess(result);
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * The task is typed on raw ApiResponse, so the callback receives the whole response rather
     * than an unwrapped AccountCancellationResponse. A null response maps to 502.
     */
    @Override
    public void fetchAccountCancellation(final long id, final ApiCallback2<ApiResponse<AccountCancellationResponse>> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // id goes to fetchAccountCancellationStatus alone; the cookie file is not read
                    // for this request.
                    return UserApiClient.this.netApi.fetchAccountCancellationStatus(id);
                }
                return null;
            }

            protected void onPostExecute(ApiResponse result) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        if (result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result);
                            } else {
                                callback.onError(result.getCode(), result.getMsg());
                            }
                        } else {
                            callback.onError(502, "连接服务器失败");
                        }
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }
}
