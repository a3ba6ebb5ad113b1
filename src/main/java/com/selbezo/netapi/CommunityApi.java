/*
 * Declares the client calls for forums, posts, topics, group membership and moderation. Each
 * method returns its response directly rather than through a callback. Most take a header map and
 * return an ApiResponse typed by its result entity; the comment moderation calls return
 * BaseRespone instead, and plain actions such as delete, join or collect return an untyped
 * ApiResponse. Nothing here holds state or requires calls in a set order.
 */
package com.selbezo.netapi;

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
import com.selbezo.netapi.response.ApiResponse;
import java.util.List;
import java.util.Map;

public interface CommunityApi {

    /**
     * One of two commentsForbid overloads: this one takes user, comment, duration and reason and
     * returns BaseRespone, while the no-argument one below returns an untyped ApiResponse.
     */
    BaseRespone commentsForbid(long userId, long commentId, int duration, String reason, Map<String, String> httpHeaders);

    /**
     * commentsLock, commentsTopest, commentsBest and commentsRecommend identify the comment by a
     * String id and put the header map last, unlike most calls here.
     */
    BaseRespone commentsLock(String commentId, Map<String, String> httpHeaders);

    ApiResponse commentsForbid();

    /**
     * getMTopicList, getMTopicDetail and getRandomHotPosts take no header map at all.
     */
    ApiResponse<MTopicResult> getMTopicList(int page, int pageSize);

    ApiResponse<PostList> getTopestPostList(int forumType, Map<String, String> httpHeaders, long forumId, int page);

    /**
     * beCmtIds is varargs, so callers may pass no id, one or several; an implementation sees an
     * empty array when none are given. The token travels as selbezoToken beside the headers.
     */
    ApiResponse<CommentId> addTieComment(int forumType, Map<String, String> httpHeaders, long tieId, String content, String selbezoToken, List<ContributeImageItem> imageList, long... beCmtIds);

    ApiResponse<MPostResult> getMTopicDetail( long topicId, int sortType, int page, int starFlag);

    ApiResponse<MessageGlobalCounts> getMAttentionInfo(Map<String, String> httpHeaders);

    ApiResponse<ForumList> getForumList(Map<String, String> httpHeaders, int pageIndex, int pageSize);

    ApiResponse<ForumList> getVFansForumList( Map<String, String> httpHeaders, int groupType, int page, int pageSize);

    /**
     * The post list calls share the page, pageSize, forumId order, several with a starFlag;
     * getPostListWithPublishTime and getTopestPostList also take forumType, and getHotPostList
     * adds hotType.
     */
    ApiResponse<PostList> getPostListWithPublishTime( Map<String, String> httpHeaders, int forumType, int page, int pageSize, long forumId, int starFlag);

    ApiResponse<PostList> getGroupOwnerPostList( Map<String, String> httpHeaders, int page, int pageSize, long forumId);

    ApiResponse<PostList> getPostListWithReplyTime(Map<String, String> httpHeaders, int page, int pageSize, long forumId, int starFlag);

    ApiResponse<PostList> getHotPostList(Map<String, String> httpHeaders, int page, int pageSize, long forumId, int starFlag, int hotType);

    ApiResponse<PostList> searchPost(Map<String, String> httpHeaders, int page, int pageSize, String searchKey, long forumId);

    ApiResponse<Forum> getForumInfo(Map<String, String> httpHeaders, int type, long tiebaId);

    ApiResponse<PostDetail> getPostDetail(Map<String, String> httpHeaders, long postId);

    ApiResponse<PostList> getMyFavoritePostList(Map<String, String> httpHeaders, long userId, int page);

    ApiResponse<VfansMemberResult> getGroupActivityMembers(Map<String, String> httpHeaders, long groupId, int page, int pageSize);

    ApiResponse<PostList> getMyPostList(Map<String, String> httpHeaders, long userId, int page, long comId);

    /**
     * getPostView, getPostDetail and getPostDetailByUser all return PostDetail; the two paged ones
     * take a page and an asc flag, and getPostView also accepts optional viewCommentId values.
     */
    ApiResponse<PostDetail> getPostView(Map<String, String> httpHeaders, long postId, int page, boolean asc, long... viewCommentId);

    /**
     * postCanComment, canSubmitPost and canEditGroup all answer with the same PostCanComment type.
     */
    ApiResponse<PostCanComment> postCanComment(Map<String, String> httpHeaders, long forumId, long postId);

    ApiResponse<ForumOperationList> getManagerUserRole(Map<String, String> httpHeaders, long tiebaId, long userId, int forumType);

    ApiResponse<PostDetail> getPostDetailByUser(Map<String, String> httpHeaders, long userId, long tieId, int page, boolean asc);

    /**
     * The field to change is picked by the int groupFiled and its new value is always sent as a
     * String; canEditGroup takes the same groupFiled.
     */
    ApiResponse<ForumResult> editGroup(Map<String, String> httpHeaders, long tiebaId, String selbezoToken, int groupFiled, String editedVal);

    /**
     * reportPost and lightPost take forumId and then a varargs of comment ids, and both return an
     * untyped ApiResponse.
     */
    ApiResponse reportPost(Map<String, String> httpHeaders, long forumId, String informTypeIds, String validateCode, long... viewCommentId);

    ApiResponse lightPost(Map<String, String> httpHeaders, long forumId, long... viewCommentId);

    /**
     * One call carries both sides of an edit: imageItemList and addResources, plus delImages as
     * Integer ids and delResources.
     */
    ApiResponse editPost(Map<String, String> httpHeaders, String selbezoToken, long tiebaId, long postId, int postTypeId, String title, String content, List<ContributeImageItem> imageItemList, List<McResources> addResources, List<Integer> delImages, List<McResources> delResources);

    /**
     * Returns a map of String keys to Long values instead of an entity; isGroup is passed as a
     * flag alongside tiebaId.
     */
    ApiResponse<Map<String, Long>> addPost(Map<String, String> httpHeaders, String token, boolean isGroup, long tiebaId, int postTypeId, String title, String content, List<ContributeImageItem> imageItemList, List<McResources> resourceList);

    BaseRespone commentsTopest(String commentId, Map<String, String> httpHeaders);

    ApiResponse<PostList> getRandomHotPosts();

    ApiResponse<PostList> getAttendPostList(Map<String, String> httpHeaders, int page, int pageSize);

    ApiResponse<VfansWorkResult> getGroupWorks( Map<String, String> httpHeaders, int pageIndex, int pageSize, long tiebaId);

    ApiResponse<PostList> getBestPostList( Map<String, String> httpHeaders, int page, int pageSize, long forumId, int starFlag);

    ApiResponse<MTopicResult> searchMTopic( Map<String, String> httpHeaders, int page, int pageSize, String topicKey, long forumId);

    ApiResponse collectPost(Map<String, String> httpHeaders, long postId);

    ApiResponse<PostCanComment> canEditGroup( Map<String, String> httpHeaders, long tiebaId, int groupFiled);

    ApiResponse<UserInfoItems> getGroupBlackList( Map<String, String> httpHeaders, long tiebaId, int page, int pageSize);

    /**
     * Pages with both a page number and a timeStamp.
     */
    ApiResponse<PostReplyList> getMyReplyList(Map<String, String> httpHeaders, long userId, int page, long timeStamp);

    ApiResponse<PostCanComment> canSubmitPost(Map<String, String> httpHeaders, long tiebaId, long postId);

    BaseRespone commentsBest(String commentId, Map<String, String> httpHeaders);

    ApiResponse<MTopicResult> getMTopicOfForum(Map<String, String> httpHeaders, int page, int pageSize, long tiebaId);

    ApiResponse<PostList> getRecommendPostList( Map<String, String> httpHeaders, int page, int pageSize, long forumId, int starFlag);

    ApiResponse uncollectPost(Map<String, String> httpHeaders, long postId);

    ApiResponse<CommentCheckEntity> checkPostReply(Map<String, String> httpHeaders, long forumId, long commentId);

    BaseRespone commentsRecommend(String commentId, Map<String, String> httpHeaders);

    /**
     * Deletion comes in pairs, a plain call and a ByModerator call, each taking only a postId;
     * deletePostReply also names its id postId.
     */
    ApiResponse deletePost(Map<String, String> httpHeaders, long postId);

    ApiResponse deletePostReply(Map<String, String> httpHeaders, long postId);

    ApiResponse deletePostByModerator(Map<String, String> httpHeaders, long postId);

    ApiResponse deletePostReplyByModerator(Map<String, String> httpHeaders, long postId);

    ApiResponse<RefResourceList> getPostRefResources(Map<String, String> httpHeaders, long forumId);

    ApiResponse<GroupMember> getGroupMembers( Map<String, String> httpHeaders, long tiebaId);

    ApiResponse joinGroup(Map<String, String> httpHeaders, long tiebaId);

    /**
     * getGroupManagers and getGroupBlackList both answer with UserInfoItems, while getGroupMembers
     * has its own GroupMember type.
     */
    ApiResponse<UserInfoItems> getGroupManagers( Map<String, String> httpHeaders, long tiebaId);

    ApiResponse<VfansInfoResult> getGroupInfo( Map<String, String> httpHeaders, long tiebaId);

    /**
     * joinGroup and quitGroup return untyped ApiResponse, so only the status can be read.
     */
    ApiResponse quitGroup(Map<String, String> httpHeaders, long tiebaId);

}
