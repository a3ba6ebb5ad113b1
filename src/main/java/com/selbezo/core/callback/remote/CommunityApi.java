/*
 * Implements CommunityRepository by running each community request as an AsyncTask on the executor
 * from Engine and answering on the main thread through ApiCallback2. Each method follows one path.
 * The background step checks whether the callback is detached, reads the cookie map with
 * getCookies and calls the CommunityApiImpl client. onPostExecute checks detachment again and
 * turns the response into onSuccess or onError. Methods differ in whether onSuccess gets the
 * unwrapped result or the whole response, and in whether a null response is dropped or reported as
 * error 502. The shared state is the context, the client and the static executor.
 */
package com.selbezo.core.callback.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.CommunityRepository;
import com.selbezo.core.channel.TimeEscapeReporter;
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
import com.selbezo.netapi.impl.CommunityApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Holds no per-request state. Every method builds a fresh anonymous AsyncTask whose only inputs
 * are the final parameters it captures, so one instance can start many calls, each answered on its
 * own.
 */
public class CommunityApi implements CommunityRepository {
    /**
     * Opens the cookie preferences in getCookies and is the context for the timing reports in
     * getRecommendPostList. It is package-private, so other classes in this package can reach it.
     */
    Context context;
    /**
     * Name of the SharedPreferences file whose entries are sent as the cookie map with most
     * requests here.
     */
    private final String cookieName = "user_cookie";
    /**
     * Client that performs the actual network calls. It is created once per instance in the
     * constructor and called only from doInBackground, off the main thread.
     */
    private com.selbezo.netapi.CommunityApi api;
    /**
     * Static, so every instance shares the one executor that Engine returns when this class is
     * first initialised. All tasks here are started on it with executeOnExecutor, not on the
     * AsyncTask default.
     */
    private static ExecutorService EXECUTOR = Engine.getInstance().getExecutor();

    /**
     * Builds a new CommunityApiImpl for this instance. Nothing is sent until a request method is
     * called.
     */
    public CommunityApi(Context context) {
        this.context = context;
        this.api = new CommunityApiImpl();
    }

    /**
     * Reads the whole cookie file on every call. Because each task calls it inside doInBackground,
     * a request sends the entries stored when its background step runs, not those present when the
     * method was called. A null preferences object gives a null map.
     */
    public Map<String, String> getCookies() {
        SharedPreferences preferences = this.context.getSharedPreferences(cookieName, Context.MODE_PRIVATE);
        if (preferences == null) {
            return null;
        }
        // The cast is unchecked: it changes only the static type of the map getAll returns and
        // converts no values.
        return (Map<String, String>) preferences.getAll();
    }

    /**
     * Loads a page of posts for forumId, handed to the callback unwrapped. A null callback still
     * lets the request run, with its result dropped. A null response produces no callback at all.
     */
    @Override
    public void getPostListWithPublishTime(final int pageNum, final int pageSize, final int type, final long forumId, final int hasMentionNotice, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... v) {
                // Skips the network call when the caller is already detached. The null returned
                // here reaches onPostExecute, whose own check then returns without calling back
                // while the callback stays detached.
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getPostListWithPublishTime(getCookies(), pageNum, pageSize, type, forumId, hasMentionNotice);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> response) {
                // Checked again because the callback can become detached while the request is in
                // flight. This keeps a late answer from reaching a caller that has gone away.
                if (callback != null && callback.isDetached()) {
                    return;
                }
                // Only a non-null response is dispatched: success passes getResult() and failure
                // passes the code and message. A null response, whether from a failed call or a
                // skipped one, is dropped silently in this method.
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        // The code and message pass through unchanged, so the caller sees exactly
                        // what the client parsed from the reply.
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        // new Void[0] only fills the varargs parameter. doInBackground never reads its arguments,
        // so calls written without it behave the same.
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Same flow as getPostListWithPublishTime, for one page of forums of the given forumType. The
     * ForumList is unwrapped and a null response is silent.
     */
    @Override
    public void getVFansForumList(final int pageNum, final int pageSize, final int forumType, final ApiCallback2<ForumList> callback) {
        AsyncTask<Void, Void, ApiResponse<ForumList>> task = new AsyncTask<Void, Void, ApiResponse<ForumList>>() {
            @Override
            protected ApiResponse<ForumList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // The client takes forumType before pageNum and pageSize, the reverse of this
                // method's parameter order, so keep the two in step when changing either.
                return api.getVFansForumList(getCookies(), forumType, pageNum, pageSize);
            }

            @Override
            protected void onPostExecute(ApiResponse<ForumList> forumListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && forumListApiResponse != null) {
                    if (forumListApiResponse.isSuccess()) {
                        callback.onSuccess(forumListApiResponse.getResult());
                    } else {
                        callback.onError(forumListApiResponse.getCode(), forumListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    @Override
    public void uploadImages(int action, int type, int waterType, ArrayList<String> paths, Handler handler, ApiCallback2<ContributeUploadImagesResult> callback) {
        // The upload work and its callback handling live in ImageUploadTask, which receives this
        // instance, the callback, the three int options, the paths and the handler. Its Integer
        // progress type lets it publish progress values while it runs.
        AsyncTask<Void, Integer, ApiResponse<ContributeUploadImagesResult>> task = new ImageUploadTask(this, callback, action, type, waterType, paths, handler);
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Hot posts of forumId in the given orderType, with the same dispatch as
     * getPostListWithPublishTime: the PostList is unwrapped and a null response calls nothing.
     */
    @Override
    public void getHotPostList(final int pageNum, final int pageSize, final long forumId, final int hasMentionNotice, final int orderType, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // hasMentionNotice comes before orderType in the client call, matching the order
                // of this method's parameters.
                return api.getHotPostList(getCookies(), pageNum, pageSize, forumId, hasMentionNotice, orderType);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> response) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Posts of forumId by reply time. It uses the same unwrap-and-silent-null dispatch as the
     * other PostList loaders.
     */
    @Override
    public void getPostListWithReplyTime(final int pageNum, final int pageSize, final long forumId, final int hasMentionNotice, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getPostListWithReplyTime(getCookies(), pageNum, pageSize, forumId, hasMentionNotice);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> response) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Posts of the group owner for forumId, paged by pageNum and pageSize, with the same dispatch
     * as the list loaders above.
     */
    @Override
    public void getGroupOwnerPostList(final int pageNum, final int pageSize, final long forumId, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getGroupOwnerPostList(getCookies(), pageNum, pageSize, forumId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> response) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Pages through forums using only pageNum, pageSize and the cookies sent. A null response
     * produces no callback.
     */
    @Override
    public void getForumList(final int pageNum, final int pageSize, final ApiCallback2<ForumList> callback) {
        AsyncTask<Void, Void, ApiResponse<ForumList>> task = new AsyncTask<Void, Void, ApiResponse<ForumList>>() {
            @Override
            protected ApiResponse<ForumList> doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getForumList(getCookies(), pageNum, pageSize);
            }

            @Override
            protected void onPostExecute(ApiResponse<ForumList> response) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Search differs from the list loaders: the callback gets the whole ApiResponse, so it keeps
     * the code and message next to the PostList. preId is passed through to the client unchanged.
     */
    @Override
    public void searchPost(final int pageNum, final int pageSize, final String key, final long preId, final ApiCallback2<ApiResponse<PostList>> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.searchPost(getCookies(), pageNum, pageSize, key, preId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        // Passes the envelope rather than getResult(), as the callback type
                        // ApiCallback2<ApiResponse<PostList>> requires.
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Loads pinned posts of forumId for noticeType. The PostList is unwrapped and a null response
     * is silent.
     */
    @Override
    public void getTopestPostList(final int noticeType, final long forumId, final int hasMentionNotice, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // noticeType goes before the cookie map in this client call, unlike the other
                // loaders, which start with the cookies.
                return api.getTopestPostList(noticeType, getCookies(), forumId, hasMentionNotice);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> response) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * groupFlag and forumId are passed as given, and the Forum is unwrapped before it reaches the
     * callback.
     */
    @Override
    public void getForumInfo(final int groupFlag, final long forumId, final ApiCallback2<Forum> callback) {
        AsyncTask<Void, Void, ApiResponse<Forum>> task = new AsyncTask<Void, Void, ApiResponse<Forum>>() {
            @Override
            protected ApiResponse<Forum> doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getForumInfo(getCookies(), groupFlag, forumId);
            }

            @Override
            protected void onPostExecute(ApiResponse<Forum> response) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && response != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(response.getResult());
                    } else {
                        callback.onError(response.getCode(), response.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * parentCommentIds is a varargs after the callback, so callers may give none, one or several
     * ids. It arrives as a possibly empty array and goes to the client as is. On success the
     * callback gets the whole response holding the new CommentId.
     */
    @Override
    public void addComment(final int metaType, final long metaId, final String text, final String description, final List<ContributeImageItem> imgLs, final ApiCallback2<ApiResponse<CommentId>> callback, final long... parentCommentIds) {
        AsyncTask<Void, Void, ApiResponse<CommentId>> task = new AsyncTask<Void, Void, ApiResponse<CommentId>>() {
            @Override
            protected ApiResponse<CommentId> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // metaType leads the client's argument list, ahead of the cookie map.
                return api.addTieComment(metaType, getCookies(), metaId, text, description, imgLs, parentCommentIds);
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentId> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                // Unlike the list loaders, this method reports a null response as error 502 with a
                // fixed message. A null result also comes from a skipped request, and it reaches
                // onError only if the callback no longer reports detached by then.
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null)
                    callback.onError(502, "连接服务器失败");
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Sends no cookie map. Any non-null response goes to onSuccess with no isSuccess check, so the
     * callback must read the code itself. Only a null response becomes error 502.
     */
    @Override
    public void getMTopicDetail(final long topicId, final int pageNum, final int pageSize, final int sortType, final ApiCallback2<ApiResponse<MPostResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MPostResult>> task = new AsyncTask<Void, Void, ApiResponse<MPostResult>>() {
            @Override
            protected ApiResponse<MPostResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getMTopicDetail(topicId, sortType, pageNum, 0);
            }

            @Override
            protected void onPostExecute(ApiResponse<MPostResult> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null) {
                    if (objApiResponse != null) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Members of groupId for the given type. On success the callback gets the whole response, and
     * a null response calls nothing.
     */
    @Override
    public void getGroupActivityMembers(final long groupId, final int type, final int hasMentionNotice, final ApiCallback2<ApiResponse<VfansMemberResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<VfansMemberResult>> task = new AsyncTask<Void, Void, ApiResponse<VfansMemberResult>>() {
            @Override
            protected ApiResponse<VfansMemberResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getGroupActivityMembers(getCookies(), groupId, type, hasMentionNotice);
            }

            @Override
            protected void onPostExecute(ApiResponse<VfansMemberResult> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * lastPostId, order and userId are passed through unchanged. The PostList is unwrapped on
     * success and a null response is reported as error 502.
     */
    @Override
    public void getMyPostList(final long lastPostId, final int order, final long userId, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getMyPostList(getCookies(), lastPostId, order, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse.getResult());
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Takes no user id, so this request identifies the user only through the cookies it sends.
     * lastPostId and order are passed through.
     */
    @Override
    public void getMyFavoritePostList(final long lastPostId, final int order, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... v) {

                // The inverse form of the detached guard used elsewhere, with the same effect. It
                // runs the request when there is no callback or the callback is still attached,
                // and otherwise returns null.
                if (callback == null || !callback.isDetached()) {
                    return api.getMyFavoritePostList(getCookies(), lastPostId,order);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> result) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                // A null result becomes error 502 here, unlike getPostListWithPublishTime, which
                // stays silent on null.
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result.getResult());
                    } else {
                        callback.onError(result.getCode(), result.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }

        };
        // Started without the Void[0] array. The varargs is simply empty, which changes nothing
        // because doInBackground ignores it.
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * hasMentionNotice is a boolean here but an int in the list loaders. The whole response goes
     * to the callback and a null one becomes 502.
     */
    @Override
    public void getPostDetailByUser(final long postId, final int noticeType, final boolean hasMentionNotice, final long userId, final ApiCallback2<ApiResponse<PostDetail>> callback) {
        AsyncTask<Void, Void, ApiResponse<PostDetail>> task = new AsyncTask<Void, Void, ApiResponse<PostDetail>>() {
            @Override
            protected ApiResponse<PostDetail> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // The client takes userId before noticeType, which differs from this method's
                // order. Mixing them up would not fail to compile for the long and int, so check
                // the order when editing.
                return api.getPostDetailByUser(getCookies(), postId, userId, noticeType, hasMentionNotice);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostDetail> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * commentIds is a trailing varargs, possibly empty, passed on to the client as an array. The
     * whole response goes to the callback and a null response becomes 502.
     */
    @Override
    public void getPostView(final long postId, final int noticeType, final boolean hasMentionNotice, final ApiCallback2<ApiResponse<PostDetail>> callback, final long... commentIds) {
        AsyncTask<Void, Void, ApiResponse<PostDetail>> task = new AsyncTask<Void, Void, ApiResponse<PostDetail>>() {
            @Override
            protected ApiResponse<PostDetail> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getPostView(getCookies(), postId, noticeType, hasMentionNotice, commentIds);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostDetail> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * metaId, userId and source are passed through. The callback gets the ApiResponse with the
     * ForumOperationList, and a null response becomes 502.
     */
    @Override
    public void getManagerUserRole(final long metaId, final long userId, final int source, final ApiCallback2<ApiResponse<ForumOperationList>> callback) {
        AsyncTask<Void, Void, ApiResponse<ForumOperationList>> task = new AsyncTask<Void, Void, ApiResponse<ForumOperationList>>() {
            @Override
            protected ApiResponse<ForumOperationList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getManagerUserRole(getCookies(), metaId, userId, source);
            }

            @Override
            protected void onPostExecute(ApiResponse<ForumOperationList> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Answers with the BaseRespone from the client directly and makes no success check here. Any
     * non-null reply reaches onSuccess, and the callback must read its contents to learn the
     * outcome.
     */
    @Override
    public void forbidComment(final long postId, final long forumId, final int type, final String reason, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {

            @Override
            protected BaseRespone doInBackground(Void... v) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // In this call the cookie map is the last argument, unlike the ApiResponse calls,
                // where it comes first.
                return api.commentsForbid(postId, forumId, type, reason, getCookies());
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null) {
                    if (result != null) {
                        // Only a null reply is turned into error 502. A reply the server refused
                        // still arrives through onSuccess.
                        callback.onSuccess(result);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * Asks about metaId and userId. The callback gets the ApiResponse around PostCanComment, and a
     * null response becomes 502.
     */
    @Override
    public void canPostComment(final long metaId, final long userId, final ApiCallback2<ApiResponse<PostCanComment>> callback) {
        AsyncTask<Void, Void, ApiResponse<PostCanComment>> task = new AsyncTask<Void, Void, ApiResponse<PostCanComment>>() {
            @Override
            protected ApiResponse<PostCanComment> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.postCanComment(getCookies(), metaId, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostCanComment> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Post detail with no notice or user arguments. The whole response goes to the callback and a
     * null one becomes 502.
     */
    @Override
    public void getPostDetail(final long postId, final ApiCallback2<ApiResponse<PostDetail>> callback) {
        AsyncTask<Void, Void, ApiResponse<PostDetail>> task = new AsyncTask<Void, Void, ApiResponse<PostDetail>>() {
            @Override
            protected ApiResponse<PostDetail> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getPostDetail(getCookies(), postId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostDetail> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * userId is a trailing varargs, so the caller may leave it out. The client then receives an
     * empty array.
     */
    @Override
    public void lightPost(final long postId, final ApiCallback2<ApiResponse> callback, final long... userId) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.lightPost(getCookies(), postId, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Sends groupName, accessType and labels for groupId. The callback gets the ForumResult
     * envelope, and a null response calls nothing.
     */
    @Override
    public void editGroup(final long groupId, final String groupName, final int accessType, final String labels, final ApiCallback2<ApiResponse<ForumResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<ForumResult>> task = new AsyncTask<Void, Void, ApiResponse<ForumResult>>() {
            @Override
            protected ApiResponse<ForumResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.editGroup(getCookies(), groupId, groupName, accessType, labels);
            }

            @Override
            protected void onPostExecute(ApiResponse<ForumResult> objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Reports postId with reason and description, sending sessId under UDBSESSIONID while the
     * other stored cookies go along unchanged. userId is an optional trailing varargs.
     */
    @Override
    public void reportPost(final long postId, final String sessId, final String reason, final String description, final ApiCallback2<ApiResponse> callback, final long... userId) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // the given session replaces the stored one
                Map<String, String> map = getCookies();
                map.remove("UDBSESSIONID");
                map.put("UDBSESSIONID", sessId);
                // The edited map is sent instead of a fresh getCookies() call, so this request
                // carries sessId.
                return api.reportPost(map, postId, reason, description, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Sends neither cookies nor arguments. A successful response goes whole to the callback, and a
     * null one calls nothing.
     */
    @Override
    public void getForbidReasons(final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // The no-argument overload of commentsForbid. forbidComment uses the overload that
                // takes the post data and cookies.
                return api.commentsForbid();
            }

            @Override
            protected void onPostExecute(ApiResponse objApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && objApiResponse != null) {
                    if (objApiResponse.isSuccess()) {
                        callback.onSuccess(objApiResponse);
                    } else {
                        callback.onError(objApiResponse.getCode(), objApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Passes every field of the edited post to the client in the same order, with the cookie map
     * first. The whole response goes to the callback and a null one becomes 502.
     */
    @Override
    public void editPost(final String objectId_str_md5, final long id, final long forumId, final int type, final String title, final String descripton, final List<ContributeImageItem> imgLs, final List<McResources> resource, final List<Integer> filterArr, final List<McResources> discuss, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if(callback != null && callback.isDetached())
                    return null;
                return api.editPost(getCookies(), objectId_str_md5,id, forumId, type, title, descripton,
                        imgLs, resource, filterArr, discuss);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result.getCode(), result.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * Like forbidComment, any non-null BaseRespone is handed to onSuccess and only a null reply
     * becomes 502. The comment id travels as a String with the cookie map after it.
     */
    @Override
    public void lockComment(final String id, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {

            @Override
            protected BaseRespone doInBackground(Void... voids) {
                if (callback == null || !callback.isDetached())
                    return api.commentsLock(id, getCookies());
                return null;
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * The task uses the raw ApiResponse type, so the result reaches the
     * ApiCallback2<ApiResponse<Map<String, Long>>> without a compile-time check of its content.
     * savedraft and the other fields pass through as given.
     */
    @Override
    public void addPost(final String objectId_str_md5, final boolean savedraft, final long forumId, final int type, final String title, final String descripton, final List<ContributeImageItem> imgLs, final List<McResources> resource, final ApiCallback2<ApiResponse<Map<String,Long>>> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                // Same inverse guard as getMyFavoritePostList: the post is sent when there is no
                // callback or the callback is still attached.
                if(callback == null || !callback.isDetached())
                    return api.addPost(getCookies(), objectId_str_md5,savedraft, forumId, type, title, descripton, imgLs, resource);
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(result.getCode(), result.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * Best posts of forumId for noticeType. The PostList is unwrapped and a null response produces
     * no callback.
     */
    @Override
    public void getBestPostList(final int pageNum, final int pageSize, final long forumId, final int noticeType, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getBestPostList(getCookies(), pageNum, pageSize, forumId, noticeType);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse.getResult());
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Works of the group forumId, paged by pageNum and pageSize. The callback gets the ApiResponse
     * envelope and a null response calls nothing.
     */
    @Override
    public void getGroupWorks(final int pageNum, final int pageSize, final long forumId, final ApiCallback2<ApiResponse<VfansWorkResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<VfansWorkResult>> task = new AsyncTask<Void, Void, ApiResponse<VfansWorkResult>>() {
            @Override
            protected ApiResponse<VfansWorkResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getGroupWorks(getCookies(), pageNum, pageSize, forumId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VfansWorkResult> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Takes no forum id. The posts returned depend only on the page values and the cookies sent.
     */
    @Override
    public void getAttendPostList(final int pageNum, final int pageSize, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getAttendPostList(getCookies(), pageNum, pageSize);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse.getResult());
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * lastDate is passed through with the search key. The callback gets the whole MTopicResult
     * response, and a null one is silent.
     */
    @Override
    public void searchMTopic(final int pageNum, final int pageSize, final String key, final long lastDate, final ApiCallback2<ApiResponse<MTopicResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MTopicResult>> task = new AsyncTask<Void, Void, ApiResponse<MTopicResult>>() {
            @Override
            protected ApiResponse<MTopicResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.searchMTopic(getCookies(), pageNum, pageSize, key, lastDate);
            }

            @Override
            protected void onPostExecute(ApiResponse<MTopicResult> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Blacklist of group id, with hasMentionNotice and noticeType passed through. The
     * UserInfoItems is unwrapped and a null response calls nothing.
     */
    @Override
    public void getGroupBlackList(final long id, final int hasMentionNotice, final int noticeType, final ApiCallback2<UserInfoItems> callback) {
        AsyncTask<Void, Void, ApiResponse<UserInfoItems>> task = new AsyncTask<Void, Void, ApiResponse<UserInfoItems>>() {

            @Override
            protected ApiResponse<UserInfoItems> doInBackground(Void... voids) {
                // Inverse guard form again: the request runs unless a non-null callback reports
                // detached.
                if (callback == null || !callback.isDetached())
                    return api.getGroupBlackList(getCookies(), id, hasMentionNotice, noticeType);
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<UserInfoItems> result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result.getResult());
                    } else {
                        callback.onError(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * Replies of userId, with lastReplyId and noticeType passed through. The PostReplyList is
     * unwrapped and a null response becomes 502.
     */
    @Override
    public void getMyReplyList(final long lastReplyId, final int noticeType, final long userId, final ApiCallback2<PostReplyList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostReplyList>> task = new AsyncTask<Void, Void, ApiResponse<PostReplyList>>() {
            @Override
            protected ApiResponse<PostReplyList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.getMyReplyList(getCookies(), lastReplyId, noticeType, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostReplyList> postReplyListApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyListApiResponse != null) {
                    if (postReplyListApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyListApiResponse.getResult());
                    } else {
                        callback.onError(postReplyListApiResponse.getCode(), postReplyListApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Unlike canPostComment, the PostCanComment is unwrapped before it reaches the callback, so
     * the caller loses the envelope's code on success.
     */
    @Override
    public void canEditGroup(final long groupId, final int source, final ApiCallback2<PostCanComment> callback) {
        AsyncTask<Void, Void, ApiResponse<PostCanComment>> task = new AsyncTask<Void, Void, ApiResponse<PostCanComment>>() {
            @Override
            protected ApiResponse<PostCanComment> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.canEditGroup(getCookies(), groupId, source);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostCanComment> postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse.getResult());
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Same unwrapping and 502 handling as canEditGroup, asking about groupId for userId.
     */
    @Override
    public void canSubmitPost(final long groupId, final long userId, final ApiCallback2<PostCanComment> callback) {
        AsyncTask<Void, Void, ApiResponse<PostCanComment>> task = new AsyncTask<Void, Void, ApiResponse<PostCanComment>>() {
            @Override
            protected ApiResponse<PostCanComment> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.canSubmitPost(getCookies(), groupId, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostCanComment> postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse.getResult());
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Collect and uncollect both pass the whole response on success, so the code and message stay
     * readable. A null response becomes 502.
     */
    @Override
    public void collectPost(final long postId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.collectPost(getCookies(), postId);
            }

            @Override
            protected void onPostExecute(ApiResponse postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Takes no argument besides the stored cookies. On success the envelope with
     * MessageGlobalCounts goes to the callback, and a null response is silent.
     */
    @Override
    public void getMAttentionInfo(final ApiCallback2<ApiResponse<MessageGlobalCounts>> callback) {
        AsyncTask<Void, Void, ApiResponse<MessageGlobalCounts>> task = new AsyncTask<Void, Void, ApiResponse<MessageGlobalCounts>>() {
            @Override
            protected ApiResponse<MessageGlobalCounts> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.getMAttentionInfo(getCookies());
            }

            @Override
            protected void onPostExecute(ApiResponse<MessageGlobalCounts> postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Same shape as lockComment: the comment id as a String, the cookie map last and no success
     * check, so any non-null reply is a success to the callback.
     */
    @Override
    public void topestComment(final String commentID, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {

            @Override
            protected BaseRespone doInBackground(Void... voids) {
                if (callback == null || !callback.isDetached())
                    return api.commentsTopest(commentID, getCookies());
                return null;
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * The only method that reports timing. It records an event when the request is started and the
     * elapsed time when the answer arrives. The PostList is unwrapped and a null response is
     * silent.
     */
    @Override
    public void getRecommendPostList(final int pageNum, final int pageSize, final long forumId, final int hasMentionNotice, final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            // A field of the task, so each call keeps its own start time between the background
            // step and onPostExecute.
            long startTime;
            @Override
            protected ApiResponse<PostList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                // Set right before the client call and after the detached check, so the measured
                // time covers the cookie read and the request.
                startTime = System.currentTimeMillis();
                return api.getRecommendPostList(getCookies(), pageNum, pageSize, forumId, hasMentionNotice);
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                // Reported after the detached check but before the null check, so a null response
                // is timed too. Example: startTime 1000 ms and arrival at 1350 ms report 350 ms.
                TimeEscapeReporter.reportTimeEscape(context, "dev_community_hot_time_escape",
                        System.currentTimeMillis() - startTime);
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse.getResult());
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                }
            }
        };
        // Counted on the calling thread before the task is queued, so every call is counted, even
        // one whose request is later skipped.
        TimeEscapeReporter.reportEvent(context, "dev_community_hot_thread_num");
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Topics of forumId, paged by pageNum and pageSize. On success the whole response goes to the
     * callback, and a null one calls nothing.
     */
    @Override
    public void getMTopicOfForum(final int pageNum, final int pageSize, final long forumId, final ApiCallback2<ApiResponse<MTopicResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MTopicResult>> task = new AsyncTask<Void, Void, ApiResponse<MTopicResult>>() {
            @Override
            protected ApiResponse<MTopicResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getMTopicOfForum(getCookies(), pageNum, pageSize, forumId);
            }

            @Override
            protected void onPostExecute(ApiResponse<MTopicResult> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Sends no cookie map. As in getMTopicDetail, any non-null response goes to onSuccess with no
     * isSuccess check, and only null becomes 502.
     */
    @Override
    public void getMTopicList(final int pageNum, final int pageSize, final ApiCallback2<ApiResponse<MTopicResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<MTopicResult>> task = new AsyncTask<Void, Void, ApiResponse<MTopicResult>>() {
            @Override
            protected ApiResponse<MTopicResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getMTopicList(pageNum, pageSize);
            }

            @Override
            protected void onPostExecute(ApiResponse<MTopicResult> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null) {
                    if (postListApiResponse != null) {
                        // The callback must check the code in the envelope itself, because a
                        // refused request also lands here.
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Checks postId for userId and hands the unwrapped CommentCheckEntity to the callback. A null
     * response becomes 502.
     */
    @Override
    public void checkPostReply(final long postId, final long userId, final ApiCallback2<CommentCheckEntity> callback) {
        AsyncTask<Void, Void, ApiResponse<CommentCheckEntity>> task = new AsyncTask<Void, Void, ApiResponse<CommentCheckEntity>>() {
            @Override
            protected ApiResponse<CommentCheckEntity> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.checkPostReply(getCookies(), postId, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<CommentCheckEntity> resultApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && resultApiResponse != null) {
                    if (resultApiResponse.isSuccess()) {
                        callback.onSuccess(resultApiResponse.getResult());
                    } else {
                        callback.onError(resultApiResponse.getCode(), resultApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Mirror of collectPost, with the same whole-response success and 502 on null.
     */
    @Override
    public void uncollectPost(final long postId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.uncollectPost(getCookies(), postId);
            }

            @Override
            protected void onPostExecute(ApiResponse postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Takes no input and sends no cookies. The PostList is unwrapped and a null response produces
     * no callback.
     */
    @Override
    public void getRandomHotPosts(final ApiCallback2<PostList> callback) {
        AsyncTask<Void, Void, ApiResponse<PostList>> task = new AsyncTask<Void, Void, ApiResponse<PostList>>() {
            @Override
            protected ApiResponse<PostList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.getRandomHotPosts();
            }

            @Override
            protected void onPostExecute(ApiResponse<PostList> postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse.getResult());
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Same pattern as lockComment with commentsBest: any non-null BaseRespone is a success to the
     * callback.
     */
    @Override
    public void bestComment(final String commentId, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {

            @Override
            protected BaseRespone doInBackground(Void... voids) {
                if (callback == null || !callback.isDetached())
                    return api.commentsBest(commentId, getCookies());
                return null;
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * Deletes postId. The whole response goes to the callback on success, and a null response is
     * reported as error 502.
     */
    @Override
    public void deletePost(final long postId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.deletePost(getCookies(), postId);
            }

            @Override
            protected void onPostExecute(ApiResponse postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Same pattern as bestComment with commentsRecommend, the comment id as a String and the
     * cookies last.
     */
    @Override
    public void recommendComment(final String commentId, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {

            @Override
            protected BaseRespone doInBackground(Void... voids) {
                if (callback == null || !callback.isDetached())
                    return api.commentsRecommend(commentId, getCookies());
                return null;
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                if(callback != null && callback.isDetached())
                    return;
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(502, "连接服务器失败");
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR);
    }

    /**
     * deletePostReply, deletePostByModerator and deletePostReplyByModerator share this shape. Each
     * calls its own client method with the cookies and the id, and reports null as 502.
     */
    @Override
    public void deletePostReply(final long replyId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.deletePostReply(getCookies(), replyId);
            }

            @Override
            protected void onPostExecute(ApiResponse postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    @Override
    public void deletePostByModerator(final long replyId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.deletePostByModerator(getCookies(), replyId);
            }

            @Override
            protected void onPostExecute(ApiResponse postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    @Override
    public void deletePostReplyByModerator(final long replyId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached())
                    return null;
                return api.deletePostReplyByModerator(getCookies(), replyId);
            }

            @Override
            protected void onPostExecute(ApiResponse postReplyEntityApiResponse) {
                if (callback != null && callback.isDetached())
                    return;
                if (callback != null && postReplyEntityApiResponse != null) {
                    if (postReplyEntityApiResponse.isSuccess()) {
                        callback.onSuccess(postReplyEntityApiResponse);
                    } else {
                        callback.onError(postReplyEntityApiResponse.getCode(), postReplyEntityApiResponse.getMsg());
                    }
                } else if (callback != null) {
                    callback.onError(502, "连接服务器失败");
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Resources referenced by postId. The RefResourceList is unwrapped and a null response calls
     * nothing.
     */
    @Override
    public void getPostRefResources(final long postId, final ApiCallback2<RefResourceList> callback) {
        AsyncTask<Void, Void, ApiResponse<RefResourceList>> task = new AsyncTask<Void, Void, ApiResponse<RefResourceList>>() {
            @Override
            protected ApiResponse<RefResourceList> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getPostRefResources(getCookies(), postId);
            }

            @Override
            protected void onPostExecute(ApiResponse<RefResourceList> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse.getResult());
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Members of groupId. The GroupMember is unwrapped before it reaches the callback, and a null
     * response is silent.
     */
    @Override
    public void getGroupMembers(final long groupId, final ApiCallback2<GroupMember> callback) {
        AsyncTask<Void, Void, ApiResponse<GroupMember>> task = new AsyncTask<Void, Void, ApiResponse<GroupMember>>() {
            @Override
            protected ApiResponse<GroupMember> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getGroupMembers(getCookies(), groupId);
            }

            @Override
            protected void onPostExecute(ApiResponse<GroupMember> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse.getResult());
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Passes the whole response on success. A null response produces no callback, unlike
     * collectPost, which reports 502.
     */
    @Override
    public void joinGroup(final long groupId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.joinGroup(getCookies(), groupId);
            }

            @Override
            protected void onPostExecute(ApiResponse postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Hands the whole response to the callback on success. A null response calls nothing.
     */
    @Override
    public void getGroupManagers(final long groupId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.quitGroup(getCookies(), groupId);
            }

            @Override
            protected void onPostExecute(ApiResponse postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * Unwraps UserInfoItems from the response before calling back. A null response calls nothing.
     */
    @Override
    public void getGroupInfo(final long groupId, final ApiCallback2<UserInfoItems> callback) {
        AsyncTask<Void, Void, ApiResponse<UserInfoItems>> task = new AsyncTask<Void, Void, ApiResponse<UserInfoItems>>() {
            @Override
            protected ApiResponse<UserInfoItems> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getGroupManagers(getCookies(), groupId);
            }

            @Override
            protected void onPostExecute(ApiResponse<UserInfoItems> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse.getResult());
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }

    /**
     * The callback gets the VfansInfoResult envelope on success. A null response calls nothing.
     */
    @Override
    public void quitGroup(final long groupId, final ApiCallback2<ApiResponse<VfansInfoResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<VfansInfoResult>> task = new AsyncTask<Void, Void, ApiResponse<VfansInfoResult>>() {
            @Override
            protected ApiResponse<VfansInfoResult> doInBackground(Void... voids) {
                if (callback != null && callback.isDetached()) {
                    return null;
                }
                return api.getGroupInfo(getCookies(), groupId);
            }

            @Override
            protected void onPostExecute(ApiResponse<VfansInfoResult> postListApiResponse) {
                if (callback != null && callback.isDetached()) {
                    return;
                }
                if (callback != null && postListApiResponse != null) {
                    if (postListApiResponse.isSuccess()) {
                        callback.onSuccess(postListApiResponse);
                    } else {
                        callback.onError(postListApiResponse.getCode(), postListApiResponse.getMsg());
                    }
                }
            }
        };
        task.executeOnExecutor(EXECUTOR, new Void[0]);
    }
}
