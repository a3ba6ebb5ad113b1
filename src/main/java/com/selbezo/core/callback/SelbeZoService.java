/*
 * Declares the asynchronous contract for user, login, sign-in, medal, relation and settings
 * requests. Each operation takes its inputs plus an ApiCallback2 typed to the expected payload.
 * Every method except fetchLocalResource returns void, so results reach callers only through that
 * callback. Several methods end in Object varargs whose meaning the implementation decides, so
 * callers and implementation must agree on their order and types. The interface itself imposes no
 * call order.
 */
package com.selbezo.core.callback;

import com.selbezo.model.entity.AccountCancellationResponse;
import com.selbezo.model.entity.FirstEnterAppResult;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.MyCommentResponse;
import com.selbezo.model.entity.ReviewStatusResult;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.SelbeZoTokenResult;
import com.selbezo.model.entity.loginentity.MedalDetailsResult;
import com.selbezo.model.entity.loginentity.MedalListResult;
import com.selbezo.model.entity.loginentity.UserGradeDetailResult;
import com.selbezo.model.entity.loginentity.UserInfoList;
import com.selbezo.model.entity.loginentity.UserMedalResult;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.loginentity.UserWorkCountRespone;
import com.selbezo.model.entity.loginentity.WXRespone;
import com.selbezo.model.entity.sign.MySignRankRespone;
import com.selbezo.model.entity.sign.SignActivityResult;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.model.entity.sign.SignLuckyResult;
import com.selbezo.model.entity.sign.SignRankRespone;
import com.selbezo.model.result.UserDownloadResult;
import com.selbezo.netapi.response.ApiResponse;

import java.util.List;

/**
 * Parameter order is not uniform across this interface. Most methods put the callback last, but
 * fetchSignRank, fetchComments, fetchSignHistoryAll, fetchMySignRank, fetchLoginStatus,
 * fetchLoginFlow, refreshLogin and fetchLoginSession put it first, and fetchSignHistory puts it
 * before a String id.
 */
public interface SelbeZoService {
    /**
     * 查看用户item列表
     */
    public void fetchUserDownloads(final int sourceType, final int userId,
            final long lastId, final int pageSize, final long lastTime,
            ApiCallback2<UserDownloadResult> callback);

    /**
     * The int operation selects the request and params carries its arguments untyped, so the
     * compiler cannot check that params match the chosen operation.
     */
    public void fetchBaseData(final int sourceType, int operation,
            ApiCallback2<BaseRespone> callback, final Object... params);

    /**
     * userId is a long here, while fetchUserDownloads above takes an int userId, so ids beyond int
     * range cannot be passed to that call.
     */
    public void fetchUserState(final int sourceType, final long userId,
            ApiCallback2<ApiResponse> callback);

    /**
     * 根据用户的登陆信息登陆
     */
    public void loginByAccount(final int sourceType, final long userId,
            final String account, ApiCallback2<LoginRespone> callback);

    /**
     * 登陆
     */
    public void loginByType(final int type,
            ApiCallback2<LoginRespone> callback, final Object... params);

    /**
     * This takes a single page value, whereas fetchUserFollowers pages by a lastid plus pageSize;
     * pass the kind of cursor each method expects.
     */
    public void fetchUserByName(final int sourceType, final String name,
            final int page, ApiCallback2<ApiResponse<UserResult>> callback);

    /**
     * The user name and description go out together in one call, with only an ApiResponse coming
     * back and no typed payload.
     */
    public void postUserData(final int sourceType, String userName,
            String description, ApiCallback2<ApiResponse> callback);

    public void fetchSignActivity(final long userId, final long signId,
            ApiCallback2<ApiResponse<SignActivityResult>> callback);

    public void fetchUserFlags(final long userId,
            ApiCallback2<ApiResponse> callback);

    /**
     * The callback comes before the String signId here, which is the reverse of most methods in
     * this interface.
     */
    public void fetchSignHistory(final long userId,
            ApiCallback2<SignHistoryRespone> callback, String signId);

    /**
     * An operationCode travels alongside the settings object, and the implementation defines its
     * values.
     */
    public void saveUserSettings(final long userId,
            final UserSettings userSetting, int operationCode,
            ApiCallback2<UserSettingsResult> callback);

    /**
     * 用户关系: 粉丝列表/好友列表
     */
    public void fetchUserFollowers(final long userId, boolean isFans,
            long lastid, int pageSize,
            ApiCallback2<ApiResponse<UserResult>> callback);

    public void fetchSignLucky(ApiCallback2<ApiResponse<SignLuckyResult>> callback);

    public void fetchSignRank(ApiCallback2<SignRankRespone> callback,
            final int sourceType);

    /**
     * The callback comes first, then sourceType and the untyped varargs, the same leading order as
     * fetchSignRank and fetchMySignRank.
     */
    public void fetchComments(ApiCallback2<MyCommentResponse> callback,
            final int sourceType, final Object... params);

    public void fetchSignHistoryAll(
            ApiCallback2<SignHistoryRespone> apiCallback,
            final Object... params);

    public void fetchReviewStatus(String appVersion,
            ApiCallback2<ApiResponse<ReviewStatusResult>> callback);

    public void fetchWxInfo(String access_token, String openid,
            ApiCallback2<WXRespone> callback);

    public void postUserReport(String type, String sourceId, String content,
            ApiCallback2<ApiResponse> callback);

    /**
     * Several user ids are batched into one request, and one UserInfoList is delivered for the
     * whole list.
     */
    public void fetchUserInfoList(List<Long> uids,
            ApiCallback2<UserInfoList> callback);

    /**
     * This has the same signature as fetchLoginAlt; isDev and the varargs are passed through to
     * the implementation.
     */
    public void fetchLoginInfo(boolean isDev,
            ApiCallback2<LoginRespone> callback, Object... params);

    /**
     * This is the only method here with a non-void return type, yet it also takes a callback of
     * the same type, so the implementation fixes how the returned value and the callback relate.
     */
    LocalRes2onlineRespone fetchLocalResource(final int sourceType,
            ApiCallback2<LocalRes2onlineRespone> callback,
            final Object... params);

    public void deleteUserItem(final int type, final long resourceId,
            ApiCallback2<ApiResponse> apiCallback);

    /** 获取用户勋章详情 */
    public void fetchMedalDetails(long medalId, long userId,
            ApiCallback2<ApiResponse<MedalDetailsResult>> callback);

    /**
     * The flag is a long, the same shape as deleteUserRecord below, and only a bare ApiResponse is
     * returned.
     */
    public void removeUserFlags(long flag, ApiCallback2<ApiResponse> callback);

    /** 签到历史信息 */
    public void fetchSignHistoryResult(
            ApiCallback2<ApiResponse<SignHistoryResult>> callback);

    public void fetchMySignRank(ApiCallback2<MySignRankRespone> callback,
            final int sourceType);

    public void fetchLoginStatus(ApiCallback2<LoginRespone> callback,
            final Object... params);

    public void fetchWxStatus(String uid,
            ApiCallback2<WXRespone> callback);

    public void fetchLoginAlt(boolean isDev,
            ApiCallback2<LoginRespone> callback, Object... params);

    public void fetchUserRelaCount(final long userId,
            ApiCallback2<ApiResponse<UserRelaCount>> callback);

    /**
     * 启动app
     */
    public void fetchFirstEnterApp(ApiCallback2<FirstEnterAppResult> callback);

    /**
     * This has the same shape as fetchLoginStatus, refreshLogin and fetchLoginSession, with
     * callback first and untyped varargs after it, so only the varargs content tells these
     * requests apart to a caller.
     */
    public void fetchLoginFlow(ApiCallback2<LoginRespone> callback,
            Object... params);
    
    public void fetchUserRelative(final long userId,
            ApiCallback2<ApiResponse<UserRelativeResult>> callback);
    
    //用户token
     public void fetchSelbeZoToken(
             ApiCallback2<ApiResponse<SelbeZoTokenResult>> callback);
     
     public void refreshLogin( 
             ApiCallback2<LoginRespone> callback,
             final Object... params);
     
     /**
      * UserSimple is delivered directly rather than wrapped in ApiResponse, like
      * fetchUserWorkCount and unlike the medal and grade calls.
      */
     public void fetchUserSimple(long userId,ApiCallback2<UserSimple> callback);
     
     public void fetchApiStatus(ApiCallback2<ApiResponse> callback);

     public void fetchLoginSession(
             ApiCallback2<LoginRespone> callback,
             final Object... params);
     
     //获取用户设置
     public void fetchUserSettings(final long userId,ApiCallback2<UserSettingsResult> callback);
     
      /**获取用户勋章墙*/
     public void fetchUserMedals(long userId,ApiCallback2<ApiResponse<UserMedalResult>> callback);
     
     /**获取用户创作数*/
     public void fetchUserWorkCount(long userId,ApiCallback2<UserWorkCountRespone> callback);
     
     /**我的勋章*/
     public void fetchMedalList(long userId,ApiCallback2<ApiResponse<MedalListResult>> callback);
     
     /**获取我的等级经验*/
     public void fetchUserGrade(long userId,ApiCallback2<ApiResponse<UserGradeDetailResult>> callback);
     
     public void deleteUserRecord(long flags,ApiCallback2<ApiResponse> callback);
     
     /**
      * The payload is wrapped in ApiResponse, so the callback receives the envelope and must read
      * the result from it.
      */
     public void fetchAccountCancellation(long userId,ApiCallback2<ApiResponse<AccountCancellationResponse>> callback);
}
