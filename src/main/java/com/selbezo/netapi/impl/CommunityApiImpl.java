/*
 * Turns forum, group, post, comment, topic and membership operations into HTTP requests and hands
 * them to the shared HttpEngine, which decodes each reply into the Gson type captured by a
 * TypeToken. Each method follows the same path: build the reply Type, assemble either a URL path
 * with values packed into dash-separated segments or a form map of parameters, then call
 * getObject, postObject or getJson. Most endpoints are resolved through HttpEngine.tiebaUrl. An
 * IOException is logged under TAG and turned into a fallback value, which is null for some methods
 * and a 502 ApiResponse for the rest. Nothing but the engine singleton and the tag is shared
 * between calls.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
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
import com.selbezo.model.enums.McResourceDeviceTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.netapi.CommunityApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.StringUtil;
import com.selbezo.util.XorCipher;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no per-request state, so one instance can serve any number of calls. Callers have to check
 * for both kinds of failure result. commentsForbid with arguments, commentsLock, commentsTopest,
 * commentsBest, commentsRecommend, getMTopicList and getMTopicDetail return null on an
 * IOException. Every other method returns an ApiResponse with code 502 and a fixed
 * connection-failure message. Only IOException is caught, so unchecked exceptions thrown while
 * building parameters or parsing reach the caller.
 */
public class CommunityApiImpl implements CommunityApi {

    /**
     * Fetched once when the instance is created and used by every method. Whatever connection
     * settings HttpEngine holds therefore apply to all requests made here.
     */
    private HttpEngine httpClient = HttpEngine.getInstance();
    /**
     * Tag for every Log.e call below. Each message names the operation that failed and appends the
     * exception's toString.
     */
    private final String TAG = CommunityApiImpl.class.getSimpleName();

    @Override
    public BaseRespone commentsForbid(long userId, long commentId, int duration, String reason, Map<String, String> httpHeaders) {
        // An anonymous TypeToken subclass is how Gson gets hold of a full type at runtime. The
        // same pattern is used with generic arguments further down, such as ApiResponse<PostList>,
        // so the engine knows which payload class to build.
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        try {
            // Form fields for a ban on the author of a comment. The comment id goes under tieId,
            // the duration under dates, and both the duration and the user id are sent as decimal
            // strings.
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(commentId));
            params.put("userId", String.valueOf(userId));
            params.put("dates", String.valueOf(duration));
            // String.valueOf on a null reason gives the four-character text null, so a missing
            // reason is still sent as a field rather than left out.
            params.put("reason", String.valueOf(reason));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/group/doForbid/"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "commentsForbid error: " + e);
        }
        return null;
    }

    @Override
    public BaseRespone commentsLock(String commentId, Map<String, String> httpHeaders) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/group/doLock/" + commentId), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "commentsLock error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse commentsForbid() {
        try {
            Type type = new TypeToken<ApiResponse>() {
            }.getType();
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/group/forbid/reason_cache.html"), null, type);
        } catch (IOException e) {
            Log.e(TAG, "commentsForbid error: " + e);
        }
        // The fully qualified name refers to the same ApiResponse class that is imported. The raw
        // constructor, with no payload type, is assigned to the generic return type through an
        // unchecked conversion.
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<MTopicResult> getMTopicList(int page,
                                                   int pageSize) {
        Type type = new TypeToken<ApiResponse<MTopicResult>>() {
        }.getType();
        try {
            // The path is passed to getJson without tiebaUrl and without headers. It carries the
            // Android device-type code, the page and the page size as positional segments, so a
            // change in segment order changes what the server receives.
            return httpClient.getJson(String.format("/tieba/topic/list-%1$s-%2$s-%3$s.html", McResourceDeviceTypeEnums.android.getCode(), page, pageSize), null, type);
        } catch (IOException e) {
            Log.e(TAG, "getMTopicList error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse<PostList> getTopestPostList(int forumType,
                                                   Map<String, String> httpHeaders, long forumId, int page) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        String urlPath = "";
        if (forumType == 2) {
            urlPath = String.format("/tieba/group/topest-%s-%s_cache.html", forumId >= 0 ? forumId + "" : "", page >= 0 ? page + "" : "");
        } else {
            urlPath = String.format("/tieba/tie/topest-%s-%s.html", forumId >= 0 ? forumId + "" : "", page >= 0 ? page + "" : "");
        }
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForTopest error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<CommentId> addTieComment(int forumType,
                                                Map<String, String> httpHeaders, long tieId, String content,
                                                String selbezoToken, List<ContributeImageItem> imageList, long... beCmtIds) {
        // Posts a reply to a post. The reply can target another comment, carry images and,
        // optionally, a cipher-transformed token.
        Type type = new TypeToken<ApiResponse<CommentId>>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(tieId));
            // Blank content is left out of the form completely, not sent empty. This lets a reply
            // made only of images omit the field.
            if (!StringUtil.isBlank(content)) {
                params.put("content", content);
            }
            if (!StringUtil.isBlank(selbezoToken)) {
                // Only this method passes the token through XorCipher with the cached value before
                // sending it. editGroup, editPost and addPost put selbezoToken into the form
                // unchanged. A blank token leaves the field out entirely.
                params.put("selbezoToken", XorCipher.encrypt(selbezoToken, CachedValueHolder.getCachedValue()));
            }
            // The varargs are read for their first value only, and only when it is positive. A
            // call with no extra arguments, or with 0, posts a top-level reply with no beCmtId;
            // any further ids are ignored.
            if (beCmtIds.length > 0 && beCmtIds[0] > 0) {
                params.put("beCmtId", String.valueOf(beCmtIds[0]));
            }
            // Each image adds four indexed fields whose names follow a bean-list naming pattern.
            // Two images give imageList[0].title through imageList[1].height, eight keys in total,
            // with width and height written as decimal strings.
            if (imageList != null && imageList.size() > 0) {
                for (int index = 0; index < imageList.size(); index++) {
                    params.put(String.format("imageList[%d].title", index), imageList.get(index).getImageTitle());
                    params.put(String.format("imageList[%d].bigImageUrl", index), imageList.get(index).getBigImageUrl());
                    params.put(String.format("imageList[%d].width", index), String.valueOf(imageList.get(index).getImageWidth()));
                    params.put(String.format("imageList[%d].height", index), String.valueOf(imageList.get(index).getImageHeight()));
                }
            }
            // forumType 2 sends the reply to the group endpoint. Any other value, including 0 and
            // 1, goes to the plain forum endpoint.
            if (forumType == 2) {
                return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/group/addTieComment"), params, type, httpHeaders);
            } else {
                return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/addTieComment"), params, type, httpHeaders);
            }
        } catch (IOException e) {
            Log.e(TAG, "addTieComment error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<MPostResult> getMTopicDetail(
            long topicId, int sortType, int page, int starFlag) {
        Type type = new TypeToken<ApiResponse<MPostResult>>() {
        }.getType();
        try {
            // The placeholders are positional, and sortType comes before topicId in the path even
            // though the parameters are declared in the other order. For example, sortType 1,
            // topicId 88, page 2 and starFlag 0 give detail-1-88-2-0.html.
            return httpClient.getJson(String.format("/tieba/topic/detail-%1$s-%2$s-%3$s-%4$s.html", sortType, topicId, page, starFlag), null, type);
        } catch (IOException e) {
            Log.e(TAG, "getMTopicList error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse<MessageGlobalCounts> getMAttentionInfo(Map<String, String> httpHeaders) {
        Type type = new TypeToken<ApiResponse<MessageGlobalCounts>>() {
        }.getType();
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl("/msg/msgTieAttend"), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getMAttentionInfo error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<ForumList> getForumList(Map<String, String> httpHeaders, int pageIndex, int pageSize) {
        Type type = new TypeToken<ApiResponse<ForumList>>() {
        }.getType();

        // Both numbers are formatted with %d, so negative values are sent as they are and are
        // never turned into empty segments, unlike the optional ids in the list methods.
        String urlPath = String.format("/tieba/list-%d-%d.html", pageIndex, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "forumList error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<ForumList> getVFansForumList(
            Map<String, String> httpHeaders, int groupType, int page, int pageSize) {

        Type type = new TypeToken<ApiResponse<ForumList>>() {
        }.getType();

        String urlPath = String.format("/tieba/group/list-%d-%d-%d.html", groupType, page, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "vFansForumList error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getPostListWithPublishTime(
            Map<String, String> httpHeaders, int forumType, int page, int pageSize,
            long forumId, int starFlag) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        String urlPath = "";
        if (forumType == 2) {
            urlPath = String.format("/tieba/group/listWithPublishTime-%d-%d-%s-%s.html", page, pageSize, forumId >= 0 ? forumId + "" : "", starFlag >= 0 ? starFlag + "" : "");
        } else {
            urlPath = String.format("/tieba/tie/listWithPublishTime-%d-%d-%s-%s.html", page, pageSize, forumId >= 0 ? forumId + "" : "", starFlag >= 0 ? starFlag + "" : "");
        }
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForNewestPublish error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getGroupOwnerPostList(
            Map<String, String> httpHeaders, int page, int pageSize, long forumId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        // The last segment is always empty, as the trailing dash before .html shows. Only the
        // forumId segment can also be empty, when the id is negative.
        String urlPath = String.format("/tieba/group/members/listWithPublishTime-%d-%d-%s-.html", page, pageSize, forumId >= 0 ? forumId + "" : "");
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupOwnerPostList error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getPostListWithReplyTime(Map<String, String> httpHeaders, int page, int pageSize,
                                                          long forumId, int starFlag) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        String urlPath = String.format("/tieba/tie/listWithReplyTime-%d-%d-%s-%s.html",
                page, pageSize, forumId >= 0 ? forumId + "" : "", starFlag >= 0 ? starFlag + "" : "");
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForNewestReply error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getHotPostList(Map<String, String> httpHeaders, int page, int pageSize,
                                                long forumId, int starFlag, int hotType) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        String urlPath = String.format("/tieba/tie/hotStatusV2-%d-%d-%s-%s-%d.html",
                page, pageSize, forumId >= 0 ? forumId + "" : "", starFlag >= 0 ? starFlag + "" : "", hotType);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForHot error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> searchPost(Map<String, String> httpHeaders, int page, int pageSize, String searchKey, long forumId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();

        // Unlike most list calls, this one uses query parameters in the path. The search key is
        // URL-encoded first, so spaces and non-ASCII text survive. A negative forumId sends
        // tiebaId with an empty value.
        String urlPath = String.format("/tieba/tie/search?searchKey=%s&tiebaId=%s&pageIndex=%d&pageSize=%d",
                StringUtil.urlEncode(searchKey), forumId >= 0 ? forumId + "" : "", page, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "searchPost error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<Forum> getForumInfo(Map<String, String> httpHeaders, int type, long tiebaId) {
        Type resultType = new TypeToken<ApiResponse<Forum>>() {
        }.getType();
        String url = "";
        if (type == 2) {
            url = String.format("/tieba/group/info-%d.html", tiebaId);
        } else {
            url = String.format("/tieba/info-%d.html", tiebaId);
        }
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(url), null, resultType, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "forumInfo error: " + e);
        }
        return new ApiResponse<Forum>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostDetail> getPostDetail(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse<PostDetail>>() {
        }.getType();
        try {
            String urlPath = String.format("/tieba/tie/viewTie-%d.html", postId);
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postInfo error: " + e);
        }
        return new ApiResponse<PostDetail>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getMyFavoritePostList(Map<String, String> httpHeaders, long userId, int page) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        try {
            // The page size is fixed at 20 in the path, so callers can choose only the user and
            // the page.
            String path = String.format("/tieba/tie/list/store/%d-%d-20.html", userId, page);
            return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getMyFavoritePostList error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<VfansMemberResult> getGroupActivityMembers(Map<String, String> httpHeaders, long groupId, int page, int pageSize) {
        Type type = new TypeToken<ApiResponse<VfansMemberResult>>() {
        }.getType();
        // Reads a group's active members for a page. All three values are formatted with %d, so
        // none of them collapses to an empty segment.
        String path = String.format("/tieba/group/members/activity-%d-%d-%d.html", groupId, page, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupActivityMember error: " + e);
        }
        return new ApiResponse<VfansMemberResult>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getMyPostList(Map<String, String> httpHeaders, long userId, int page, long comId) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        try {
            // A comId of zero or less leaves the last segment empty, which asks for the user's
            // posts without that filter. For example, userId 5, page 1 and comId 9 give
            // publish/5-1-20-9.html, while comId 0 gives publish/5-1-20-.html. The page size is
            // fixed at 20.
            if (comId <= 0) {
                String path = String.format("/tieba/tie/list/publish/%d-%d-20-.html", userId, page);
                return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
            } else {
                String path = String.format("/tieba/tie/list/publish/%d-%d-20-%d.html", userId, page, comId);
                return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
            }
        } catch (IOException e) {
            Log.e(TAG, "getMyPostList error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostDetail> getPostView(Map<String, String> httpHeaders, long postId,
                                               int page, boolean asc,
                                               long... viewCommentId) {
        Type type = new TypeToken<ApiResponse<PostDetail>>() {
        }.getType();
        try {
            String path = "";
            // The server expects 0 for ascending and 1 for descending order
            int ascFlag = 0;
            if (asc) {
                ascFlag = 0;
            } else {
                ascFlag = 1;
            }
            // Only the first vararg is used, and only when it is positive. The double dash keeps
            // an empty segment between the page size and the sort flag. For example, postId 100,
            // page 2, descending and comment 55 give view-100-2-20--1-55.html; without the comment
            // the path is view-100-2-20--1.html.
            if (viewCommentId.length > 0 && viewCommentId[0] > 0) {
                path = String.format("/tieba/tie/view-%d-%d-20--%d-%d.html", postId, page, ascFlag, viewCommentId[0]);
            } else {
                path = String.format("/tieba/tie/view-%d-%d-20--%d.html", postId, page, ascFlag);
            }
            return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postDetail error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostCanComment> postCanComment(Map<String, String> httpHeaders, long forumId, long postId) {
        Type type = new TypeToken<ApiResponse<PostCanComment>>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(forumId));
            params.put("ownerId", String.valueOf(postId));
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/tie/tieCommentEdit"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postCanComment error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<ForumOperationList> getManagerUserRole(Map<String, String> httpHeaders, long tiebaId, long userId, int forumType) {
        Type type = new TypeToken<ApiResponse<ForumOperationList>>() {
        }.getType();
        try {
            // Only forumType 1 selects the plain forum privilege path. Every other value, not just
            // 2, uses the group path, which differs from the methods above where only 2 means
            // group.
            if (forumType == 1) {
                String path = String.format("/tieba/tie/userPrivilege-%d-%d.html", tiebaId, userId);
                return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
            } else {
                String path = String.format("/tieba/group/userPrivilege-%d-%d_cache.html", tiebaId, userId);
                return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
            }
        } catch (IOException e) {
            Log.e(TAG, "getManagerUserRole error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostDetail> getPostDetailByUser(Map<String, String> httpHeaders, long userId, long tieId, int page, boolean asc) {
        Type type = new TypeToken<ApiResponse<PostDetail>>() {
        }.getType();
        try {
            String path = "";
            int ascFlag = 0;
            if (asc) {
                ascFlag = 0;
            } else {
                ascFlag = 1;
            }
            path = String.format("/tieba/tie/viewByUser-%d-%d-%d-20.html?sort=%d", userId, tieId, page, ascFlag);
            return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postDetail error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<ForumResult> editGroup(Map<String, String> httpHeaders,
                                              long tiebaId, String selbezoToken, int groupFiled, String editedVal) {
        Type type = new TypeToken<ApiResponse<ForumResult>>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("selbezoToken", selbezoToken);
            String groupFiledStr = "";
            // Mapping from code to field: 1 iconUrl, 2 name, 3 borderImage, 4 memberName, 5
            // subjectName, 6 brief. canEditGroup uses the same table, so the two must change
            // together or the permission check and the update will name different fields.
            if (groupFiled == 1) {
                groupFiledStr = "iconUrl";
            } else if (groupFiled == 2) {
                groupFiledStr = "name";
            } else if (groupFiled == 3) {
                groupFiledStr = "borderImage";
            } else if (groupFiled == 4) {
                groupFiledStr = "memberName";
            } else if (groupFiled == 5) {
                groupFiledStr = "subjectName";
            } else if (groupFiled == 6) {
                groupFiledStr = "brief";
            } else {
                // An unknown code returns a 400 response at once without touching the network. No
                // other method here makes its own 400 response.
                return new ApiResponse<ForumResult>(400, "参数错误");
            }
            params.put(groupFiledStr, editedVal);
            // The group id is appended to the path, and the form holds the token plus exactly one
            // field. For example, groupFiled 6 with the text hello posts selbezoToken and
            // brief=hello to /tieba/group/update/{id}.
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/group/update/" + tiebaId), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "editGroup error: " + e);
        }
        return new ApiResponse<ForumResult>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse reportPost(Map<String, String> httpHeaders, long forumId, String informTypeIds, String validateCode, long... viewCommentId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(forumId));
            params.put("informTypes", informTypeIds);
            params.put("validateCode", validateCode);
            if (viewCommentId.length > 0 && viewCommentId[0] > 0) {
                params.put("commentId", String.valueOf(viewCommentId[0]));
            }
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/inform"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "inform error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse lightPost(Map<String, String> httpHeaders, long forumId, long... viewCommentId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(forumId));
            if (viewCommentId.length > 0 && viewCommentId[0] > 0) {
                params.put("commentId", String.valueOf(viewCommentId[0]));
            }
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/light"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "light error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse editPost(Map<String, String> httpHeaders, String selbezoToken, long tiebaId, long postId,
                                int postTypeId, String title, String content,
                                List<ContributeImageItem> imageItemList, List<McResources> addResources,
                                List<Integer> delImages, List<McResources> delResources) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("selbezoToken", selbezoToken);
            params.put("id", String.valueOf(postId));
            params.put("tiebaId", String.valueOf(tiebaId));
            // A negative postTypeId leaves tieTypeId out, while tieTypeSupport is always sent as
            // 1. addPost follows the same rule.
            if (postTypeId >= 0) {
                params.put("tieTypeId", String.valueOf(postTypeId));
            }
            params.put("tieTypeSupport", "1");
            params.put("title", title);
            params.put("content", content);
            if (imageItemList != null && imageItemList.size() > 0) {
                for (int index = 0; index < imageItemList.size(); index++) {
                    params.put(String.format("imageList[%d].title", index), imageItemList.get(index).getImageTitle());
                    params.put(String.format("imageList[%d].bigImageUrl", index), imageItemList.get(index).getBigImageUrl());
                    params.put(String.format("imageList[%d].width", index), String.valueOf(imageItemList.get(index).getImageWidth()));
                    params.put(String.format("imageList[%d].height", index), String.valueOf(imageItemList.get(index).getImageHeight()));
                }
            }
            // Each linked resource is encoded as 100, its base type id and its id, joined by
            // dashes. For example, baseTypeId 3 and id 42 give 100-3-42. The same encoding is used
            // for removals below and in addPost.
            if (addResources != null && addResources.size() > 0) {
                for (int index = 0; index < addResources.size(); index++) {
                    McResources resItemObj = addResources.get(index);
                    params.put(String.format("resourceTypeAndIdList[%d]", index), String.format("100-%d-%d", resItemObj.getBaseTypeId(), resItemObj.getId()));
                }
            }
            // Null entries are skipped, and the counter advances only for ids that are written, so
            // the indices stay contiguous. For example, a list of 5, null and 7 gives
            // delTieImageIdList[0]=5 and delTieImageIdList[1]=7.
            if (delImages != null && delImages.size() > 0) {
                int index = 0;
                for (Integer imageId : delImages) {
                    if (imageId != null) {
                        params.put(String.format("delTieImageIdList[%d]", index++), String.valueOf(imageId));
                    }
                }
            }
            // Removed resource links are encoded like added ones, under delTieRelList. Unlike the
            // image id loop, there is no null check here.
            if (delResources != null && delResources.size() > 0) {
                for (int index = 0; index < delResources.size(); index++) {
                    McResources resItemObj = delResources.get(index);
                    params.put(String.format("delTieRelList[%d]", index), String.format("100-%d-%d", resItemObj.getBaseTypeId(), resItemObj.getId()));
                }
            }
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/updateTie"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "editPost error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<Map<String, Long>> addPost(Map<String, String> httpHeaders,
                                                  String token, boolean isGroup, long tiebaId,
                                                  int postTypeId, String title, String content,
                                                  List<ContributeImageItem> imageItemList,
                                                  List<McResources> resourceList) {
        Type type = new TypeToken<ApiResponse<Map<String, Long>>>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("selbezoToken", token);
            params.put("tiebaId", String.valueOf(tiebaId));
            if (postTypeId >= 0) {
                params.put("tieTypeId", String.valueOf(postTypeId));
            }
            params.put("tieTypeSupport", "1");
            params.put("title", title);
            params.put("content", content);
            if (imageItemList != null && imageItemList.size() > 0) {
                for (int index = 0; index < imageItemList.size(); index++) {
                    params.put(String.format("imageList[%d].title", index), imageItemList.get(index).getImageTitle());
                    params.put(String.format("imageList[%d].bigImageUrl", index), imageItemList.get(index).getBigImageUrl());
                    params.put(String.format("imageList[%d].width", index), String.valueOf(imageItemList.get(index).getImageWidth()));
                    params.put(String.format("imageList[%d].height", index), String.valueOf(imageItemList.get(index).getImageHeight()));
                }
            }
            if (resourceList != null && resourceList.size() > 0) {
                for (int index = 0; index < resourceList.size(); index++) {
                    McResources resItemObj = resourceList.get(index);
                    params.put(String.format("resourceTypeAndIdList[%d]", index), String.format("100-%d-%d", resItemObj.getBaseTypeId(), resItemObj.getId()));
                }
            }
            // isGroup chooses between the group endpoint and the plain forum endpoint. It is a
            // boolean here rather than the forumType number that other methods compare with 2.
            if (isGroup) {
                return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/group/addTie"), params, type, httpHeaders);
            } else {
                return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/addTie"), params, type, httpHeaders);
            }
        } catch (IOException e) {
            Log.e(TAG, "addPost error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public BaseRespone commentsTopest(String commentId, Map<String, String> httpHeaders) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/group/doTopest/" + commentId), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "commentsTopest error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse<PostList> getRandomHotPosts() {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        // String.format with no arguments returns the pattern unchanged. The call goes through the
        // getObject overload that takes no headers.
        String urlPath = String.format("/tieba/tie/recommend4Random.html");
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type);
        } catch (IOException e) {
            Log.e(TAG, "getRandomHotData error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getAttendPostList(Map<String, String> httpHeaders, int page, int pageSize) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        try {
            // Lists posts the user has followed. Both the page and the page size are formatted
            // with %d, so neither segment is ever left empty.
            String path = String.format("/tieba/tie/attend/list/%d-%d.html", page, pageSize);
            return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForAttention error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<VfansWorkResult> getGroupWorks(
            Map<String, String> httpHeaders, int pageIndex, int pageSize,
            long tiebaId) {
        Type type = new TypeToken<ApiResponse<VfansWorkResult>>() {
        }.getType();
        // The path keeps an empty segment between the group id and the page. For example, tiebaId
        // 9, pageIndex 1 and pageSize 10 give works-9--1-10_cache.html.
        String urlPath = String.format("/tieba/group/members/works-%d--%d-%d_cache.html", tiebaId, pageIndex, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupWorks error: " + e);
        }
        return new ApiResponse<VfansWorkResult>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getBestPostList(
            Map<String, String> httpHeaders, int page, int pageSize,
            long forumId, int starFlag) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        String urlPath = String.format("/tieba/tie/best-%d-%d-%s-%s.html", page, pageSize, forumId >= 0 ? forumId + "" : "", starFlag >= 0 ? starFlag + "" : "");
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForBest error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<MTopicResult> searchMTopic(
            Map<String, String> httpHeaders, int page, int pageSize,
            String topicKey, long forumId) {
        Type type = new TypeToken<ApiResponse<MTopicResult>>() {
        }.getType();
        // The topic keyword is URL-encoded and placed in a path segment, not in a query string. A
        // negative forumId leaves the second segment empty.
        String urlPath = String.format("/tieba/topic/tieba/querytopics-%s-%s-%d-%d.html", StringUtil.urlEncode(topicKey), forumId >= 0 ? forumId + "" : "", page, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "searchMTopic error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse collectPost(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(postId));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/store"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "collect error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostCanComment> canEditGroup(
            Map<String, String> httpHeaders, long tiebaId, int groupFiled) {
        Type type = new TypeToken<ApiResponse<PostCanComment>>() {
        }.getType();
        try {
            String fieldInfo = "";
            if (groupFiled == 1) {
                fieldInfo = "iconUrl";
            } else if (groupFiled == 2) {
                fieldInfo = "name";
            } else if (groupFiled == 3) {
                fieldInfo = "borderImage";
            } else if (groupFiled == 4) {
                fieldInfo = "memberName";
            } else if (groupFiled == 5) {
                fieldInfo = "subjectName";
            } else if (groupFiled == 6) {
                fieldInfo = "brief";
            }
            String path = String.format("/tieba/group/edit/%d/%s", tiebaId, fieldInfo);
            // Sent as a POST with no form parameters. Everything the server needs is in the path.
            return httpClient.postObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "canEditGroup error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<UserInfoItems> getGroupBlackList(
            Map<String, String> httpHeaders, long tiebaId, int page, int pageSize) {
        Type type = new TypeToken<ApiResponse<UserInfoItems>>() {
        }.getType();
        // Lists members on the group's blacklist. The group id, page and page size are all
        // formatted with %d into one path.
        String urlPath = String.format("/tieba/group/members/blackMembers/%d-%d-%d.html", tiebaId, page, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupBlackList error: " + e);
        }
        return new ApiResponse<UserInfoItems>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostReplyList> getMyReplyList(Map<String, String> httpHeaders, long userId, int page, long timeStamp) {
        Type type = new TypeToken<ApiResponse<PostReplyList>>() {
        }.getType();
        try {
            // Same layout as getMyPostList: a timestamp of zero or less leaves the last segment
            // empty, the page size is fixed at 20, and a positive timestamp is written as a
            // number. For example, userId 5, page 2 and timestamp 1000 give
            // publishCmt/5-2-20-1000.html.
            if (timeStamp <= 0) {
                String path = String.format("/tieba/tie/list/publishCmt/%d-%d-20-.html", userId, page);
                return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
            } else {
                String path = String.format("/tieba/tie/list/publishCmt/%d-%d-20-%d.html", userId, page, timeStamp);
                return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
            }
        } catch (IOException e) {
            Log.e(TAG, "getMyReplyList error: " + e);
        }
        return new ApiResponse<PostReplyList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostCanComment> canSubmitPost(Map<String, String> httpHeaders, long tiebaId, long postId) {
        Type type = new TypeToken<ApiResponse<PostCanComment>>() {
        }.getType();
        try {
            // With no positive postId the parameter map stays null, so the check applies to
            // writing a new post in the forum named by the tiebaId query. A positive id adds
            // tieId, for a check on editing that post.
            Map<String, String> params = null;
            if (postId > 0) {
                params = new HashMap<String, String>();
                params.put("tieId", String.valueOf(postId));
            }
            String path = String.format("/tieba/tie/tieEdit?tiebaId=%d", tiebaId);
            return httpClient.postObject(HttpEngine.tiebaUrl(path), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "canSubmitPost error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public BaseRespone commentsBest(String commentId, Map<String, String> httpHeaders) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        try {
            // Marks a comment as a best item with the raw comment id in the path, and returns null
            // on an IOException.
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/group/doBest/" + commentId), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "commentsBest error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse<MTopicResult> getMTopicOfForum(Map<String, String> httpHeaders, int page, int pageSize, long tiebaId) {
        Type type = new TypeToken<ApiResponse<MTopicResult>>() {
        }.getType();
        // Lists the topics of one forum. A negative tiebaId becomes an empty first segment, while
        // the page and page size are always numeric.
        String urlPath = String.format("/tieba/topic/tieba/topics-%s-%d-%d.html", tiebaId >= 0 ? tiebaId + "" : "", page, pageSize);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getMTopicOfForum error: " + e);
        }
        return new ApiResponse<MTopicResult>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<PostList> getRecommendPostList(
            Map<String, String> httpHeaders, int page, int pageSize,
            long forumId, int starFlag) {
        Type type = new TypeToken<ApiResponse<PostList>>() {
        }.getType();
        // Fetches recommended posts with the same optional forumId and starFlag segments as the
        // other post lists.
        String urlPath = String.format("/tieba/tie/recommend-%d-%d-%s-%s.html", page, pageSize, forumId >= 0 ? forumId + "" : "", starFlag >= 0 ? starFlag + "" : "");
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "postListForRecommend error: " + e);
        }
        return new ApiResponse<PostList>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse uncollectPost(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            // Removes a post from the user's saved list. The form is the same as in collectPost.
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(postId));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/unStore"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "uncollect error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<CommentCheckEntity> checkPostReply(Map<String, String> httpHeaders, long forumId, long commentId) {
        Type type = new TypeToken<ApiResponse<CommentCheckEntity>>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(forumId));
            params.put("tieCmtId", String.valueOf(commentId));
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/tie/check"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "checkPostReply error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public BaseRespone commentsRecommend(String commentId, Map<String, String> httpHeaders) {
        Type type = new TypeToken<BaseRespone>() {
        }.getType();
        try {
            // Marks a comment as recommended through a raw-id GET and returns null on an
            // IOException.
            return httpClient.getObject(HttpEngine.tiebaUrl("/tieba/group/doRecommend/" + commentId), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "recommendPost error: " + e);
        }
        return null;
    }

    @Override
    public ApiResponse deletePost(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(postId));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/deleteTie"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "delPost error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse deletePostReply(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieCmtId", String.valueOf(postId));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/deleteTieCmt"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "delPostReply error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    /**
     * The moderator variant sends the same tieId form as deletePost and differs only in its
     * endpoint path.
     */
    @Override
    public ApiResponse deletePostByModerator(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieId", String.valueOf(postId));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/deleteTieByModerator"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "delPost error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    /**
     * The moderator variant for replies sends tieCmtId like deletePostReply and differs only in
     * its endpoint path.
     */
    @Override
    public ApiResponse deletePostReplyByModerator(Map<String, String> httpHeaders, long postId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("tieCmtId", String.valueOf(postId));
            return httpClient.postObject(HttpEngine.tiebaUrl("/tieba/tie/deleteTieCmtByModerator"), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "delPostReply error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<RefResourceList> getPostRefResources(Map<String, String> httpHeaders,
                                                            long forumId) {
        Type type = new TypeToken<ApiResponse<RefResourceList>>() {
        }.getType();
        String urlPath = String.format("/tieba/tie/refeResource-%d_cache.html", forumId);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getPostRefResources error: " + e);
        }
        return new com.selbezo.netapi.response.ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<GroupMember> getGroupMembers(
            Map<String, String> httpHeaders, long tiebaId) {
        Type type = new TypeToken<ApiResponse<GroupMember>>() {
        }.getType();
        String urlPath = String.format("/tieba/group/members/all-%d.html", tiebaId);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupMember error: " + e);
        }
        return new ApiResponse<GroupMember>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse joinGroup(Map<String, String> httpHeaders, long tiebaId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        // The path has no placeholders, so the group id reaches the server only through the
        // tiebaId form field. The map is built before the try block because building it cannot
        // throw an IOException.
        String urlPath = String.format("/tieba/group/members/join", tiebaId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("tiebaId", String.valueOf(tiebaId));
        try {
            return httpClient.postObject(HttpEngine.tiebaUrl(urlPath), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "joinGroup error: " + e);
        }
        return new ApiResponse(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<UserInfoItems> getGroupManagers(
            Map<String, String> httpHeaders, long tiebaId) {
        Type type = new TypeToken<ApiResponse<UserInfoItems>>() {
        }.getType();
        String urlPath = String.format("/tieba/group/members/manager-%d.html", tiebaId);
        try {
            return httpClient.getObject(HttpEngine.tiebaUrl(urlPath), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupManagers error: " + e);
        }
        return new ApiResponse<UserInfoItems>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse<VfansInfoResult> getGroupInfo(
            Map<String, String> httpHeaders, long tiebaId) {
        Type type = new TypeToken<ApiResponse<VfansInfoResult>>() {
        }.getType();
        try {
            String path = String.format("/tieba/group/info-%d.html", tiebaId);
            return httpClient.getObject(HttpEngine.tiebaUrl(path), null, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "getGroupInfo error: " + e);
        }
        return new ApiResponse<VfansInfoResult>(502, "连接服务器失败");
    }

    @Override
    public ApiResponse quitGroup(Map<String, String> httpHeaders,
                                 long tiebaId) {
        Type type = new TypeToken<ApiResponse>() {
        }.getType();
        String urlPath = String.format("/tieba/group/members/remove", tiebaId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("tiebaId", String.valueOf(tiebaId));
        try {
            return httpClient.postObject(HttpEngine.tiebaUrl(urlPath), params, type, httpHeaders);
        } catch (IOException e) {
            Log.e(TAG, "existGroup error: " + e);
        }
        return new ApiResponse(502, "连接服务器失败");
    }

}
