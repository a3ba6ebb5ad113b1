/*
 * Declares the asynchronous workshop calls: listing and searching work rooms, members, works,
 * bulletins and recommended resources, and changing members, bulletins and follow state. Each call
 * takes its inputs and an ApiCallback2. Calls typed with BaseRespone answer with that object. The
 * other writes answer with a raw ApiResponse. Reads answer with their result type, or with an
 * ApiResponse around it.
 */
package com.selbezo.core.callback;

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
import com.selbezo.netapi.response.ApiResponse;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.WorkshopRemoteSource makes them.
 */
public interface WorkshopService {

    void getWorkRoomList(int page, int pageSize, ApiCallback2<WorkRoomListResult> callback);

    /**
     * Takes only a page number. getWorkRoomWorksPaged answers with the same result type but also
     * takes an explicit pageSize.
     */
    void getWorkRoomWorks(int paged, ApiCallback2<WorkRoomWorkListResult> callback);

    void getWorkshopWorks(long workshopId, int type, int page, int pageSize, ApiCallback2<PersonalWorksListResult> callback);

    /**
     * paged and size page the member list of the workshop given by workshopId.
     */
    void getWorkRoomMembers(long workshopId, int paged, int size, ApiCallback2<WorkRoomMemebersResult> callback);

    void getInviteUsers(long workshopId, int page, ApiCallback2<UserInfoItems> callback);

    /**
     * type is passed through as an int, and the returned BaseRespone carries the outcome of the
     * change.
     */
    void setMemberType(long workshopId, long userId, int type, ApiCallback2<BaseRespone> callback);

    void recommendWorkshopResource(long workshopId, long userId, long resourceId, ApiCallback2<ApiResponse> callback);

    void inviteMember(long workshopId, long userId, ApiCallback2<BaseRespone> callback);

    void exitWorkshop(long workshopId, ApiCallback2<BaseRespone> callback);

    /**
     * top is passed through unchanged as an int, together with the title and content.
     */
    void publishWorkshopBulletin(long workshopId, String title, String content, int top, ApiCallback2<ApiResponse> callback);

    void getWorkRoomMainPage(ApiCallback2<WorkRoomMainPageResult> callback);

    void getUserByName(String key, int page, ApiCallback2<UserResult> callback);

    /**
     * The callback receives the ApiResponse around WorkRoomListResult, unlike getWorkRoomList and
     * its paged variants, whose callbacks get the list itself.
     */
    void searchWorkRooms(String key, long userId, int page, ApiCallback2<ApiResponse<WorkRoomListResult>> callback);

    void getWorkRoomWorksPaged(int pageNum, int pageSize, ApiCallback2<WorkRoomWorkListResult> callback);

    void getWorkshopBulletin(long workshopId, int pageNum, int pageSize, ApiCallback2<WorkshopBulletinResult> callback);

    /**
     * verify is passed through as given, and the outcome comes back as a BaseRespone.
     */
    void replyWorkshopInvitation(long workshopId, int verify, ApiCallback2<BaseRespone> callback);

    void getRecommendResources(long workshopId, long userId, int page, ApiCallback2<ApiResponse<WorkshopRecommendResourceResult>> callback);

    void removeStudioMember(long workshopId, long userId, ApiCallback2<BaseRespone> callback);

    void getStudioManagerInfo(long workshopId, ApiCallback2<WorkShopStudioManagerInfoResult> callback);

    /**
     * Takes no input besides the callback. The permission result arrives wrapped in ApiResponse.
     */
    void getCreatePermission(ApiCallback2<ApiResponse<WorkshopCreatePermissionResult>> callback);

    void getWorkRoomListPaged(int pageNum, int pageSize, ApiCallback2<WorkRoomListResult> callback);

    void getWorkRoomListForUser(long userId, int pageNum, int pageSize, ApiCallback2<WorkRoomListResult> callback);

    void deleteWorkshopBulletin(long workshopId, long bulletinId, ApiCallback2<ApiResponse> callback);

    void getWorkshopInfo(long workshopId, ApiCallback2<ApiResponse<WorkshopInfoResult>> callback);

    void followWorkshop(long workshopId, ApiCallback2<ApiResponse> callback);

    void unfollowWorkshop(long workshopId, ApiCallback2<ApiResponse> callback);

    /**
     * The count arrives wrapped in ApiResponse, as with getWorkshopInfo and getRecommendResources.
     */
    void getRecommendCount(long workshopId, ApiCallback2<ApiResponse<WorkshopRecommendCountResult>> callback);

}
