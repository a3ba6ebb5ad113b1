/*
 * Declares the reward requests as abstract methods that report through a RewardCallback instead of
 * returning a value, and adds a lazily built singleton plus alias methods. getInstance always
 * hands out com.selbezo.netapi.impl.RewardApi, so every alias ends in that class's requests. Each
 * alias forwards its arguments unchanged to one abstract method and adds no checks or state.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.model.entity.reward.RewardAccountResult;
import com.selbezo.model.entity.reward.RewardDetailMonthResult;
import com.selbezo.model.entity.reward.RewardDetailResult;
import com.selbezo.model.entity.reward.RewardExtractDetailResult;
import com.selbezo.model.entity.reward.RewardExtractRecordResult;
import com.selbezo.model.entity.reward.RewardExtractSuccessResult;
import com.selbezo.model.entity.reward.RewardRankResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import java.util.Map;

/**
 * The reward requests (tips between users). Each runs off the main thread and answers on it
 * through the RewardCallback; the implementation is com.selbezo.netapi.impl.RewardApi.
 */
public abstract class RewardApi {


    /**
     * The callback's type parameter shows what onSuccess gets: here the whole ApiResponse, while
     * getUserTip and getMyTip hand over the CanBeRewardResult alone and getTipTags a String.
     */
    public abstract void getRewardDetails(Map<String, String> params, long userId, int pageNo, int pageSize, RewardCallback<ApiResponse<RewardDetailResult>> callback);

    public abstract void getUserTip(Map<String, String> params, long dstUserId, RewardCallback<CanBeRewardResult> callback);

    /**
     * In the impl class this runs as a plain task on the engine executor rather than an AsyncTask,
     * so its callback is not posted to the main thread.
     */
    public abstract void getTipTags(Map<String, String> params, RewardCallback<String> callback);


    public abstract void getVerifyCode(Map<String, String> params, String tel, RewardCallback<ApiResponse> callback);

    public abstract void submitUserInfo(Map<String, String> params, Map<String, String> body, RewardCallback<ApiResponse> callback);

    public abstract void getRewardDetailsByMonth(Map<String, String> params, long userId, int pageNo, int pageSize, RewardCallback<ApiResponse<RewardDetailMonthResult>> callback);

    public abstract void getMyTip(Map<String, String> params, long endTime, RewardCallback<CanBeRewardResult> callback);

    public abstract void checkVerifyCode(Map<String, String> params, String verifyCode, RewardCallback<ApiResponse> callback);

    public abstract void submitAccount(Map<String, String> params, Map<String, String> body, RewardCallback<ApiResponse> callback);

    /**
     * No user id is passed; in the impl class a PayApi token is fetched first, and the extract
     * request follows only once that token arrives.
     */
    public abstract void extractWithPay(Map<String, String> params, RewardCallback<ApiResponse<RewardExtractSuccessResult>> callback);




    public abstract void getExtractRecords(Map<String, String> params, long userId, int pageNo, int pageSize, RewardCallback<ApiResponse<RewardExtractRecordResult>> callback);

    public abstract void getExtractDetail(Map<String, String> params, long userId, RewardCallback<ApiResponse<RewardExtractDetailResult>> callback);

    public abstract void getRewardRank(Map<String, String> params, long userId, int pageNo, int pageSize, RewardCallback<ApiResponse<RewardRankResult>> callback);

    public abstract void getAccount(Map<String, String> params, long userId, RewardCallback<ApiResponse<RewardAccountResult>> callback);

    /**
     * Set on the first getInstance call and kept from then on; it is read and written only under
     * the class lock, because getInstance is static synchronized.
     */
    private static RewardApi instance;

    /** The one RewardApi of the app: the requests of com.selbezo.netapi.impl.RewardApi. */
    public static synchronized RewardApi getInstance() {
        // Only the first caller builds the instance; every later call, from any thread, gets the
        // same object.
        if (instance == null) {
            instance = new com.selbezo.netapi.impl.RewardApi();
        }
        return instance;
    }

    // the names the screens call

    public void checkCanBeReward(Map<String, String> params, long userId, RewardCallback<CanBeRewardResult> callback) {
        // checkCanBeReward, checkCanBeRewarded and fetchCanBeReward are identical: each passes
        // userId as the dstUserId of getUserTip.
        getUserTip(params, userId, callback);
    }

    public void checkCanBeRewarded(Map<String, String> params, long userId, RewardCallback<CanBeRewardResult> callback) {
        getUserTip(params, userId, callback);
    }

    public void fetchCanBeReward(Map<String, String> params, long userId, RewardCallback<CanBeRewardResult> callback) {
        getUserTip(params, userId, callback);
    }

    public void getCanBeRewarded(Map<String, String> params, long endTime, RewardCallback<CanBeRewardResult> callback) {
        // endTime reaches getMyTip unchanged; the impl class sends it as a query value only when
        // it is above 0, so passing 0 asks with no endTime.
        getMyTip(params, endTime, callback);
    }

    public void getRewardLevels(Map<String, String> params, RewardCallback<String> callback) {
        // Same request as getTipTags, so the String that reaches onSuccess is the raw body and may
        // be null.
        getTipTags(params, callback);
    }

    public void getDetailList(Map<String, String> params, long userId, int pageNo, int pageSize,
            RewardCallback<ApiResponse<RewardDetailResult>> callback) {
        // pageNo and pageSize keep their order, so userId 7, page 3 and size 15 end up in the path
        // as list-7-3-15.
        getRewardDetails(params, userId, pageNo, pageSize, callback);
    }

    public void getDetailMonth(Map<String, String> params, long userId, int year, int month,
            RewardCallback<ApiResponse<RewardDetailMonthResult>> callback) {
        getRewardDetailsByMonth(params, userId, year, month, callback);
    }

    public void requestExtract(Map<String, String> params, RewardCallback<ApiResponse<RewardExtractSuccessResult>> callback) {
        // Starts the two-step token-then-extract flow, and onSuccess fires only after both steps
        // succeed.
        extractWithPay(params, callback);
    }

    public void sendVerifyCode(Map<String, String> params, String tel, RewardCallback<ApiResponse> callback) {
        // tel is formatted into the query string exactly as given.
        getVerifyCode(params, tel, callback);
    }

    public void verifyTelCode(Map<String, String> params, String code, RewardCallback<ApiResponse> callback) {
        checkVerifyCode(params, code, callback);
    }

    public void submitAccountInfo(Map<String, String> params, Map<String, String> body, RewardCallback<ApiResponse> callback) {
        submitAccount(params, body, callback);
    }

    public void updateTipSetting(Map<String, String> params, Map<String, String> body, RewardCallback<ApiResponse> callback) {
        // Posts body through submitUserInfo, so it makes the same submitInfo request.
        submitUserInfo(params, body, callback);
    }

    public void getAccountInfo(Map<String, String> params, long userId, RewardCallback<ApiResponse<RewardAccountResult>> callback) {
        // getAccountInfo and getTipAccount both forward to getAccount, so they make the same
        // request.
        getAccount(params, userId, callback);
    }

    public void getTipAccount(Map<String, String> params, long userId, RewardCallback<ApiResponse<RewardAccountResult>> callback) {
        getAccount(params, userId, callback);
    }
}
