/*
 * Declares the user-account network contract: login, registration, binding and token refresh;
 * sign-in history, ranks and activities; profiles, relations, settings, medals and grades;
 * downloads, first-launch, review-status and account-cancellation queries. Each method hands its
 * response back as its return value. Login-style calls return LoginRespone, a few return other
 * dedicated response types, and the rest return ApiResponse, some with a result type argument and
 * some raw. Most methods take a Map<String, String> of request parameters alongside ids, page
 * numbers or version values.
 */
package com.selbezo.netapi;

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
import com.selbezo.model.entity.sign.MySignRankRespone;
import com.selbezo.model.entity.sign.SignActivityResult;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.model.entity.sign.SignLuckyResult;
import com.selbezo.model.entity.sign.SignRankRespone;
import com.selbezo.model.result.UserDownloadResult;
import com.selbezo.netapi.response.ApiResponse;

import java.util.List;
import java.util.Map;

public interface ApiService2 {
	/**
	 * The trailing Object... certificate lets callers omit it entirely or pass any number of extra
	 * values, and the interface puts no type on them.
	 */
	public LoginRespone registerByPhone(Map<String, String> params, Object... certificate);
	public LoginRespone loginByType(int type, Map<String, String> params, Object... certificate);
	/**
	 * Unlike the other login calls, this takes explicit type, key and code values and has no
	 * certificate varargs.
	 */
	public LoginRespone loginWithCode(Map<String, String> params, int type, long key, String code);
	
	public LoginRespone refreshLogin(Map<String, String> params, Object... certificate);
	/**
	 * dateType is an int here and in fetchSignRank but a String in fetchSignHistory, so callers
	 * must pass the matching form.
	 */
	public MySignRankRespone fetchMySignRank(Map<String, String> params, int dateType);
	
	public LoginRespone loginByPassword(Map<String, String> params, Object... certificate);

	public MyCommentResponse fetchMyComments(Map<String, String> params, int pageNum, Object... certificate);
		
	public SignHistoryRespone fetchSignHistory(long userId, Map<String, String> params, String dateType);
	public SignHistoryRespone fetchSignHistoryAll(Map<String, String> params, Object... certificate);
	public SignRankRespone fetchSignRank(Map<String, String> params, int dateType);
	
	public LoginRespone loginByAccount(boolean isEmailLogin, Map<String, String> params, Object... certificate);
	public LoginRespone loginByFlag(boolean isEmailRegister, Map<String, String> params, Object... certificate);
	public ApiResponse<SignActivityResult> fetchSignActivity(Map<String, String> params, long uid, long activeId);
	public LoginRespone bindAccount(Map<String, String> params, Object... certificate);
	public ApiResponse<SignHistoryResult> fetchSignHistoryList(Map<String, String> params);
	/**
	 * This returns a raw ApiResponse, so the result type is not fixed here and callers must cast
	 * what getResult returns.
	 */
	public ApiResponse fetchByTypeAndId(Map<String, String> params, int pageNum, long uid);
	public ApiResponse<UserGradeDetailResult> fetchUserGradeDetail(long uid);
	public ApiResponse fetchByUserId(Map<String, String> params, long uid);
	
	public ApiResponse<UserSettingsResult> saveUserSettings(long userId, UserSettings userSettings, int version, Map<String, String> params);
	public ApiResponse<UserResult> fetchUserPage(Map<String, String> params, long userId, boolean cmd, long type, int pageNum);
	public ApiResponse<UserDownloadResult> fetchUserDownloads(int version, int from, long userId, int cmd, long fromType);
	/**
	 * Takes a list of ids under the parameter name fromType and returns a single UserInfoList.
	 */
	public ApiResponse<UserInfoList> fetchUserInfoList(List<Long> fromType);
	public ApiResponse<UserRelaCount> fetchUserRelaCount(Map<String, String> params, long userId);
	/**
	 * Returns its own response type rather than an ApiResponse wrapper, and takes only the user
	 * id.
	 */
	public UserWorkCountRespone fetchUserWorkCount(long userId);
	/**
	 * Takes one long despite the plural parameter name userIds.
	 */
	public ApiResponse<UserSimple> fetchUserSimple(long userIds);
	
	public ApiResponse<SignLuckyResult> fetchSignLucky(Map<String, String> params);
	public ApiResponse fetchByPageAndId(Map<String, String> params, int pageNum, long lastId);
	/**
	 * pageNum is a String here, whereas the other paged calls take it as an int.
	 */
	public ApiResponse<UserResult> fetchUserList(Map<String, String> params, int version, String pageNum, int type);
	public ApiResponse<UserRelativeResult> fetchUserRelative(Map<String, String> params, long userId);
	public ApiResponse fetchByIdOnly(Map<String, String> params, long id);
	public ApiResponse<ReviewStatusResult> fetchReviewStatus(String channelId, Map<String, String> params);
	public ApiResponse<UserSettingsResult> fetchUserSettings(long userId, Map<String, String> params);
	/**
	 * Pairs with postStringRequest below; the two differ only in whether appId is an int or a
	 * String.
	 */
	public ApiResponse postTextRequest(int appId, String accessCode, String objectId, Map<String, String> params);
	public ApiResponse<UserMedalResult> fetchUserMedals(long userId);
	public ApiResponse<MedalListResult> fetchMedalList(long userId);
	public ApiResponse<MedalDetailsResult> fetchMedalDetails(long userId, long level);

	public ApiResponse postStringRequest(String appId, String accessCode, String objectId, Map<String, String> params);

	public ApiResponse<FirstEnterAppResult> fetchFirstEnter(Map<String, String> params);

	public ApiResponse<SelbeZoTokenResult> fetchSelbeZoToken(Map<String, String> params);
	public ApiResponse fetchRawById(Map<String, String> params);

	/**
	 * platformType comes before the certificate varargs, which must stay the last parameter.
	 */
	public LocalRes2onlineRespone  fetchLocalResToOnline(Map<String, String> params, int platformType, Object... certificate);
	public BaseRespone fetchBaseResponse(Map<String, String> params, int versionCode, int versionPPCode, Object... certificate);

	/**
	 * Takes a single long named from, while the status query below takes userId.
	 */
	public ApiResponse<AccountCancellationResponse> fetchAccountCancellation(long from);

	public ApiResponse<AccountCancellationResponse> fetchAccountCancellationStatus(long userId);
}
