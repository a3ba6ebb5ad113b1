/*
 * Declares asynchronous comment requests whose methods all return void, so every outcome reaches
 * the caller only through the callback argument. fetchCommentList, fetchCommentListPage and
 * fetchReplies take an ApiCallback3, which gets the whole ApiResponse and is asked its cancel
 * check; the other calls take an ApiCallback2 typed by the result it delivers.
 */
package com.selbezo.core.callback;

import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentRateSubmitResult;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.netapi.response.ApiResponse;
import java.util.Map;
import org.json.JSONObject;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.callback.remote.CommentApi makes them.
 */
public interface CommentService {

    /**
     * ApiCallback3's defaults hand a result to the first of onSuccess, onApiSuccess or
     * onCommentsLoaded that the implementor's class declares, checked in that order. If it
     * declares none, the result is dropped without an error. If it declares no cancel hook,
     * isCancelled answers false.
     */
    void fetchCommentList(long targetId, int targetType, int page, int pageSize, ApiCallback3<CommentListResult> callback);

    /**
     * Unlike fetchCommentList, this takes no targetType; both deliver a CommentListResult through
     * the same callback kind.
     */
    void fetchCommentListPage(long targetId, int page, int pageSize, ApiCallback3<CommentListResult> callback);

    void fetchReplies(long commentId, int page, ApiCallback3<CommentReplyResult> callback);

    void checkComment(long targetId, ApiCallback2<CommentCheckEntity> callback);

    void submitReport(Map<String, ?> headerParams, String appKey, long targetId, long comeFrom, long informId, String extra1, String extra2, ApiCallback2<BaseRespone> callback);

    /**
     * Unlike its neighbours, this takes a Map<String, String>, so a header map typed Map<String,
     * Object> won't compile here, though the Map<String, ?> parameters elsewhere accept it.
     */
    void deleteComment(Map<String, String> headerParams, String appKey, long targetId, long commentId, ApiCallback2<BaseRespone> callback);

    void submitComment(Map<String, ?> headerParams, String token, long comeFrom, long targetId, String content, int commentType, String extra, ApiCallback2<CommentSubmitResult> callback);

    /**
     * The raw ApiResponse fixes no payload type, so the compiler does not check what the callback
     * reads from it.
     */
    void fetchFunctionStatus(Map<String, ?> headerParams, String token, long comeFrom, ApiCallback2<ApiResponse> callback);

    void submitRate(Map<String, ?> headerParams, String token, long comeFrom, String rateContent, int rateScore, String extra, int tag, ApiCallback2<CommentRateSubmitResult> callback);

    void fetchCommentExtra(Map<String, ?> headerParams, String token, long comeFrom, String source, String extra, ApiCallback2<JSONObject> callback);

    void submitReply(Map<String, ?> headerParams, String token, long comeFrom, String forwardId, String content, String sign, String extraMsg, ApiCallback2<CommentReplyResult> callback);

    void likeReply(Map<String, ?> headerParams, String token, long comeFrom, String commentId, String extraMsg, ApiCallback2<CommentReplyLikeResult> callback);

    void fetchLikeCount(Map<String, ?> headerParams, String token, long comeFrom, String para, String country, ApiCallback2<CommentLikeNumResult> callback);

}
