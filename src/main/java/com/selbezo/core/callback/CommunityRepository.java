/*
 * Declares the asynchronous community requests. Every method returns void and reports through an
 * ApiCallback2. Some callbacks are typed by the bare entity, such as PostList, and others by an
 * ApiResponse wrapping it, so each callback's implementor must match the layer in the signature.
 * Four methods end in a long varargs placed after the callback.
 */
package com.selbezo.core.callback;

import android.os.Handler;
import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.UserInfoItems;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.model.entity.community.ForumOperationList;
import com.selbezo.model.entity.community.ForumResult;
import com.selbezo.model.entity.community.GroupMember;
import com.selbezo.model.entity.community.MPostResult;
import com.selbezo.model.entity.community.MTopicResult;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostDetail;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.model.entity.community.PostReplyList;
import com.selbezo.model.entity.community.RefResourceList;
import com.selbezo.model.entity.community.VfansInfoResult;
import com.selbezo.model.entity.community.VfansMemberResult;
import com.selbezo.model.entity.community.VfansWorkResult;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.netapi.response.ApiResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.callback.remote.CommunityApi makes them.
 */
public interface CommunityRepository {

    /**
     * hasMentionNotice is an int here and in most list loads, but a boolean in getPostDetailByUser
     * and getPostView.
     */
    void getPostListWithPublishTime(int pageNum, int pageSize, int type, long forumId, int hasMentionNotice, ApiCallback2<PostList> callback);

    void getVFansForumList(int pageNum, int pageSize, int forumType, ApiCallback2<ForumList> callback);

    /**
     * This is the only call here that takes an android Handler besides the callback. Its local
     * paths must be an ArrayList, not just any List.
     */
    void uploadImages(int action, int type, int waterType, ArrayList<String> paths, Handler handler, ApiCallback2<ContributeUploadImagesResult> callback);

    void getHotPostList(int pageNum, int pageSize, long forumId, int hasMentionNotice, int orderType, ApiCallback2<PostList> callback);

    void getPostListWithReplyTime(int pageNum, int pageSize, long forumId, int hasMentionNotice, ApiCallback2<PostList> callback);

    void getGroupOwnerPostList(int pageNum, int pageSize, long forumId, ApiCallback2<PostList> callback);

    void getForumList(int pageNum, int pageSize, ApiCallback2<ForumList> callback);

    /**
     * Unlike the other post-list loads, searchPost delivers ApiResponse<PostList>, so its callback
     * receives the wrapper rather than the bare PostList.
     */
    void searchPost(int pageNum, int pageSize, String key, long preId, ApiCallback2<ApiResponse<PostList>> callback);

    void getTopestPostList(int noticeType, long forumId, int hasMentionNotice, ApiCallback2<PostList> callback);

    void getForumInfo(int groupFlag, long forumId, ApiCallback2<Forum> callback);

    /**
     * The ids come after the callback. addComment(..., callback) passes an empty array, and
     * addComment(..., callback, 5L) passes an array holding one id.
     */
    void addComment(int metaType, long metaId, String text, String description, List<ContributeImageItem> imgLs, ApiCallback2<ApiResponse<CommentId>> callback, long... parentCommentIds);

    void getMTopicDetail(long topicId, int pageNum, int pageSize, int sortType, ApiCallback2<ApiResponse<MPostResult>> callback);

    void getGroupActivityMembers(long groupId, int type, int hasMentionNotice, ApiCallback2<ApiResponse<VfansMemberResult>> callback);

    /**
     * getMyPostList and getMyFavoritePostList page by lastPostId instead of pageNum and pageSize.
     */
    void getMyPostList(long lastPostId, int order, long userId, ApiCallback2<PostList> callback);

    void getMyFavoritePostList(long lastPostId, int order, ApiCallback2<PostList> callback);

    void getPostDetailByUser(long postId, int noticeType, boolean hasMentionNotice, long userId, ApiCallback2<ApiResponse<PostDetail>> callback);

    /**
     * When no trailing ids are given, commentIds arrives as an empty array. It is null only if a
     * caller passes null explicitly.
     */
    void getPostView(long postId, int noticeType, boolean hasMentionNotice, ApiCallback2<ApiResponse<PostDetail>> callback, long... commentIds);

    void getManagerUserRole(long metaId, long userId, int source, ApiCallback2<ApiResponse<ForumOperationList>> callback);

    void forbidComment(long postId, long forumId, int type, String reason, ApiCallback2<BaseRespone> callback);

    void canPostComment(long metaId, long userId, ApiCallback2<ApiResponse<PostCanComment>> callback);

    void getPostDetail(long postId, ApiCallback2<ApiResponse<PostDetail>> callback);

    /**
     * Because userId is a varargs after the callback, lightPost(postId, callback) compiles without
     * any user id.
     */
    void lightPost(long postId, ApiCallback2<ApiResponse> callback, long... userId);

    void editGroup(long groupId, String groupName, int accessType, String labels, ApiCallback2<ApiResponse<ForumResult>> callback);

    void reportPost(long postId, String sessId, String reason, String description, ApiCallback2<ApiResponse> callback, long... userId);

    void getForbidReasons(ApiCallback2<ApiResponse> callback);

    /**
     * resource and discuss are both List<McResources>, so swapping them still compiles. Keep the
     * declared order.
     */
    void editPost(String objectId_str_md5, long id, long forumId, int type, String title, String descripton, List<ContributeImageItem> imgLs, List<McResources> resource, List<Integer> filterArr, List<McResources> discuss, ApiCallback2<ApiResponse> callback);

    void lockComment(String id, ApiCallback2<BaseRespone> callback);

    /**
     * savedraft is the only boolean. The answer is a String-to-Long map wrapped in ApiResponse.
     */
    void addPost(String objectId_str_md5, boolean savedraft, long forumId, int type, String title, String descripton, List<ContributeImageItem> imgLs, List<McResources> resource, ApiCallback2<ApiResponse<Map<String,Long>>> callback);

    void getBestPostList(int pageNum, int pageSize, long forumId, int noticeType, ApiCallback2<PostList> callback);

    void getGroupWorks(int pageNum, int pageSize, long forumId, ApiCallback2<ApiResponse<VfansWorkResult>> callback);

    void getAttendPostList(int pageNum, int pageSize, ApiCallback2<PostList> callback);

    void searchMTopic(int pageNum, int pageSize, String key, long lastDate, ApiCallback2<ApiResponse<MTopicResult>> callback);

    void getGroupBlackList(long id, int hasMentionNotice, int noticeType, ApiCallback2<UserInfoItems> callback);

    void getMyReplyList(long lastReplyId, int noticeType, long userId, ApiCallback2<PostReplyList> callback);

    /**
     * canEditGroup and canSubmitPost deliver a bare PostCanComment, while canPostComment wraps it
     * in ApiResponse.
     */
    void canEditGroup(long groupId, int source, ApiCallback2<PostCanComment> callback);

    void canSubmitPost(long groupId, long userId, ApiCallback2<PostCanComment> callback);

    /**
     * collectPost and uncollectPost both answer with a raw ApiResponse, so the compiler does not
     * check their payload type.
     */
    void collectPost(long postId, ApiCallback2<ApiResponse> callback);

    void getMAttentionInfo(ApiCallback2<ApiResponse<MessageGlobalCounts>> callback);

    /**
     * lockComment, topestComment, bestComment and recommendComment take the comment id as a
     * String, while the delete calls take long ids.
     */
    void topestComment(String commentID, ApiCallback2<BaseRespone> callback);

    void getRecommendPostList(int pageNum, int pageSize, long forumId, int hasMentionNotice, ApiCallback2<PostList> callback);

    void getMTopicOfForum(int pageNum, int pageSize, long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback);

    void getMTopicList(int pageNum, int pageSize, ApiCallback2<ApiResponse<MTopicResult>> callback);

    void checkPostReply(long postId, long userId, ApiCallback2<CommentCheckEntity> callback);

    void uncollectPost(long postId, ApiCallback2<ApiResponse> callback);

    void getRandomHotPosts(ApiCallback2<PostList> callback);

    void bestComment(String commentId, ApiCallback2<BaseRespone> callback);

    void deletePost(long postId, ApiCallback2<ApiResponse> callback);

    void recommendComment(String commentId, ApiCallback2<BaseRespone> callback);

    void deletePostReply(long replyId, ApiCallback2<ApiResponse> callback);

    void deletePostByModerator(long replyId, ApiCallback2<ApiResponse> callback);

    void deletePostReplyByModerator(long replyId, ApiCallback2<ApiResponse> callback);

    void getPostRefResources(long postId, ApiCallback2<RefResourceList> callback);

    void getGroupMembers(long groupId, ApiCallback2<GroupMember> callback);

    void joinGroup(long groupId, ApiCallback2<ApiResponse> callback);

    void getGroupManagers(long groupId, ApiCallback2<ApiResponse> callback);

    void getGroupInfo(long groupId, ApiCallback2<UserInfoItems> callback);

    /**
     * quitGroup answers with ApiResponse<VfansInfoResult>, while joinGroup's answer is a raw
     * ApiResponse.
     */
    void quitGroup(long groupId, ApiCallback2<ApiResponse<VfansInfoResult>> callback);

}
