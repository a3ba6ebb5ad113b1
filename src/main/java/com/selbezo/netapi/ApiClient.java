/*
 * Declares the studio and workshop calls as an interface with no behaviour of its own, so
 * implementations decide transport and parsing. Calls that take a headers map get their request
 * headers from the caller, while the listing calls without one take only ids and paging values.
 * Results come back either as BaseRespone or as ApiResponse, which is typed by a result class or
 * left raw.
 */
package com.selbezo.netapi;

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
import java.util.Map;

public interface ApiClient {

    /**
     * managerType is an int code whose values are not defined here.
     */
    BaseRespone postMemberGrant(long studioId, long memberUserId, int managerType, Map<String, String> headers);

    BaseRespone postMemberInvitation(long studioId, long memberUserId, Map<String, String> headers);

    BaseRespone exitStudio(long studioId, Map<String, String> headers);

    ApiResponse<WorkRoomMainPageResult> getWorkRoomMainPageList();

    ApiResponse<WorkRoomWorkListResult> getWorkRoomWorkHotestList(int page);

    /**
     * Takes the user id as an int, while the other calls here use long ids.
     */
    ApiResponse<WorkRoomListResult> getWorkRoomList(int uid, int page);

    /**
     * Pages by page and pageSize; getWorkRoomMemberList and getBulletinList pass their size as
     * number and size instead.
     */
    ApiResponse<PersonalWorksListResult> getWorkshopWorksList(long studioId, int resourceType, int page, int pageSize, Map<String, String> headers);

    ApiResponse<WorkRoomMemebersResult> getWorkRoomMemberList(long studioId, int page, int number, Map<String, String> headers);

    ApiResponse<UserInfoItems> getInviteUsers(long studioId, int page, Map<String, String> headers);

    ApiResponse<WorkshopRecommendResourceResult> getRecommendResource(long studioId, long userId, int page);

    /**
     * Returns a raw ApiResponse, so the body has no declared type and callers must cast whatever
     * they read from it.
     */
    ApiResponse recommendResourceToMember(long studioId, long userId, long resourceId, Map<String, String> headers);

    /**
     * isTop and verifyInvitation's verify are int codes; this interface fixes no range for either.
     */
    ApiResponse addNotice(long studioId, String title, String content, int isTop, Map<String, String> headers);

    ApiResponse<UserResult> getInviteSearchUsers(String keyWord, int page, Map<String, String> headers);

    ApiResponse<WorkRoomListResult> getSearchWorkRoom(String keyword, long userId, int page);

    ApiResponse<WorkshopCreatePermissionResult> getCreatePermission(Map<String, String> headers);

    BaseRespone verifyInvitation(long studioId, int verify, Map<String, String> headers);

    BaseRespone removeMember(long studioId, long memberUserId, Map<String, String> headers);

    /**
     * Pairs the page with an int timestamp, which holds only values that fit in 32 bits.
     */
    ApiResponse<WorkRoomWorkListResult> getWorkRoomWorkNewestList(int page, int timestamp);

    ApiResponse<WorkshopBulletinResult> getBulletinList(long studioId, int page, int size,Map<String, String> headers);

    ApiResponse<WorkShopStudioManagerInfoResult> getMemberGrantEdit(long studioId,Map<String, String> headers);

    ApiResponse<WorkRoomListResult> getWorkRoomHotSortList(int sort, int page);

    ApiResponse<WorkRoomListResult> getSubscribeList(long studioId, int page, int pageSize, Map<String, String> headers);

    ApiResponse deleteBulletin(long studioId, long noticeId, Map<String, String> headers);

    ApiResponse<WorkshopInfoResult> getWorkshopInfo(long studioId, Map<String, String> headers);

    /**
     * Pairs with unsubscribeWorkshop; both take only the studio id and headers and return a raw
     * ApiResponse.
     */
    ApiResponse subscribeWorkshop(long studioId, Map<String, String> headers);

    ApiResponse unsubscribeWorkshop(long studioId, Map<String, String> headers);

    ApiResponse<WorkshopRecommendCountResult> getRecommendCount(long studioId, Map<String, String> headers);

}
