/*
 * Runs message-center requests off the main thread and hands the results to caller callbacks on
 * the main thread. Each public method wraps one MessageApi call in its own AsyncTask.
 * doInBackground checks the callback for cancellation, then calls the api with the cookies it was
 * given or the ones read by getCookies. onPostExecute checks cancellation again, then unwraps the
 * ApiResponse into onSuccess or onFailure. All tasks share one static executor. The api instance
 * and the Context are per repository and are set once in the constructor.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.MessageRepository;
import com.selbezo.model.entity.MessageCenterNotifyResult;
import com.selbezo.model.entity.MessageCenterPrivateResult;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.MessageListNotifyResult;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessageListReplyResult;
import com.selbezo.model.entity.MessageListSystemResult;
import com.selbezo.model.entity.MessagePrivateSendResponeEntity;
import com.selbezo.netapi.MessageApi;
import com.selbezo.netapi.impl.MessageCenterApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Every method returns at once and reports only through its ApiCallback2. A null callback is
 * accepted: the request is still sent, but nothing is reported.
 */
public class MessageApiRepository implements MessageRepository {

    /**
     * Built once in the constructor and reused by every task this instance starts, so concurrent
     * tasks on the executor call the same api object.
     */
    private MessageApi api;
    /**
     * Kept for the repository's lifetime and read only by getCookies, which may run on a worker
     * thread long after the constructor returns.
     */
    private Context context;
    /**
     * Name of the SharedPreferences file whose entries are sent as cookies; the entries themselves
     * are the cookies, not a value stored under this key.
     */
    private final String cookieKey = "user_cookie";
    /**
     * Static, so it is fetched from the Engine singleton once, when this class is first
     * initialised, and every instance then submits its tasks to that one executor.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    /**
     * Creates a fresh MessageCenterApiImpl for each repository; nothing else in this class
     * replaces it.
     */
    public MessageApiRepository(Context context) {
        this.context = context;
        api = new MessageCenterApiImpl();
    }

    /**
     * Reads the whole cookie preference file on every call, so a cookie saved between two requests
     * is used by the next one. Most fetch methods call it inside doInBackground, so the read
     * happens on the executor thread, not on the caller's. It returns null only when
     * getSharedPreferences returns null.
     */
    public Map<String, String> getCookies() {
        SharedPreferences preferences = context.getSharedPreferences(cookieKey, Context.MODE_PRIVATE);

        return (Map<String, String>) (preferences == null ? null : preferences.getAll());
    }

    /**
     * Fetches system replies for uid. archiveId and markerId are passed through unchanged,
     * together with the stored cookies. On success the callback gets the unwrapped
     * MessageCenterSystemReplyResult. Otherwise it gets the response's code and msg.
     */
    @Override
    public void fetchSystemReplies(final long uid, final long archiveId, final int markerId, final ApiCallback2<MessageCenterSystemReplyResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageCenterSystemReplyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterSystemReplyResult>>() {
                    @Override
                    protected ApiResponse<MessageCenterSystemReplyResult> doInBackground(Void... params) {
                        // This check runs before the network call. If the caller cancelled while
                        // the task was queued, no request is sent, and the null returned here is
                        // dropped by onPostExecute.
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Runs on the executor thread; the cookie read and the network call both
                        // block here, never on the main thread.
                        return api.getMessageSystemReply(getCookies(), uid, archiveId, markerId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterSystemReplyResult> result) {
                        // This second check runs on the main thread after the call returns. A
                        // cancel that arrives during the request still prevents any callback, even
                        // though the request itself was sent.
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // A null result, whether from the cancel branch or from the api, produces
                        // no callback at all. A caller that waits for either success or failure
                        // will wait indefinitely in that case.
                        if (callback != null && result != null) {
                            if (result.isSuccess()) {
                                callback.onSuccess(result.getResult());
                            } else {
                                callback.onFailure(result.getCode(), result.getMsg());
                            }
                        }
                    }
                };
        // On API 11 and later, tasks run on the shared executor. On older releases execute() uses
        // AsyncTask's own default scheduling, and the executor field plays no part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor);
        } else {
            task.execute();
        }
    }

    /**
     * Fetches the private-message history between uid and userId, with maxId passed through to
     * getMessageHistoryPrivateList. It delivers the same result type as fetchPrivateMessages, so
     * one listener class can serve both.
     */
    @Override
    public void fetchPagedPrivateMessages(final long uid, final long userId, final long maxId, final ApiCallback2<MessageListPrivateResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>>() {
                    @Override
                    protected ApiResponse<MessageListPrivateResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Cookies come from preferences here, not from the caller, unlike
                        // sendPrivateMessage and the JSON methods.
                        return api.getMessageHistoryPrivateList(getCookies(), uid, userId, maxId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListPrivateResult> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // Example: a response whose isSuccess() is false, carrying some code c and
                        // message m, reaches onFailure(c, m), and onSuccess is not called for it.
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
     * Fetches notify messages for uid, starting from maxId, through getMessageNotify. The result
     * is a MessageCenterNotifyResult. fetchNotifyList sends the same arguments to a different api
     * call and returns a list type.
     */
    @Override
    public void fetchNotifyMessages(final long uid, final long maxId, final ApiCallback2<MessageCenterNotifyResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageCenterNotifyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterNotifyResult>>() {
                    @Override
                    protected ApiResponse<MessageCenterNotifyResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Both arguments are forwarded exactly as received; any paging rule for
                        // maxId lives in the api implementation.
                        return api.getMessageNotify(getCookies(), uid, maxId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterNotifyResult> result) {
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
     * Fetches the private-message list for uid through getMessagePrivateList. No paging argument
     * is sent, so each call asks for the same starting view.
     */
    @Override
    public void fetchPrivateMessages(final long uid, final ApiCallback2<MessageListPrivateResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListPrivateResult>>() {
                    @Override
                    protected ApiResponse<MessageListPrivateResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Cookies are re-read from preferences at this moment, not when
                        // fetchPrivateMessages was called.
                        return api.getMessagePrivateList(getCookies(), uid);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListPrivateResult> result) {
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
     * Fetches global counts with no uid, through getMessageGlobalInfoV2. The callback type is the
     * ApiResponse itself, because this method never unwraps it.
     */
    @Override
    public void fetchGlobalCounts(final ApiCallback2<ApiResponse<MessageGlobalCounts>> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageGlobalCounts>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageGlobalCounts>>() {
                    @Override
                    protected ApiResponse<MessageGlobalCounts> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // The call takes only cookies, so the account comes from whatever cookies
                        // are stored at run time.
                        return api.getMessageGlobalInfoV2(getCookies());
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageGlobalCounts> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // The whole response is handed over, failed or not
                        if (callback != null && result != null) {
                            // onFailure is never called from this method, so the receiver must
                            // test isSuccess() and read getCode()/getMsg() from the response
                            // itself.
                            callback.onSuccess(result);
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
     * Sends message, maxId, readed and addr to setMessageRead with the caller's cookie map instead
     * of the stored cookies. The JSONObject payload, or the failure code and message, go to the
     * callback.
     */
    @Override
    public void queryJsonPaged(final Map<String, ?> cookies,
                               final String message, final long maxId, final int readed, final String addr,
                               final ApiCallback2<JSONObject> callback) {
        AsyncTask<Void, Void, ApiResponse<JSONObject>> task =
                new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {


                    @Override
                    protected ApiResponse<JSONObject> doInBackground(Void... params) {

                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }

                        // The cookie map is captured by reference and read here on the worker
                        // thread. Changes the caller makes to it before the task runs are
                        // therefore included in the request.
                        return api.setMessageRead(cookies, message, maxId, readed, addr);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<JSONObject> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // As in the other unwrapping methods, a null response gives no callback,
                        // so the caller gets neither success nor failure.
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
     * Sends content to userId through sendMessagePrivate, using the caller's cookies. paramsStr
     * and anotherId are forwarded as given. On success the callback gets the
     * MessagePrivateSendResponeEntity.
     */
    @Override
    public void sendPrivateMessage(final Map<String, ?> cookies, final String content, final long userId, final String paramsStr, final long anotherId,
                                   final ApiCallback2<MessagePrivateSendResponeEntity> callback) {
        AsyncTask<Void, Void, ApiResponse<MessagePrivateSendResponeEntity>> task =
                new AsyncTask<Void, Void, ApiResponse<MessagePrivateSendResponeEntity>>() {
                    @Override
                    protected ApiResponse<MessagePrivateSendResponeEntity> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Unless the callback was cancelled first, the send is issued even when
                        // content is empty or null; this method does not check it.
                        return api.sendMessagePrivate(cookies, content, userId, paramsStr, anotherId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessagePrivateSendResponeEntity> result) {
                        if (callback != null && callback.isCanceled()) {
                            return;
                        }
                        // If cancellation is noticed only in onPostExecute, the send has already
                        // been made, but the callback is not told of it.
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
     * Passes content, userId and paramsStr with the caller's cookies to deleteSystemMessage, and
     * unwraps the JSONObject response.
     */
    @Override
    public void queryJson(final Map<String, ?> cookies, final String content, final long userId, final String paramsStr, final ApiCallback2<JSONObject> callback) {
        AsyncTask<Void, Void, ApiResponse<JSONObject>> task =
                new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {


                    @Override
                    protected ApiResponse<JSONObject> doInBackground(Void... params) {

                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }

                        // No stored cookies are added here. If the caller passes null, the api
                        // receives null.
                        return api.deleteSystemMessage(cookies, content, userId, paramsStr);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<JSONObject> result) {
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
     * Fetches reply messages for uid. markerId and size go to getMessageReplyList as given, and
     * the reply list is unwrapped into the callback.
     */
    @Override
    public void fetchReplyMessages(final long uid, final long markerId,final int size, final ApiCallback2<MessageListReplyResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListReplyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListReplyResult>>() {
                    @Override
                    protected ApiResponse<MessageListReplyResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // size is passed as an int with no bounds check here, so a zero or
                        // negative value reaches the api unchanged.
                        return api.getMessageReplyList(getCookies(), uid, markerId,size);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListReplyResult> result) {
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
     * Fetches private-centre messages for uid after markerId through getMessagePrivate, using
     * stored cookies, and unwraps a MessageCenterPrivateResult.
     */
    @Override
    public void fetchPrivateCenterMessages(final long uid, final long markerId, final ApiCallback2<MessageCenterPrivateResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageCenterPrivateResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageCenterPrivateResult>>() {
                    @Override
                    protected ApiResponse<MessageCenterPrivateResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        return api.getMessagePrivate(getCookies(), uid, markerId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageCenterPrivateResult> result) {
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
     * Fetches global counts for a given uid through getMessageGlobalInfo. Unlike
     * fetchGlobalCounts, it unwraps the payload and routes non-success responses to onFailure.
     */
    @Override
    public void fetchGlobalCountsForUser(final long uid, final ApiCallback2<MessageGlobalCounts> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageGlobalCounts>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageGlobalCounts>>() {
                    @Override
                    protected ApiResponse<MessageGlobalCounts> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // This call takes uid as well as the cookies, while the V2 call in
                        // fetchGlobalCounts takes cookies alone.
                        return api.getMessageGlobalInfo(getCookies(), uid);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageGlobalCounts> result) {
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
     * Sends message, maxId and addr to deleteNormalMessage with the caller's cookies. It matches
     * queryJsonPaged except for the missing readed argument and the different api call.
     */
    @Override
    public void queryJsonSecondary(final Map<String, ?> cookies,
                                   final String message, final long maxId, final String addr,
                                   final ApiCallback2<JSONObject> callback) {
        AsyncTask<Void, Void, ApiResponse<JSONObject>> task =
                new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {


                    @Override
                    protected ApiResponse<JSONObject> doInBackground(Void... params) {

                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }

                        // The caller's map is used as is; the preference file is not consulted.
                        return api.deleteNormalMessage(cookies, message, maxId, addr);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<JSONObject> result) {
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
     * The parameters are not declared final, but the anonymous task may still capture them because
     * they are effectively final. Assigning any of them inside this method would stop it
     * compiling.
     */
    @Override
    public void fetchNotifyList(long uid, long maxId, ApiCallback2<MessageListNotifyResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListNotifyResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListNotifyResult>>() {
                    @Override
                    protected ApiResponse<MessageListNotifyResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Same arguments as fetchNotifyMessages, but sent to getMessageNotifyList,
                        // which yields a MessageListNotifyResult.
                        return api.getMessageNotifyList(getCookies(), uid, maxId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListNotifyResult> result) {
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
     * Fetches the system message list for uid from maxId through getMessageSystemList. As in
     * fetchNotifyList, the parameters are captured as effectively final.
     */
    @Override
    public void fetchSystemList(long uid, long maxId, ApiCallback2<MessageListSystemResult> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageListSystemResult>> task =
                new AsyncTask<Void, Void, ApiResponse<MessageListSystemResult>>() {
                    @Override
                    protected ApiResponse<MessageListSystemResult> doInBackground(Void... params) {
                        if (callback != null && callback.isCanceled()) {
                            return null;
                        }
                        // Stored cookies are read on the worker thread just before the call.
                        return api.getMessageSystemList(getCookies(), uid, maxId);
                    }

                    @Override
                    protected void onPostExecute(ApiResponse<MessageListSystemResult> result) {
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

}
