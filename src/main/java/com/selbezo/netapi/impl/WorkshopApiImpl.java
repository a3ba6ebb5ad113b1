/*
 * Wraps the studio endpoints of a remote server, one method per endpoint. Each method builds a
 * resource path, turns it into a full URL with HttpEngine.resourceUrl, and passes the URL with a
 * Gson TypeToken-derived Type to the shared HttpEngine singleton. Reads go through getObject with
 * the arguments packed into hyphen-separated path segments, while writes go through postObject
 * with the arguments as a string map. The parsed object is cast to the declared return type. On
 * failure, a method either returns null or returns an ApiResponse built with HTTP 502 and a fixed
 * message, and which one it does differs from method to method, so callers must handle both.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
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
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Has no per-call state apart from the engine reference, so one instance can serve many calls; any
 * thread-safety depends on HttpEngine.
 */
public class WorkshopApiImpl implements ApiClient {

    /**
     * Every request in the class goes through this one engine instance, taken once when the object
     * is created.
     */
    private HttpEngine apiClient = HttpEngine.getInstance();

    /**
     * Posts studioId, memberUserId and managerType as strings, for example managerType 2 becomes
     * "2". Returns the parsed BaseRespone, or null when postObject throws IOException, so callers
     * must null-check.
     */
    @Override
    public BaseRespone postMemberGrant(final long studioId, final long memberUserId, final int managerType, final Map<String, String> headers) {
        final Type type = (new TypeToken<BaseRespone>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("memberUserId", String.valueOf(memberUserId));
            params.put("managerType", String.valueOf(managerType));

            // The format string has no specifiers, so String.format returns the path unchanged.
            String path = String.format("/studio/members/grant");
            String url = HttpEngine.resourceUrl(path);

            return (BaseRespone) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopMemberGrant error: " + e);
        }

        return null;
    }

    /**
     * The member id goes under the key "userId" here, unlike the "memberUserId" key used by the
     * grant and remove calls. An IOException is logged and yields null.
     */
    @Override
    public BaseRespone postMemberInvitation(final long studioId, final long memberUserId, final Map<String, String> headers) {
        final Type type = (new TypeToken<BaseRespone>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("userId", String.valueOf(memberUserId));

            String path = String.format("/studio/members/invitation");
            String url = HttpEngine.resourceUrl(path);

            return (BaseRespone) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopInvitation error: " + e);
        }

        return null;
    }

    /**
     * Sends only the studio id; the user who leaves is whoever the passed headers identify to the
     * server. Returns null on IOException.
     */
    @Override
    public BaseRespone exitStudio(long studioId, final Map<String, String> headers) {
        final Type type = (new TypeToken<BaseRespone>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));

            String path = String.format("/studio/members/exit");
            String url = HttpEngine.resourceUrl(path);

            return (BaseRespone) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopAddNotice error: " + e);
        }

        return null;
    }

    /**
     * Takes no arguments and sends no headers, because the path is fixed and getObject is called
     * without a header map.
     */
    @Override
    public ApiResponse<WorkRoomMainPageResult> getWorkRoomMainPageList() {
        final Type type = (new TypeToken<ApiResponse<WorkRoomMainPageResult>>() {
        }).getType();
        try {
            String url = HttpEngine.resourceUrl("/studio/index.html");

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkRoomMainPageList error: " + e);
            return new ApiResponse<WorkRoomMainPageResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * The page size is fixed at 20 in the path, so page 3 requests
     * "/studio/resources/hotList-3-20.html".
     */
    @Override
    public ApiResponse<WorkRoomWorkListResult> getWorkRoomWorkHotestList(int page) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomWorkListResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/resources/hotList-%d-20.html", page);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkRoomWorkHotestList error: " + e);
            return new ApiResponse<WorkRoomWorkListResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Only page goes into the path, for example page 2 gives "/studio/list-2-20-.html"; the
     * trailing hyphen leaves the last segment empty.
     */
    @Override
    public ApiResponse<WorkRoomListResult> getWorkRoomList(int uid, int page) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomListResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/list-%d-20-.html", page);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkRoomList error: " + e);
            return new ApiResponse<WorkRoomListResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * When resourceType is above zero it becomes its own segment, otherwise that segment is empty.
     * For studioId 7, page 1 and pageSize 20, type 3 gives "/studio/resources/list-3-7-1-20.html"
     * and type 0 gives "/studio/resources/list--7-1-20.html".
     */
    @Override
    public ApiResponse<PersonalWorksListResult> getWorkshopWorksList(long studioId, int resourceType, int page, int pageSize,
                                                                           Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<PersonalWorksListResult>>() {
        }).getType();

        // The path and URL are built before the try, so the catch covers only the request.
        String path = String.format("/studio/resources/list-%s-%d-%d-%d.html",
                resourceType > 0 ? resourceType+"" : "", studioId, page, pageSize);
        String url = HttpEngine.resourceUrl(path);
        try {
            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getWorkshopWorksList error: " + e);
            return new ApiResponse<PersonalWorksListResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * The caller sets the page size through number, for example studio 5, page 1, number 30 gives
     * "/studio/members/list-5-1-30.html".
     */
    @Override
    public ApiResponse<WorkRoomMemebersResult> getWorkRoomMemberList(long studioId, int page, int number, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomMemebersResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/members/list-%d-%d-%d.html",studioId,page, number );
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkShopMemebersList error: " + e);
            return new ApiResponse<WorkRoomMemebersResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Positional specifiers put studioId first and page second, with the page size fixed at 20,
     * for example studio 9, page 2 gives "/studio/members/getInviteUsers-9-2-20.html".
     */
    @Override
    public ApiResponse<UserInfoItems> getInviteUsers(long studioId, int page, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<UserInfoItems>>() {
        }).getType();
        try {
            String path = String.format("/studio/members/getInviteUsers-%1$d-%2$d-20.html", studioId, page);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkShopInviteUsers error: " + e);
            return new ApiResponse<UserInfoItems>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Unlike most reads here, an IOException yields null rather than a 502 response, and no
     * headers are sent. The path order is studio, user, page, then a fixed size of 20.
     */
    @Override
    public ApiResponse<WorkshopRecommendResourceResult> getRecommendResource(long studioId, long userId, int page){
        final Type type = (new TypeToken<ApiResponse<WorkshopRecommendResourceResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/members/recommendListByUser-%d-%d-%d-20.html",
                    studioId, userId, page);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getRecommendResource error: " + e);
            return null;
        }
    }

    /**
     * The resource id is posted under the key "resourcesId". The raw ApiResponse type means the
     * body is parsed without a typed payload. Returns null on IOException.
     */
    @Override
    public ApiResponse recommendResourceToMember(long studioId, long userId, long resourceId, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse>() {
        }).getType();

        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("memberUserId", String.valueOf(userId));
            params.put("resourcesId", String.valueOf(resourceId));

            String url = HttpEngine.resourceUrl("/studio/members/recommend");

            return (ApiResponse) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "recommendResource error: " + e);
            return null;
        }
    }

    /**
     * String.valueOf on a null title or content yields the text "null" rather than skipping the
     * field. isTop is sent under the key "topest" as its decimal string, for example 1 becomes
     * "1". Returns null on IOException.
     */
    @Override
    public ApiResponse addNotice(long studioId, String title, String content, int isTop, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("title", String.valueOf(title));
            params.put("content", String.valueOf(content));
            params.put("topest", String.valueOf(isTop));

            String url = HttpEngine.resourceUrl("/studio/notice/addNotice");

            return (ApiResponse) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopAddNotice error: " + e);
        }

        return null;
    }

    /**
     * The keyword goes into the path as given by %s, for example "li" with page 1 gives
     * "/studio/members/invite/search-li-1_cache.html". Only the URL lookup and the request are
     * inside the try.
     */
    @Override
    public ApiResponse<UserResult> getInviteSearchUsers(String keyWord, int page, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<UserResult>>() {
        }).getType();
        String path = String.format("/studio/members/invite/search-%s-%d_cache.html", keyWord, page);
        try {
            String url = HttpEngine.resourceUrl(path);
            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getWorkshopSubscribeList error: " + e);
            return new ApiResponse<UserResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Returns null on any exception rather than a 502 response, so callers must null-check.
     */
    @Override
    public ApiResponse<WorkRoomListResult> getSearchWorkRoom(String keyword, long userId, int page) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomListResult>>() {
        }).getType();
        try {
            String path;

            // A negative userId picks the first form, for example keyword "abc" and page 2 give
            // "/studio/search-abc-2_cache.html".
            if(userId <0L){
                path= String.format("/studio/search-%s-%d_cache.html", keyword, page);
            }else{
                path= String.format("/studio/search-%s-%d_cache", keyword, userId, page);
            }
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getSearchWorkRoom error: " + e);
            return null;
        }
    }

    /**
     * Reads the permission result for whoever the headers identify, and returns null when the
     * request throws IOException.
     */
    @Override
    public ApiResponse<WorkshopCreatePermissionResult> getCreatePermission(final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<WorkshopCreatePermissionResult>>() {
        }).getType();
        try {
            String url = HttpEngine.resourceUrl("/studio/createpermission");

            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getWorkShopCreatePermission error: " + e);
        }

        return null;
    }

    /**
     * Posts the integer verify as a string under "verify" along with the studio id. Returns null
     * on IOException.
     */
    @Override
    public BaseRespone verifyInvitation(long studioId, int verify, final Map<String, String> headers) {
        final Type type = (new TypeToken<BaseRespone>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("verify", String.valueOf(verify));

            String path = String.format("/studio/members/verify");
            String url = HttpEngine.resourceUrl(path);

            return (BaseRespone) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopInvitationVerify error: " + e);
        }

        return null;
    }

    /**
     * Posts the studio and member ids with the same keys as the grant call, and returns null on
     * IOException.
     */
    @Override
    public BaseRespone removeMember(long studioId, long memberUserId, final Map<String, String> headers) {
        final Type type = (new TypeToken<BaseRespone>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("memberUserId", String.valueOf(memberUserId));

            String path = String.format("/studio/members/remove");
            String url = HttpEngine.resourceUrl(path);

            return (BaseRespone) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopRemoveMember error: " + e);
        }

        return null;
    }

    /**
     * A negative timestamp leaves the last segment empty, and otherwise appends it. For page 1,
     * timestamp -1 gives "/studio/resources/listWithPublishTime-1-20-.html" and timestamp 1000
     * gives ".../listWithPublishTime-1-20-1000.html".
     */
    @Override
    public ApiResponse<WorkRoomWorkListResult> getWorkRoomWorkNewestList(int page, int timestamp) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomWorkListResult>>() {
        }).getType();
        try {
            String path;
            if(timestamp<0){
                path= String.format("/studio/resources/listWithPublishTime-%d-20-.html", page);
            }else{
                path= String.format("/studio/resources/listWithPublishTime-%d-20-%d.html", page,timestamp);
            }
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkRoomWorkNewestList error: " + e);
            return new ApiResponse<WorkRoomWorkListResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Path segments are studio, page and size in that order, for example 4, 1, 10 gives
     * "/studio/notice/allList-4-1-10.html". Path and URL are built before the try.
     */
    @Override
    public ApiResponse<WorkshopBulletinResult> getBulletinList(long studioId, int page, int size,final Map<String, String> headers){
        final Type type = (new TypeToken<ApiResponse<WorkshopBulletinResult>>() {
        }).getType();
        String path = String.format("/studio/notice/allList-%d-%d-%d.html",studioId, page, size);
        String url = HttpEngine.resourceUrl(path);
        try {
            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getWorkshopBulletinList error: " + e);
            return new ApiResponse<WorkshopBulletinResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Although it is a read, it returns null on IOException instead of a 502 response. The path
     * carries only the studio id with the "_cache.html" suffix.
     */
    @Override
    public ApiResponse<WorkShopStudioManagerInfoResult> getMemberGrantEdit(long studioId,final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<WorkShopStudioManagerInfoResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/members/grantEdit-%d_cache.html",studioId);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "postWorkShopMemberGrantEdit error: " + e);
        }

        return null;
    }

    /**
     * Page comes before sort in the path even though sort is the first parameter, so sort 1, page
     * 3 gives "/studio/hotList-3-20-1.html".
     */
    @Override
    public ApiResponse<WorkRoomListResult> getWorkRoomHotSortList(int sort, int page) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomListResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/hotList-%d-20-%d.html", page, sort);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkRoomHotSortList error: " + e);
            return new ApiResponse<WorkRoomListResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Path segments are studio, page and page size, for example 6, 2, 20 gives
     * "/studio/subscribeList-6-2-20.html". On IOException it returns a 502 ApiResponse.
     */
    @Override
    public ApiResponse<WorkRoomListResult> getSubscribeList(long studioId, int page, int pageSize, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<WorkRoomListResult>>() {
        }).getType();
        String path = String.format("/studio/subscribeList-%d-%d-%d.html", studioId, page, pageSize);
        try {
            String url = HttpEngine.resourceUrl(path);
            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getWorkshopSubscribeList error: " + e);
            return new ApiResponse<WorkRoomListResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Posts studio and notice ids, and on IOException returns a 502 response instead of null, so
     * this write never returns null from its own catch.
     */
    @Override
    public ApiResponse deleteBulletin(long studioId, long noticeId, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));
            params.put("noticeId", String.valueOf(noticeId));

            String url = HttpEngine.resourceUrl("/studio/notice/delNotice");

            return (ApiResponse) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "deleteWorkshopBulletin error: " + e);
            return new ApiResponse<WorkshopInfoResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Catches Exception, so parse or cast failures also come back as the 502 response rather than
     * propagating.
     */
    @Override
    public ApiResponse<WorkshopInfoResult> getWorkshopInfo(long studioId, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse<WorkshopInfoResult>>() {
        }).getType();
        try {
            String path = String.format("/studio/detail-%d.html", studioId);
            String url = HttpEngine.resourceUrl(path);

            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (Exception e) {
            Log.e("WorkshopApiImpl", "getWorkshopInfo error: " + e);
            return new ApiResponse<WorkshopInfoResult>(HttpURLConnection.HTTP_BAD_GATEWAY, "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Posts only the studio id; the subscriber is identified by the headers. IOException yields a
     * 502 response.
     */
    @Override
    public ApiResponse subscribeWorkshop(long studioId, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));

            String url = HttpEngine.resourceUrl("/studio/subscribe");

            return (ApiResponse) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "subscribeWorkshop error: " + e);
            return new ApiResponse<WorkshopInfoResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * Mirrors subscribeWorkshop with the unSubscribe endpoint, and has the same 502 fallback on
     * IOException.
     */
    @Override
    public ApiResponse unsubscribeWorkshop(long studioId, final Map<String, String> headers) {
        final Type type = (new TypeToken<ApiResponse>() {
        }).getType();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("studioId", String.valueOf(studioId));

            String url = HttpEngine.resourceUrl("/studio/unSubscribe");

            return (ApiResponse) apiClient.postObject(url, params, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "unsubscribeWorkshop error: " + e);
            return new ApiResponse<WorkshopInfoResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    /**
     * The studio id goes in a query string rather than a path segment, for example 8 gives
     * "/studio/members/remainOfRecommend?studioId=8". The URL lookup happens inside the try, and a
     * failed request yields a 502 response.
     */
    @Override
    public ApiResponse<WorkshopRecommendCountResult> getRecommendCount(long studioId, final Map<String, String> headers){
        final Type type = (new TypeToken<ApiResponse<WorkshopRecommendCountResult>>() {
        }).getType();

        String path = String.format("/studio/members/remainOfRecommend?studioId=%d", studioId);
        try {
            String url = HttpEngine.resourceUrl(path);
            return (ApiResponse) apiClient.getObject(url, null, type, headers);
        } catch (IOException e) {
            Log.e("WorkshopApiImpl", "getWrokshopRecommendCount error: " + e);
            return new ApiResponse<WorkshopRecommendCountResult>(HttpURLConnection.HTTP_BAD_GATEWAY,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

}
