/*
 * Wraps each request of the netapi comment client in an asynchronous call: every public method
 * builds an anonymous AsyncTask, runs the client call in doInBackground on a shared executor, and
 * reports the outcome to the caller's callback from onPostExecute on the main thread. Each method
 * checks the callback's cancellation flag twice, once before the request and again before
 * delivery, so a caller that cancels while the request is running gets no callback at all. A null
 * callback still lets the request run, but its result is dropped. A null response produces no
 * callback in every method except deleteComment. The methods share only the api client and the
 * static executor, and they need no call order.
 */
package com.selbezo.core.callback.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.core.callback.CommentService;
import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.entity.CommentFunctionStatus;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentRateSubmitResult;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.netapi.impl.CommentApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * 评论接口实现类
 *
 */
public class CommentApi implements CommentService {

    private Context context;
    /**
     * Client that performs the requests. It is called only from doInBackground, so its calls
     * always run on an executor thread and never on the main thread.
     */
    private com.selbezo.netapi.CommentApi api;
    /**
     * Static, so one executor from the Engine singleton is fetched when the class is initialised
     * and shared by every instance. All tasks go to it through executeOnExecutor rather than
     * AsyncTask.execute.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    public CommentApi(Context context) {
        this.context = context;
        // Each instance creates its own CommentApiImpl, so two CommentApi objects do not share a
        // client.
        api = new CommentApiImpl();
    }

    @Override
    public void fetchCommentList(final long targetId, final int targetType, final int page, final int pageSize,
                                 final ApiCallback3<CommentListResult> callback) {
        // List methods use ApiCallback3, whose onSuccess receives the whole ApiResponse, not only
        // its result. Most ApiCallback2 methods below unwrap getResult() instead.
        new AsyncTask<Void, Void, ApiResponse<CommentListResult>>() {

            @Override
            protected ApiResponse<CommentListResult> doInBackground(Void... params) {
                ApiResponse<CommentListResult> listResultApiResponse = null;
                // A callback that is already cancelled skips the network round trip. The task then
                // returns null, and onPostExecute treats null as nothing to deliver.
                if (callback == null || !callback.isCancelled()) {
                    // Sends the target type together with the id and paging values.
                    // fetchCommentListPage sends no type and calls getComments instead.
                    listResultApiResponse = api.getVipComments(targetId, targetType, page, pageSize);
                }
                return listResultApiResponse;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentListResult> listResultApiResponse) {
                // The second check covers a cancel made while the request was in flight, for
                // example when the user leaves the screen before the reply arrives.
                if (callback == null || !callback.isCancelled()) {
                    // A null response, whether the request was skipped or none came back, fires
                    // neither onSuccess nor onFailure. Callers must not count on exactly one
                    // callback.
                    if (callback != null && listResultApiResponse != null) {
                        if (listResultApiResponse.isSuccess()) {
                            callback.onSuccess(listResultApiResponse);
                        } else {
                            // The server's own code and message are passed on unchanged.
                            callback.onFailure(listResultApiResponse.getCode(), listResultApiResponse.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void fetchCommentListPage(final long targetId, final int page, final int pageSize,
                                     final ApiCallback3<CommentListResult> callback) {
        // Follows the same flow as fetchCommentList, but without a target type.
        new AsyncTask<Void, Void, ApiResponse<CommentListResult>>() {

            @Override
            protected ApiResponse<CommentListResult> doInBackground(Void... params) {
                ApiResponse<CommentListResult> listResultApiResponse = null;
                if (callback == null || !callback.isCancelled()) {
                    // Paging values go to getComments unchanged. No range check on page or
                    // pageSize is made here.
                    listResultApiResponse = api.getComments(targetId, page, pageSize);
                }
                return listResultApiResponse;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentListResult> listResultApiResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && listResultApiResponse != null) {
                        if (listResultApiResponse.isSuccess()) {
                            callback.onSuccess(listResultApiResponse);
                        } else {
                            callback.onFailure(listResultApiResponse.getCode(), listResultApiResponse.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void fetchReplies(final long commentId, final int page, final ApiCallback3<CommentReplyResult> callback) {
        // Takes a page number but no page size. The reply list reaches the caller as the whole
        // ApiResponse through ApiCallback3.
        new AsyncTask<Void, Void, ApiResponse<CommentReplyResult>>() {

            @Override
            protected ApiResponse<CommentReplyResult> doInBackground(Void... params) {
                ApiResponse<CommentReplyResult> resultApiResponse = null;
                if (callback == null || !callback.isCancelled()) {
                    resultApiResponse = api.getReplies(commentId, page);
                }
                return resultApiResponse;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentReplyResult> replyResultApiResponse) {
                // As in the list methods, a cancel during the request suppresses both success and
                // failure.
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && replyResultApiResponse != null) {
                        if (replyResultApiResponse.isSuccess()) {
                            callback.onSuccess(replyResultApiResponse);
                        } else {
                            callback.onFailure(replyResultApiResponse.getCode(), replyResultApiResponse.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void checkComment(final long targetId, final ApiCallback2<CommentCheckEntity> callback) {
        // On success the result is unwrapped with getResult(), so the callback sees only the
        // CommentCheckEntity.
        new AsyncTask<Void, Void, ApiResponse<CommentCheckEntity>>() {

            @Override
            protected ApiResponse<CommentCheckEntity> doInBackground(Void... params) {
                ApiResponse<CommentCheckEntity> resultApiResponse = null;
                if (callback == null || !callback.isCancelled()) {
                    resultApiResponse = api.checkComment(targetId);
                }
                return resultApiResponse;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentCheckEntity> commentCheckEntityApiResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && commentCheckEntityApiResponse != null) {
                        if (commentCheckEntityApiResponse.isSuccess()) {
                            callback.onSuccess(commentCheckEntityApiResponse.getResult());
                        } else {
                            // On failure the server's code and message are ignored, and the
                            // callback always gets code 502 with a fixed message. Callers cannot
                            // tell different server errors apart through this method.
                            callback.onFailure(502, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void submitReport(final Map<String, ?> headerParams, final String appKey,
                             final long targetId, final long comeFrom, final long informId,
                             final String extra1, final String extra2,
                             final ApiCallback2<BaseRespone> callback) {
        // The client returns a plain BaseRespone here, not an ApiResponse, so there is no
        // isSuccess check.
        new AsyncTask<Void, Void, BaseRespone>() {
            @Override
            protected BaseRespone doInBackground(Void... params) {
                BaseRespone resultApiResponse = null;
                if (callback == null || !callback.isCancelled()) {
                    resultApiResponse = api.informComment(headerParams, appKey, targetId, comeFrom, informId, extra1, extra2);
                }
                return resultApiResponse;
            }

            @Override
            protected void onPostExecute(BaseRespone baseRespone) {
                if (callback == null || !callback.isCancelled()) {
                    // Any non-null body counts as success. With a null body no callback fires,
                    // whereas deleteComment reports 502 in that case.
                    if (callback != null && baseRespone != null) {
                        callback.onSuccess(baseRespone);
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void deleteComment(final Map<String, String> headerParams,
                              final String appKey, final long targetId, final long commentId,
                              final ApiCallback2<BaseRespone> callback) {
        // The header map is typed Map<String, String> here, narrower than the Map<String, ?> that
        // the other request methods take.
        new AsyncTask<Void, Void, BaseRespone>() {
            @Override
            protected BaseRespone doInBackground(Void... params) {
                BaseRespone resultApiResponse = null;
                if (callback == null || !callback.isCancelled()) {
                    // appKey, targetId and commentId are passed to api.deleteComment in this
                    // order.
                    resultApiResponse = api.deleteComment(headerParams, appKey, targetId, commentId);
                }
                return resultApiResponse;
            }

            @Override
            protected void onPostExecute(BaseRespone baseRespone) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null) {
                        // This is the only method where a null response becomes a failure,
                        // reported as onFailure(502, fixed message). If the request was skipped
                        // because of cancellation, the outer check already stops this.
                        if (baseRespone != null) {
                            callback.onSuccess(baseRespone);
                        } else {
                            callback.onFailure(502, "连接服务器失败");
                        }
                    }

                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void submitComment(final Map<String, ?> headerParams,
                              final String token,
                              final long comeFrom, final long targetId, final String content,
                              final int commentType, final String extra,
                              final ApiCallback2<CommentSubmitResult> callback) {
        // Returns straight from the cancellation check instead of storing the response in a local
        // variable. Behaviour matches the methods above.
        new AsyncTask<Void, Void, ApiResponse<CommentSubmitResult>>() {
            @Override
            protected ApiResponse<CommentSubmitResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // token, comeFrom, targetId, content, commentType and extra are forwarded
                    // unchanged. No check on empty content is made here.
                    return api.submitComment(headerParams, token, comeFrom, targetId, content,
                            commentType, extra);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentSubmitResult> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        // On success only getResult() reaches the callback. On failure the
                        // server's code and message are forwarded.
                        if (response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        } else {
                            callback.onFailure(response.getCode(), response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void fetchFunctionStatus(final Map<String, ?> headerParams, final String token,
                                    final long comeFrom,
                                    final ApiCallback2<ApiResponse> callback) {
        // Calls api.editInformStatus with a raw ApiCallback2<ApiResponse>. onSuccess gets the
        // whole response, and the caller must read and cast the CommentFunctionStatus result
        // itself.
        new AsyncTask<Void, Void, ApiResponse<CommentFunctionStatus>>() {
            @Override
            protected ApiResponse<CommentFunctionStatus> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.editInformStatus(headerParams, token, comeFrom);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentFunctionStatus> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if (response.isSuccess()) {
                            callback.onSuccess(response);
                        } else {
                            // As in checkComment, failure is reported as code 502 with a fixed
                            // message, not as the server's code.
                            callback.onFailure(502, "连接服务器失败");
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void submitRate(final Map<String, ?> headerParams, final String token,
                           final long comeFrom, final String rateContent,
                           final int rateScore, final String extra, final int tag,
                           final ApiCallback2<CommentRateSubmitResult> callback) {
        // Rating content, score, extra and tag are forwarded to api.submitRating unchanged. No
        // range check on rateScore is made here.
        new AsyncTask<Void, Void, ApiResponse<CommentRateSubmitResult>>() {
            @Override
            protected ApiResponse<CommentRateSubmitResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.submitRating(headerParams, token, comeFrom, rateContent, rateScore, extra, tag);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentRateSubmitResult> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if (response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        } else {
                            // A rejected rating reaches the caller with the server's own code and
                            // message.
                            callback.onFailure(response.getCode(), response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void fetchCommentExtra(final Map<String, ?> headerParams, final String token, final long comeFrom, final String source, final String extra,
                                  final ApiCallback2<JSONObject> callback) {
        // Issues api.likeComment and hands the caller the raw JSONObject from the result, so any
        // parsing is left to the callback.
        new AsyncTask<Void, Void, ApiResponse<JSONObject>>() {
            @Override
            protected ApiResponse<JSONObject> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.likeComment(headerParams, token, comeFrom, source, extra);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<JSONObject> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if (response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        } else {
                            callback.onFailure(response.getCode(), response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void submitReply(final Map<String, ?> headerParams, final String token, final long comeFrom,
                            final String forwardId, final String content, final String sign,
                            final String extraMsg, final ApiCallback2<CommentReplyResult> callback) {
        new AsyncTask<Void, Void, ApiResponse<CommentReplyResult>>() {
            @Override
            protected ApiResponse<CommentReplyResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // forwardId, content, sign and extraMsg are passed to api.replyComment in that
                    // order. On success the callback receives the CommentReplyResult.
                    return api.replyComment(headerParams, token, comeFrom, forwardId, content, sign, extraMsg);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentReplyResult> response) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && response != null) {
                        if (response.isSuccess()) {
                            callback.onSuccess(response.getResult());
                        } else {
                            callback.onFailure(response.getCode(), response.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void likeReply(final Map<String, ?> headerParams, final String token,
                          final long comeFrom,  final String commentId,
                          final String extraMsg, final ApiCallback2<CommentReplyLikeResult> callback) {
        // commentId is a String here, while the list and check methods take long ids.
        new AsyncTask<Void, Void, ApiResponse<CommentReplyLikeResult>>() {
            @Override
            protected ApiResponse<CommentReplyLikeResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    // Forwards headerParams, token, comeFrom, commentId and extraMsg as given.
                    return api.likeReply(headerParams,token,comeFrom,commentId,extraMsg);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentReplyLikeResult> commentReplyLikeResultApiResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && commentReplyLikeResultApiResponse != null) {
                        if (commentReplyLikeResultApiResponse.isSuccess()) {
                            callback.onSuccess(commentReplyLikeResultApiResponse.getResult());
                        } else {
                            callback.onFailure(commentReplyLikeResultApiResponse.getCode(), commentReplyLikeResultApiResponse.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }

    @Override
    public void fetchLikeCount(final Map<String, ?> headerParams, final String token,
                               final long comeFrom, final String para, final String country,
                               final ApiCallback2<CommentLikeNumResult> callback) {
        // para and country are passed unchanged to api.getLikeCount. On success the callback
        // receives only the CommentLikeNumResult.
        new AsyncTask<Void, Void, ApiResponse<CommentLikeNumResult>>() {
            @Override
            protected ApiResponse<CommentLikeNumResult> doInBackground(Void... params) {
                if (callback == null || !callback.isCancelled()) {
                    return api.getLikeCount(headerParams, token, comeFrom, para, country);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentLikeNumResult> commentLikeNumResultApiResponse) {
                if (callback == null || !callback.isCancelled()) {
                    if (callback != null && commentLikeNumResultApiResponse != null) {
                        // Like the other unwrapping methods, a failure keeps the server's code and
                        // message, and a null response fires nothing.
                        if (commentLikeNumResultApiResponse.isSuccess()) {
                            callback.onSuccess(commentLikeNumResultApiResponse.getResult());
                        } else {
                            callback.onFailure(commentLikeNumResultApiResponse.getCode(), commentLikeNumResultApiResponse.getMsg());
                        }
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[]{});
    }
}
