/*
 * Declares the comment calls: listing comments and replies, submitting comments, ratings and
 * replies, liking, reporting and deleting. Calls made as a user take a header map, a token string
 * and a userId, while the listing calls take only ids and a page index. deleteComment and
 * informComment return BaseRespone; every other call returns a typed ApiResponse directly.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.entity.CommentFunctionStatus;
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

public interface CommentApi {

    /**
     * deleteComment is the only call here whose headers are typed Map<String, String>; the others
     * accept Map<String, ?>.
     */
    BaseRespone deleteComment(Map<String, String> headers, String token, long userId, long commentId);

    BaseRespone informComment(Map<String, ?> headers, String token, long userId, long commentId, long replyId, String informTypes, String validateCode);

    ApiResponse<CommentCheckEntity> checkComment(long commentId);

    ApiResponse<CommentReplyResult> getReplies(long commentId, int pageIndex);

    ApiResponse<CommentListResult> getComments( long objectId, int commentSubjectType, int pageIndex);

    ApiResponse<CommentListResult> getVipComments(long objectId, int commentSubjectType, int pageIndex, int vipLevel);

    ApiResponse<CommentFunctionStatus> editInformStatus(Map<String, ?> headers, String token, long userId);

    /**
     * objectId is a String here but a long in getComments and getVipComments, so an id read from a
     * listing must be converted before submitting.
     */
    ApiResponse<CommentSubmitResult> submitComment(Map<String, ?> headers, String token, long userId, long beCommentId, String objectId, int commentSubjectType, String content);

    ApiResponse<CommentRateSubmitResult> submitRating(Map<String, ?> headers, String token, long userId, String objectId, int commentSubjectType, String content, int ratingScore);

    /**
     * likeComment returns a bare JSONObject, so callers read its fields by key rather than through
     * an entity.
     */
    ApiResponse<JSONObject> likeComment(Map<String, ?> headers, String token, long userId, String objectId, String commentId);

    /**
     * replyComment, likeComment and likeReply pass comment and reply ids as Strings, unlike
     * checkComment and getReplies, which take a long commentId.
     */
    ApiResponse<CommentReplyResult> replyComment(Map<String, ?> headers, String token, long userId, String objectId, String commentId, String beReplyId, String replyContent);

    ApiResponse<CommentReplyLikeResult> likeReply(Map<String, ?> headers, String token, long userId, String commentId, String replyId);

    ApiResponse<CommentLikeNumResult> getLikeCount(Map<String, ?> headers, String token, long userId, String objectId, String objectType);

}
