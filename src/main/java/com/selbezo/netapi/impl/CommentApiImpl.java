/*
 * Implements CommentApi by turning each comment operation into a request through the shared
 * HttpEngine and mapping the reply to Gson-typed results. The operations are listing, reading
 * replies, submitting, rating, liking, replying, reporting and deleting. Reads embed ids and page
 * numbers in a relative path and call getJson. Most writes hand headers, token and userId to
 * postTyped, followed by the absolute URL from buildUrl and name, value field pairs. informComment
 * and editInformStatus fetch a raw body with post or get and parse it themselves, and
 * deleteComment uses postJson with a parameter map. Most failures become a 502 ApiResponse, but
 * deleteComment, informComment and editInformStatus return null instead.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.entity.CommentFunctionStatus;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentRateSubmitResult;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.netapi.CommentApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommentApiImpl implements CommentApi {
    /**
     * Single engine from HttpEngine.getInstance(), shared by every call below.
     */
    private HttpEngine client = HttpEngine.getInstance();

    @Override
    public BaseRespone deleteComment(Map<String, String> headers, String token, long userId, long commentId) {
        // Stays null when postJson throws IOException. Only that exception type is caught, so any
        // other exception reaches the caller.
        BaseRespone result = null;
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        String url = "/comments/deleteComment";
        try {
            // Both ids are sent as decimal strings in the map passed to postJson, along with the
            // caller's headers.
            Map<String, String> params = new HashMap<>();
            params.put("userId", String.valueOf(userId));
            params.put("commentId", String.valueOf(commentId));
            result = client.postJson(url, params, type, headers);

        } catch (IOException e) {
            Log.e("CommentApiImpl", "commentsDelete error: " + e);
        }
        return result;
    }

    @Override
    public BaseRespone informComment(Map<String, ?> headers, String token, long userId, long commentId, long replyId,
                                     String informTypes, String validateCode) {
        BaseRespone baseRespone = null;
        String url = null;
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        // A negative replyId reports the comment itself and zero or above reports a reply. For
        // example, replyId -1 posts to /comments/informComment and replyId 5 to
        // /comments/informReply; replyId is sent as a field either way.
        String relativeUrl = replyId < 0 ? "/comments/informComment" : "/comments/informReply";
        try {
            // post is given an absolute URL, so the relative path goes through buildUrl first; the
            // trailing arguments are listed as name, value pairs.
            url = client.buildUrl(relativeUrl);
            String body = client.post(headers, url,
                    "token", token,
                    "userId",String.valueOf(userId),
                    "commentId", String.valueOf(commentId),
                    "replyId", String.valueOf(replyId),
                    "informTypes", informTypes,
                    "validateCode", validateCode);
            // A null or empty body leaves the result null rather than asking Gson to parse
            // nothing; any exception, including a parse error, also ends with null.
            if (body != null && !body.isEmpty()) {
                baseRespone = new Gson().fromJson(body, type);
            }
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsReply error: " + e);
        }
        return baseRespone;
    }

    @Override
    public ApiResponse<CommentCheckEntity> checkComment(long commentId) {
        ApiResponse<CommentCheckEntity> result;
        // The inner catch turns a failed getJson into a 502 response. The outer catch only sees
        // exceptions from outside that call, such as building the TypeToken, and it returns null.
        try {
            Type type = new TypeToken<ApiResponse<CommentCheckEntity>>() {
            }.getType();
            String url = "/comments/checkComment?commentId=" + commentId;
            try {
                result = client.getJson(url, null, type);
            } catch (Exception  e) {
                Log.e("CommentApiImpl", "commentsCheckExists error: " + e);
                result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
            }
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsCheckExists error: " + e);
            result = null;
        }
        return result;
    }

    @Override
    public ApiResponse<CommentReplyResult> getReplies(long commentId, int pageIndex) {
        ApiResponse<CommentReplyResult> result;
        Type type = new TypeToken<ApiResponse<CommentReplyResult>>() {
        }.getType();
        // The 20 is fixed between the id and the page, so comment 7, page 2 gives
        // "/comments/replies-7-20-2.html".
        String url = "/comments/replies-"+commentId+"-20-" + pageIndex + ".html";
        try {
            result = client.getJson(url, null, type);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsReply error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
	public ApiResponse<CommentListResult> getComments(
			long objectId, int commentSubjectType, int pageIndex)
	{
        ApiResponse<CommentListResult> result;
        Type type = new TypeToken<ApiResponse<CommentListResult>>() {
        }.getType();
        // With objectId 100, subject type 2 and page 1, the path is
        // "/commentsV3/1/view-100-2-20-1.html"; the leading 1 and the 20 never change.
        String url = "/commentsV3/1" + "/view" + String.format("-%s-%s-20-%s.html", objectId,
                commentSubjectType, pageIndex);
        try {
            result = client.getJson(url, null, type);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsLists error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
	}

    @Override
    public ApiResponse<CommentListResult> getVipComments(long objectId, int commentSubjectType, int pageIndex,
                                                         int vipLevel) {
        ApiResponse<CommentListResult> result;
        Type type = new TypeToken<ApiResponse<CommentListResult>>() {
        }.getType();
        // Unlike getComments, vipLevel takes the slot where getComments has its fixed 20, before
        // the page: objectId 100, type 2, vipLevel 3, page 1 gives
        // "/commentsV3/1/viewVip-100-2-3-1.html".
        String url = "/commentsV3/1/viewVip" + String.format("-%s-%s-%d-%s.html", objectId,
                commentSubjectType, vipLevel, pageIndex);
        try {
            result = client.getJson(url, null, type);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "vip commentsLists error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<CommentFunctionStatus> editInformStatus(Map<String, ?> headers, String token, long userId){
        ApiResponse<CommentFunctionStatus> response = null;
        String url = null;
        Type type = new TypeToken<ApiResponse<CommentFunctionStatus>>() {
        }.getType();
        String relativeUrl = "/comments/inform/edit";
        try {
            url = client.buildUrl(relativeUrl);
            // This is a GET rather than a POST, with userId and token passed as name, value pairs
            // after the absolute URL.
            String body = client.get(headers, url,
                    "userId",String.valueOf(userId),
                    "token", token);
            // An empty or null body yields null, and so does any exception in the block, so
            // callers must null-check before reading the code.
            if (body != null && !body.isEmpty()) {
                response = new Gson().fromJson(body, type);
            }
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsReply error: " + e);
        }

        return response;
    }

    @Override
    public ApiResponse<CommentSubmitResult> submitComment(Map<String, ?> headers, String token, long userId, long beCommentId, String objectId, int commentSubjectType, String content) {

        ApiResponse<CommentSubmitResult> result;
        Type type = new TypeToken<ApiResponse<CommentSubmitResult>>() {
        }.getType();
        String relativeUrl = "/comments/addComment";
        try {
            // postTyped receives the credentials separately from the form fields. The numeric
            // beCommentId and commentSubjectType are converted to decimal strings, while objectId
            // and content pass through unchanged.
            result = client.postTyped(headers, token, userId, client.buildUrl(relativeUrl), type,
                    "objectId", objectId,
                    "beCmtId", String.valueOf(beCommentId),
                    "commentSubjectType", String.valueOf(commentSubjectType),
                    "content", content);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsSubmits error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<CommentRateSubmitResult> submitRating(Map<String, ?> headers, String token, long userId, String objectId, int commentSubjectType,
                                                           String content, int ratingScore) {
        ApiResponse<CommentRateSubmitResult> result;
        Type type = new TypeToken<ApiResponse<CommentRateSubmitResult>>() {
        }.getType();
        String relativeUrl = "/comments/rateComment";
        try {
            // ratingScore is sent as a decimal string beside the same objectId, subject type and
            // content fields used by submitComment.
            result = client.postTyped(headers, token, userId, client.buildUrl(relativeUrl), type,
                    "objectId", objectId,
                    "commentSubjectType", String.valueOf(commentSubjectType),
                    "content", content,
                    "ratingScore", String.valueOf(ratingScore));
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsRateSubmits error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<JSONObject> likeComment(Map<String, ?> headers, String token, long userId, String objectId, String commentId) {
        ApiResponse<JSONObject> result;
        Type type = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        String relativeUrl = "/comments/lightComment";
        try {
            // objectId and commentId arrive as strings and are sent as given, with no conversion.
            result = client.postTyped(headers, token, userId, client.buildUrl(relativeUrl), type,
                    "objectId", objectId,
                    "commentId", commentId);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsLike error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<CommentReplyResult> replyComment(Map<String, ?> headers, String token, long userId, String objectId, String commentId, String beReplyId, String replyContent) {

        ApiResponse<CommentReplyResult> result;
        Type type = new TypeToken<ApiResponse<CommentReplyResult>>() {
        }.getType();
        String relativeUrl = "/comments/replyComment";
        try {
            // Both the comment id and the id of the reply being answered (beReplyId) are sent,
            // together with the text, as string fields.
            result = client.postTyped(headers, token, userId, client.buildUrl(relativeUrl), type,
                    "objectId", objectId,
                    "commentId", commentId,
                    "beReplyId", beReplyId,
                    "replyContent", replyContent);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsReply error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<CommentReplyLikeResult> likeReply(Map<String, ?> headers, String token, long userId, String commentId, String replyId) {
        ApiResponse<CommentReplyLikeResult> result;
        Type type = new TypeToken<ApiResponse<CommentReplyLikeResult>>() {
        }.getType();
        String relativeUrl = "/comments/lightReply";
        try {
            // Only the comment and reply ids are sent as fields; no objectId is included here.
            result = client.postTyped(headers, token, userId, client.buildUrl(relativeUrl), type,
                    "commentId", commentId,
                    "replyId", replyId);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsReplyLike error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }

    @Override
    public ApiResponse<CommentLikeNumResult> getLikeCount(Map<String, ?> headers, String token, long userId, String objectId, String objectType) {

        ApiResponse<CommentLikeNumResult> result;
        Type type = new TypeToken<ApiResponse<CommentLikeNumResult>>() {
        }.getType();
        // objectType and objectId are joined into the path unescaped, so type "article" and id "9"
        // give "/stat/article/1/9.html".
        String relativeUrl = "/stat/" + objectType + "/1/" + objectId + ".html";
        try {
            // postTypedDefault sends the credentials with no extra form fields, since both ids
            // already sit in the path.
            result = client.postTypedDefault(headers, token, userId, client.buildUrl(relativeUrl), type);
        } catch (Exception e) {
            Log.e("CommentApiImpl", "commentsLikeNum error: " + e);
            result = new ApiResponse<>(502, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
        return result;
    }
}
