/*
 * Runs each workshop-related network request off the main thread and reports its outcome to an
 * ApiCallback2. Every WorkshopService method here builds a one-off AsyncTask. Its doInBackground
 * calls the matching request on a WorkshopApiImpl, and its onPostExecute turns the response into
 * exactly one onApiSuccess or onApiFailure call, or none if the caller canceled. Requests tied to
 * the signed-in user first read a cookie map from the "user_cookie" preferences, on the worker
 * thread. All tasks share one executor taken from the Engine singleton, and the callback's
 * isCanceled flag is checked both before sending and before delivering.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.WorkshopService;
import com.selbezo.model.entity.UserInfoItems;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.workshop.WorkRoomListResult;
import com.selbezo.model.entity.workshop.WorkRoomMainPageResult;
import com.selbezo.model.entity.workshop.WorkRoomMemebersResult;
import com.selbezo.model.entity.workshop.WorkRoomWorkListResult;
import com.selbezo.model.entity.workshop.WorkShopStudioManagerInfoResult;
import com.selbezo.model.entity.workshop.WorkshopBulletinResult;
import com.selbezo.model.entity.workshop.WorkshopCreatePermissionResult;
import com.selbezo.model.entity.workshop.WorkshopInfoResult;
import com.selbezo.model.entity.workshop.WorkshopRecommendCountResult;
import com.selbezo.model.entity.workshop.WorkshopRecommendResourceResult;
import com.selbezo.netapi.ApiClient;
import com.selbezo.netapi.impl.WorkshopApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Implements WorkshopService with no local caching: every call goes to the request layer, and
 * results reach callers only through callbacks because every service method returns void. The
 * methods share one template but differ in what they deliver. Some unwrap getResult() on success,
 * some pass the whole ApiResponse after an isSuccess check, and some pass any non-null response
 * straight to onApiSuccess.
 */
public class WorkshopRemoteSource implements WorkshopService {

    /**
     * Request layer used by every task. It is created once per instance in the constructor and
     * declared as ApiClient, so each request method called below must be declared on that
     * interface for the class to compile.
     */
    private ApiClient api;
    /**
     * Used only by getCookies to reach SharedPreferences. Each anonymous task holds a reference to
     * this outer instance, so the Context stays reachable until every running task has finished.
     */
    private Context context;
    /**
     * Static, so it is initialised when the class loads, which requires Engine.getInstance() to be
     * usable by then. Tasks from all instances queue here, and this executor's policy decides
     * whether requests run in parallel or one after another.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    /**
     * Name of the preferences file that holds the cookie entries. It is opened with MODE_PRIVATE
     * on every getCookies call rather than being cached.
     */
    private final String prefsName = "user_cookie";

    /**
     * Each instance creates its own WorkshopApiImpl. The given context is stored as is and must
     * stay valid for as long as requests that need cookies can still be issued.
     */
    public WorkshopRemoteSource(Context context) {
        this.context = context;
        this.api = new WorkshopApiImpl();
    }

    // Stored cookies that are sent along with the authenticated requests.
    public Map<String, String> getCookies() {
        // Looked up again on every call, so cookies written between two requests are seen by the
        // next one. When reached from runInBackground, this runs on an executor thread, not the
        // main thread.
        SharedPreferences pre = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // getAll is typed Map<String, ?>, and the cast to Map<String, String> is unchecked. Code
        // that writes to this file should store only String values. The null branch hands null,
        // not an empty map, to the request methods.
        return pre == null ? null : (Map<String, String>) pre.getAll();
    }

    /**
     * Requests one page of the work-room list without cookies. On success the callback gets only
     * the unwrapped WorkRoomListResult, and on failure it gets the server's code and message. The
     * method returns at once; the outcome arrives later on the main thread.
     */
    @Override
    public void getWorkRoomList(int page, int pageSize, final ApiCallback2<WorkRoomListResult> callback) {
        // A fresh anonymous task is built on every call because an AsyncTask instance can be
        // executed only once. page and pageSize are captured as effectively final parameters.
        AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>>() {
            // A plain helper, not an AsyncTask override, reached only through doInBackground on an
            // executor thread. If the callback is already canceled it returns null without sending
            // anything, and onResult then takes the null path.
            protected ApiResponse<WorkRoomListResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.getWorkRoomList(page, pageSize);
            }

            // Runs on the main thread via onPostExecute. The second cancel check drops a result if
            // the caller canceled while the request was in flight. With a null callback the
            // request still runs, but its result is discarded.
            protected void onResult(ApiResponse<WorkRoomListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // A null response, either from the request layer or from the pre-request
                    // cancel check, becomes onApiFailure(502) with a fixed message. A non-null
                    // response is split on isSuccess. For example, a response with isSuccess
                    // false, code 401 and message m leads to onApiFailure(401, m), not to
                    // onApiSuccess.
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            // Connects AsyncTask's background hook to the helper, so the network call never blocks
            // the main thread.
            @Override
            protected ApiResponse<WorkRoomListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            // onPostExecute is called on the main thread, so callbacks may update views directly
            // from onApiSuccess or onApiFailure.
            @Override
            protected void onPostExecute(ApiResponse<WorkRoomListResult> result) {
                onResult(result);
            }
        };
        // Submits to the shared executor instead of AsyncTask's default serial queue. The empty
        // Void array matches the params, which the task never reads.
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Calls getWorkRoomWorkHotestList for page paged, without cookies, and unwraps
     * WorkRoomWorkListResult on success. No page size is passed, unlike getWorkRoomWorksPaged,
     * which uses getWorkRoomWorkNewestList with an explicit size.
     */
    @Override
    public void getWorkRoomWorks(int paged, final ApiCallback2<WorkRoomWorkListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomWorkListResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomWorkListResult>>() {
            protected ApiResponse<WorkRoomWorkListResult> runInBackground(Void... params) {
                // The cancel check runs first, so a caller that canceled before the task started
                // costs no network traffic.
                if (callback != null && callback.isCanceled()) return null;
                return api.getWorkRoomWorkHotestList(paged);
            }

            protected void onResult(ApiResponse<WorkRoomWorkListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // The null response maps to code 502, which callers see the same way as a
                    // server-side failure code.
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomWorkListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomWorkListResult> result) {
                onResult(result);
            }
        };
        // The call returns before any network activity; the callback fires later on the main
        // thread.
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Sends workshopId, type, page and pageSize together with the stored cookies. On success only
     * the inner PersonalWorksListResult reaches the callback.
     */
    @Override
    public void getWorkshopWorks(long workshopId, int type, int page, int pageSize, final ApiCallback2<PersonalWorksListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<PersonalWorksListResult>> task = new AsyncTask<Void, Void, ApiResponse<PersonalWorksListResult>>() {
            protected ApiResponse<PersonalWorksListResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // getCookies is evaluated here, after the cancel check and on the worker thread.
                // The cookie map therefore reflects the preferences at send time, not at the
                // moment getWorkshopWorks was called.
                return api.getWorkshopWorksList(workshopId, type, page, pageSize, getCookies());
            }

            protected void onResult(ApiResponse<PersonalWorksListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        // Failure forwards getCode and getMsg unchanged, so the caller sees the
                        // server's own error values rather than a code chosen here.
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<PersonalWorksListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<PersonalWorksListResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Requests one page of a workshop's member list, with page number paged and page size size,
     * sending cookies. On success it unwraps WorkRoomMemebersResult.
     */
    @Override
    public void getWorkRoomMembers(long workshopId, int paged, int size, final ApiCallback2<WorkRoomMemebersResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomMemebersResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomMemebersResult>>() {
            protected ApiResponse<WorkRoomMemebersResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // A canceled callback stops the request before both the preference read and the
                // network call.
                return api.getWorkRoomMemberList(workshopId, paged, size, getCookies());
            }

            protected void onResult(ApiResponse<WorkRoomMemebersResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomMemebersResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomMemebersResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Requests one page of users for the invite list of workshopId, with cookies. On success the
     * callback receives the unwrapped UserInfoItems.
     */
    @Override
    public void getInviteUsers(long workshopId, int page, final ApiCallback2<UserInfoItems> callback) {
        AsyncTask<Void, Void, ApiResponse<UserInfoItems>> task = new AsyncTask<Void, Void, ApiResponse<UserInfoItems>>() {
            protected ApiResponse<UserInfoItems> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // No page size is passed; the request layer decides how many users a page holds.
                return api.getInviteUsers(workshopId, page, getCookies());
            }

            protected void onResult(ApiResponse<UserInfoItems> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<UserInfoItems> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<UserInfoItems> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Sends a member-type change for userId in workshopId, with cookies. The request layer returns
     * a BaseRespone rather than an ApiResponse, so there is no isSuccess check. Any non-null body
     * goes to onApiSuccess, and callers must read the body to tell whether the change was
     * accepted.
     */
    @Override
    public void setMemberType(final long workshopId, final long userId, final int type, final ApiCallback2<BaseRespone> callback) {
        // The task's result type is BaseRespone, so onResult below has no success and failure
        // split.
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            protected BaseRespone runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // The parameters are declared final and captured by the anonymous task; type is
                // sent exactly as given, with no range check here.
                return api.postMemberGrant(workshopId, userId, type, getCookies());
            }

            protected void onResult(BaseRespone result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // Only a null body counts as failure here. A request the server rejected still
                    // arrives through onApiSuccess with that body.
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected BaseRespone doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Asks the server to recommend resourceId to userId within workshopId, with cookies. The
     * callback receives the whole ApiResponse, not its inner result, but only when isSuccess is
     * true. Otherwise it gets the code and message.
     */
    @Override
    public void recommendWorkshopResource(final long workshopId, final long userId, final long resourceId, final ApiCallback2<ApiResponse> callback) {
        // Uses the raw ApiResponse type, so the callback is ApiCallback2<ApiResponse> and no
        // payload type is fixed here.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.recommendResourceToMember(workshopId, userId, resourceId, getCookies());
            }

            protected void onResult(ApiResponse result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        // Success passes the response object itself, which lets the caller read
                        // fields beyond the inner result.
                        if (result.isSuccess()) callback.onApiSuccess(result);
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Sends an invitation for userId to join workshopId, with cookies. As with setMemberType, any
     * non-null BaseRespone is delivered as success, whatever the server's verdict.
     */
    @Override
    public void inviteMember(final long workshopId, final long userId, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            protected BaseRespone runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.postMemberInvitation(workshopId, userId, getCookies());
            }

            protected void onResult(BaseRespone result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // Only a missing body triggers onApiFailure(502); the body's own status is
                    // left for the callback to check.
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected BaseRespone doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Requests that the signed-in user, identified by the sent cookies, leave workshopId. A
     * non-null BaseRespone goes to onApiSuccess unchecked.
     */
    @Override
    public void exitWorkshop(final long workshopId, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            protected BaseRespone runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // Only workshopId is sent besides the cookies; no user id is passed for this
                // request.
                return api.exitStudio(workshopId, getCookies());
            }

            protected void onResult(BaseRespone result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected BaseRespone doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Posts a bulletin with title, content and the top value, with cookies. The raw ApiResponse
     * goes to onApiSuccess whenever it is non-null, with no isSuccess check.
     */
    @Override
    public void publishWorkshopBulletin(final long workshopId, final String title, final String content, final int top, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // title and content are passed through unvalidated; null or empty strings reach
                // the request layer as given.
                return api.addNotice(workshopId, title, content, top, getCookies());
            }

            protected void onResult(ApiResponse result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // There is no isSuccess branch, unlike deleteWorkshopBulletin, so a
                    // server-side error still arrives through onApiSuccess and must be checked by
                    // the caller.
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Takes no query parameters and sends no cookies. On success it unwraps WorkRoomMainPageResult
     * for the callback.
     */
    @Override
    public void getWorkRoomMainPage(final ApiCallback2<WorkRoomMainPageResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomMainPageResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomMainPageResult>>() {
            protected ApiResponse<WorkRoomMainPageResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // The whole request is one parameterless call, so repeated calls differ only in
                // timing.
                return api.getWorkRoomMainPageList();
            }

            protected void onResult(ApiResponse<WorkRoomMainPageResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomMainPageResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomMainPageResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Searches users by key for page page, with cookies, through getInviteSearchUsers. On success
     * only the inner UserResult is delivered.
     */
    @Override
    public void getUserByName(final String key, final int page, final ApiCallback2<UserResult> callback) {
        AsyncTask<Void, Void, ApiResponse<UserResult>> task = new AsyncTask<Void, Void, ApiResponse<UserResult>>() {
            // The varargs parameter is named voids here instead of params, but it is just as
            // unused.
            protected ApiResponse<UserResult> runInBackground(Void... voids) {
                if (callback != null && callback.isCanceled()) return null;
                // key is sent as given, so a null or empty key reaches the request layer
                // unchanged.
                return api.getInviteSearchUsers(key, page, getCookies());
            }

            protected void onResult(ApiResponse<UserResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<UserResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<UserResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Searches work rooms by key, userId and page without sending cookies. The callback is typed
     * for the whole ApiResponse<WorkRoomListResult>, and any non-null response is delivered as
     * success.
     */
    @Override
    public void searchWorkRooms(final String key, final long userId, final int page, final ApiCallback2<ApiResponse<WorkRoomListResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>>() {
            protected ApiResponse<WorkRoomListResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // userId is passed explicitly because this request carries no cookie map.
                return api.getSearchWorkRoom(key, userId, page);
            }

            protected void onResult(ApiResponse<WorkRoomListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // Without an isSuccess check here, the caller must inspect the response to
                    // tell server failure from success.
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomListResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Calls getWorkRoomWorkNewestList with pageNum and pageSize, without cookies. On success it
     * unwraps WorkRoomWorkListResult, the same type getWorkRoomWorks delivers.
     */
    @Override
    public void getWorkRoomWorksPaged(int pageNum, int pageSize, final ApiCallback2<WorkRoomWorkListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomWorkListResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomWorkListResult>>() {
            protected ApiResponse<WorkRoomWorkListResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // pageNum and pageSize are not declared final but are effectively final, which the
                // anonymous class requires to capture them.
                return api.getWorkRoomWorkNewestList(pageNum, pageSize);
            }

            protected void onResult(ApiResponse<WorkRoomWorkListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomWorkListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomWorkListResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Requests one page of bulletins for workshopId, with cookies. On success the callback gets
     * only the unwrapped WorkshopBulletinResult.
     */
    @Override
    public void getWorkshopBulletin(final long workshopId, final int pageNum, final int pageSize, final ApiCallback2<WorkshopBulletinResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkshopBulletinResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkshopBulletinResult>>() {
            protected ApiResponse<WorkshopBulletinResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // Both paging values pass through unchanged; zero or negative values are not
                // rejected here.
                return api.getBulletinList(workshopId, pageNum, pageSize, getCookies());
            }

            protected void onResult(ApiResponse<WorkshopBulletinResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkshopBulletinResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkshopBulletinResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Answers an invitation to workshopId with the given verify value, with cookies. A non-null
     * BaseRespone is delivered as success without any status check.
     */
    @Override
    public void replyWorkshopInvitation(final long workshopId, final int verify, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            protected BaseRespone runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // verify is sent as given; its accepted values are decided by the request layer
                // and server.
                return api.verifyInvitation(workshopId, verify, getCookies());
            }

            protected void onResult(BaseRespone result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected BaseRespone doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Requests one page of recommended resources for userId in workshopId, without cookies. The
     * whole ApiResponse goes to onApiSuccess when isSuccess holds, and failures forward the code
     * and message.
     */
    @Override
    public void getRecommendResources(final long workshopId, final long userId, final int page, final ApiCallback2<ApiResponse<WorkshopRecommendResourceResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkshopRecommendResourceResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkshopRecommendResourceResult>>() {
            protected ApiResponse<WorkshopRecommendResourceResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // The user is identified by the userId argument here rather than by a cookie map.
                return api.getRecommendResource(workshopId, userId, page);
            }

            protected void onResult(ApiResponse<WorkshopRecommendResourceResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        // Delivering the full response rather than getResult() keeps the
                        // response's extra fields available to the caller.
                        if (result.isSuccess()) callback.onApiSuccess(result);
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkshopRecommendResourceResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkshopRecommendResourceResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Removes userId from workshopId, with cookies. The outcome is reported as for the other
     * BaseRespone calls: non-null means onApiSuccess, and null means onApiFailure(502).
     */
    @Override
    public void removeStudioMember(final long workshopId, final long userId, final ApiCallback2<BaseRespone> callback) {
        AsyncTask<Void, Void, BaseRespone> task = new AsyncTask<Void, Void, BaseRespone>() {
            protected BaseRespone runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // Both ids are sent as given; nothing here stops a caller from passing its own
                // user id.
                return api.removeMember(workshopId, userId, getCookies());
            }

            protected void onResult(BaseRespone result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected BaseRespone doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(BaseRespone result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Sends the stored cookies. It unwraps the result on success and forwards the code and
     * message on failure.
     */
    @Override
    public void getStudioManagerInfo(final long workshopId, final ApiCallback2<WorkShopStudioManagerInfoResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkShopStudioManagerInfoResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkShopStudioManagerInfoResult>>() {
            protected ApiResponse<WorkShopStudioManagerInfoResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // The request goes through getMemberGrantEdit with the workshop id and cookies,
                // only after the cancel check has passed.
                return api.getMemberGrantEdit(workshopId, getCookies());
            }

            protected void onResult(ApiResponse<WorkShopStudioManagerInfoResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        // Only the inner WorkShopStudioManagerInfoResult is handed to
                        // onApiSuccess, so callers do not see the response's code or message on
                        // success.
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkShopStudioManagerInfoResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkShopStudioManagerInfoResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Checks create permission using only the stored cookies. Any non-null
     * ApiResponse<WorkshopCreatePermissionResult> is delivered whole as success, with no isSuccess
     * check.
     */
    @Override
    public void getCreatePermission(final ApiCallback2<ApiResponse<WorkshopCreatePermissionResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkshopCreatePermissionResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkshopCreatePermissionResult>>() {
            protected ApiResponse<WorkshopCreatePermissionResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // No arguments besides the cookie map are sent, so the answer depends on the
                // cookies alone.
                return api.getCreatePermission(getCookies());
            }

            protected void onResult(ApiResponse<WorkshopCreatePermissionResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // The caller must read the response's success flag itself, because a failed
                    // check still arrives through onApiSuccess.
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkshopCreatePermissionResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkshopCreatePermissionResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Calls getWorkRoomHotSortList with pageNum and pageSize, without cookies. It unwraps
     * WorkRoomListResult on success, the same type that getWorkRoomList and getWorkRoomListForUser
     * deliver.
     */
    @Override
    public void getWorkRoomListPaged(int pageNum, int pageSize, final ApiCallback2<WorkRoomListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>>() {
            protected ApiResponse<WorkRoomListResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // This list is requested without cookies, so the same parameters should give the
                // same page for any signed-in user.
                return api.getWorkRoomHotSortList(pageNum, pageSize);
            }

            protected void onResult(ApiResponse<WorkRoomListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomListResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Calls getSubscribeList for userId with pageNum and pageSize, sending cookies as well as the
     * explicit user id. On success it unwraps WorkRoomListResult.
     */
    @Override
    public void getWorkRoomListForUser(long userId, int pageNum, int pageSize, final ApiCallback2<WorkRoomListResult> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkRoomListResult>>() {
            protected ApiResponse<WorkRoomListResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // userId and the cookie map are both sent, and getCookies is read here on the
                // worker thread.
                return api.getSubscribeList(userId, pageNum, pageSize, getCookies());
            }

            protected void onResult(ApiResponse<WorkRoomListResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result.getResult());
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkRoomListResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkRoomListResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Deletes bulletinId from workshopId, with cookies. Unlike publishWorkshopBulletin, it checks
     * isSuccess, so a rejected delete arrives at onApiFailure with the server's code and message.
     */
    @Override
    public void deleteWorkshopBulletin(final long workshopId, final long bulletinId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.deleteBulletin(workshopId, bulletinId, getCookies());
            }

            protected void onResult(ApiResponse result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        // Success hands over the raw ApiResponse; no typed payload is extracted.
                        if (result.isSuccess()) callback.onApiSuccess(result);
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Fetches details for workshopId, with cookies. Any non-null ApiResponse<WorkshopInfoResult>
     * goes whole to onApiSuccess, with no isSuccess check.
     */
    @Override
    public void getWorkshopInfo(long workshopId, final ApiCallback2<ApiResponse<WorkshopInfoResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkshopInfoResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkshopInfoResult>>() {
            protected ApiResponse<WorkshopInfoResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // workshopId is effectively final, which is why it can be captured without the
                // final keyword.
                return api.getWorkshopInfo(workshopId, getCookies());
            }

            protected void onResult(ApiResponse<WorkshopInfoResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    // Server-reported failures are not split out here, so the callback must check
                    // the response before reading its result.
                    if (result != null) callback.onApiSuccess(result);
                    else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkshopInfoResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkshopInfoResult> result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Calls subscribeWorkshop for workshopId, with cookies. The whole ApiResponse is delivered
     * only when isSuccess holds; otherwise the server's code and message go to onApiFailure.
     */
    @Override
    public void followWorkshop(final long workshopId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // Repeating the call sends the request again; this class keeps no record of
                // current subscriptions.
                return api.subscribeWorkshop(workshopId, getCookies());
            }

            protected void onResult(ApiResponse result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result);
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Calls unsubscribeWorkshop with the same response handling as followWorkshop, so the two can
     * share one callback type.
     */
    @Override
    public void unfollowWorkshop(final long workshopId, final ApiCallback2<ApiResponse> callback) {
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {
            protected ApiResponse runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                // The cancel check comes first, so a canceled unfollow never reaches the server.
                return api.unsubscribeWorkshop(workshopId, getCookies());
            }

            protected void onResult(ApiResponse result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        if (result.isSuccess()) callback.onApiSuccess(result);
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                onResult(result);
            }
        };
        task.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Requests recommendation counts for workshopId, with cookies. The whole
     * ApiResponse<WorkshopRecommendCountResult> reaches onApiSuccess only when isSuccess is true.
     */
    @Override
    public void getRecommendCount(final long workshopId, final ApiCallback2<ApiResponse<WorkshopRecommendCountResult>> callback) {
        AsyncTask<Void, Void, ApiResponse<WorkshopRecommendCountResult>> task = new AsyncTask<Void, Void, ApiResponse<WorkshopRecommendCountResult>>() {
            protected ApiResponse<WorkshopRecommendCountResult> runInBackground(Void... params) {
                if (callback != null && callback.isCanceled()) return null;
                return api.getRecommendCount(workshopId, getCookies());
            }

            protected void onResult(ApiResponse<WorkshopRecommendCountResult> result) {
                if (callback != null && callback.isCanceled()) return;
                if (callback != null) {
                    if (result != null) {
                        // Passing the full response on success keeps its code and message
                        // available alongside the counts.
                        if (result.isSuccess()) callback.onApiSuccess(result);
                        else callback.onApiFailure(result.getCode(), result.getMsg());
                    } else callback.onApiFailure(502, "连接服务器失败");
                }
            }

            @Override
            protected ApiResponse<WorkshopRecommendCountResult> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ApiResponse<WorkshopRecommendCountResult> result) {
                onResult(result);
            }
        };
        // As with every method here, this returns immediately and hands back no task handle. The
        // only way to stop delivery is the callback's isCanceled flag, which is checked before
        // sending and before delivery.
        task.executeOnExecutor(executor, new Void[0]);
    }

}
