/*
 * Performs app login through ApiClient and turns a confirmed login into application state, keeping
 * one shared instance and a set of state listeners. login sends the request, and a 200 or 201
 * response carrying a user leads to checkCancellationThenLogin, which asks the server whether the
 * account was cancelled before onLoginSuccess runs. onLoginSuccess records login type, uid and
 * user info, marks the app logged in, starts a settings sync and a VIP reload, notifies listeners
 * and then closes the calling activity, first opening LoginSettingActivity when the code was 201.
 * Each API callback first checks that the activity is still alive, and LoginCallback hears
 * onResponse or onFailure from the request stages.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.vip.VipStateActivity;
import com.dallevex.statistics.LiveStatistics;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.SettingsSyncTask;
import com.selbezo.app.util.AppUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AccountCancellationResponse;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginManager {
    /**
     * Created lazily by getInstance, which does no locking, and reused on every later call.
     */
    private static LoginManager instance;
    /**
     * Listeners told by notifyListeners after each completed login; as a HashSet it collapses
     * duplicates and gives no fixed call order.
     */
    private Set<LoginStateListener> listeners = new HashSet<LoginStateListener>();

    public interface LoginStateListener {
        void onStateChanged();
    }


    private LoginManager() {

    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }


    /**
     * Applies a confirmed login to app state and leaves the screen. hogLoginType values 11 to 14
     * map to "yy", "wx", "qq" and "wb"; any other value leaves the stored login type as it was,
     * e.g. 12 stores "wx".
     */
    private void onLoginSuccess(int hogLoginType, final int loginCode, final String thirdHeadUrl, UserInfo userInfo, final Activity activity, final LoginCallback callback) {
        MyApplication myApplication = MyApplication.getInstance();
        switch (hogLoginType) {
            case 11:
                myApplication.setLoginType("yy");
                break;
            case 12:
                myApplication.setLoginType("wx");
                break;
            case 13:
                myApplication.setLoginType("qq");
                break;
            case 14:
                myApplication.setLoginType("wb");
                break;
        }
        // Failures while setting the uid, the statistics user id or the login event are printed
        // and swallowed so the state updates below still run.
        try {
            Constant.UID = userInfo.userId;
            LiveStatistics.setUserId(Long.valueOf(userInfo.getUserId()));
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("loginType", myApplication.getLoginType());
            StatisticsUtil.onEvent(activity, "user_login_sucess", maps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners are notified only after user info and the logged-in flag are set, so they see
        // the new state.
        myApplication.setUserInfo(userInfo);
        myApplication.setLoggedIn(true);
        AppUtil.refreshReviewStatus();
        SettingsSyncTask settingsSyncTask = new SettingsSyncTask();
        settingsSyncTask.start();
        // A failing VIP reload is printed and does not stop the listener notification or the
        // screen transition.
        try {
            VipStateActivity.reloadUserVipInfo(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyListeners();
        if(loginCode == 201){
            // code 201 opens the login settings screen before this activity closes
            Intent intent = new Intent(activity, LoginSettingActivity.class);
            // Each extra is added only when non-blank; e.g. nickName "Ann", a blank avatarUrl and
            // a non-blank thirdHeadUrl give the extras username and thirdHeadUrl but no headurl.
            if (!StringUtil.isBlank(userInfo.nickName)) {
                intent.putExtra("username", userInfo.nickName);
            }
            if (!StringUtil.isBlank(userInfo.avatarUrl)) {
                intent.putExtra("headurl", userInfo.avatarUrl);
            }
            if (!StringUtil.isBlank(thirdHeadUrl)) {
                intent.putExtra("thirdHeadUrl", thirdHeadUrl);
            }
            activity.startActivity(intent);
            // new Handler() binds to the looper of the thread running this callback, and the 200
            // ms delay keeps this activity alive briefly after the new screen is launched.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    activity.finish();
                }
            }, 200);
        }else {
            activity.finish();
        }
    }


    /**
     * Asks the server whether uid belongs to a cancelled account before completing the login; the
     * other parameters pass through to onLoginSuccess unchanged.
     */
    private void checkCancellationThenLogin(long uid,int hogLoginType, final int loginCode, final String thirdHeadUrl, UserInfo userInfo, final Activity activity, final LoginCallback callback) {
        System.out.println("===login handler checkCancelation uid===" +uid );
        ApiClient.getInstance().checkAccountCancellation(uid, new ApiCallback2<ApiResponse<AccountCancellationResponse>>() {
            @Override
            public void onApiFailure(int i, String s) {
                // A request failure counts as a failed login: the app's failure hook runs, a fixed
                // failure toast is shown and callback.onFailure fires.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    MyApplication.getInstance().onLoginFailed(activity);
                    Toast.makeText(activity.getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onApiSuccess(ApiResponse<AccountCancellationResponse> rsp) {
                System.out.println("===login handler checkCancelation code===" + (rsp == null ? null : rsp.getCode()));
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // A null response, a null result or a code other than 200 shows login_error and
                // does not complete the login, though onResponse still fires below.
                if(rsp == null || rsp.getResult() == null || rsp.getCode() != 200){
                    ToastUtil.show(activity.getApplicationContext(), R.string.login_error);
                }else{

                    AccountCancellationResponse res = rsp.getResult();
                    System.out.println("===login handler checkCancelation rsp.iStatus===" + res.iStatus);
                    // iStatus 1 marks the account as cancelled and only shows a notice; any other
                    // value, e.g. 0, completes the login.
                    if(res == null || res.iStatus != 1){
                        onLoginSuccess(hogLoginType, loginCode, thirdHeadUrl, userInfo, activity, callback);
                    }else{
                        ToastUtil.showNotice(activity.getApplicationContext(), R.string.account_cancellationed);
                    }
                }
                // Runs on every success path that gets past the finishing check, whether the login
                // completed, was refused or errored.
                if (callback != null) {
                    callback.onResponse();
                }
            }


            @Override
            public boolean isCanceled() {
                return activity == null || activity.isFinishing();
            }

        });
    }

    /**
     * Calls each non-null listener on the caller's thread. A listener must not add or remove
     * listeners from onStateChanged, since changing a HashSet while iterating it throws
     * ConcurrentModificationException.
     */
    private void notifyListeners(){
        if(this.listeners == null || this.listeners.size() < 1){
            return;
        }
        for(LoginStateListener listener : listeners){
           if(listener != null){
               listener.onStateChanged();
           }
        }
    }


    /**
     * Same as the five-argument login with no third-party avatar url.
     */
    public void login(final Activity activity,
                      final int hogLoginType,
                      Object[] values,
                      final LoginCallback callback) {
        login(activity, hogLoginType, values, null, callback);
    }

    /**
     * Sends the login request for hogLoginType with values as the request arguments; each callback
     * returns early when activity is null or finishing.
     */
    public void login(final Activity activity,
                      final int hogLoginType,
                      Object[] values,
                      final String thirdHeadUrl,
                      final LoginCallback callback) {
        ApiClient.getInstance().login(hogLoginType, new ApiCallback2<LoginRespone>() {
            @Override
            public boolean isCanceled() {
                return activity == null || activity.isFinishing();
            }

            @Override
            public void onApiSuccess(LoginRespone loginRespone) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The response code is logged and flushed before any branching, so it is recorded
                // even when the response is rejected.
                LogRecorder.getInstance().record("login", "loginSuccessRequest-onApiSuccess code:" + (loginRespone == null ? null : loginRespone.getCode()));
                LogRecorder.getInstance().flush();
                MyApplication myApplication = MyApplication.getInstance();
                // Codes 200 and 201 with a user present go on to the cancellation check, and
                // loginCode keeps which one arrived because onLoginSuccess treats 201 differently.
                if (loginRespone != null && loginRespone.getResult() != null && loginRespone.getResult().getUserSimple() != null && (loginRespone.getCode() == 200 || loginRespone.getCode() == 201 )) {
                    UserInfo userInfo = loginRespone.getResult().getUserSimple();
                    checkCancellationThenLogin(userInfo.userId,hogLoginType, loginRespone.getCode(),  thirdHeadUrl,loginRespone == null ? null : loginRespone.getResult().getUserSimple(),activity,callback);


                } else {
                    try {
                        // A null response shows login_error, otherwise the server message. This
                        // branch then runs onLoginFailed but does not call the callback.
                        Toast.makeText(activity.getApplicationContext(), loginRespone==null? activity.getResources().getString(R.string.login_error):loginRespone.getMsg(), Toast.LENGTH_SHORT).show();
                        LogRecorder.getInstance().record("login", "loginSuccessRequest-onApiSuccess not 200 or 201, msg:" + (StringUtil.isBlank(loginRespone.getMsg()) ? "null" : loginRespone.getMsg()));
                        LogRecorder.getInstance().flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    myApplication.onLoginFailed(activity);
                }
            }

            @Override
            public void onApiFailure(int code, String errMsg) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // On a request failure the callback's onFailure runs before the app's failure hook
                // and the error toast.
                if (callback != null) {
                    callback.onFailure();
                }
                try {
                    MyApplication.getInstance().onLoginFailed(activity);
                    Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                    LogRecorder.getInstance().record("login", "loginSuccessRequest-onApiFailure arg1:" + errMsg);

                    LogRecorder.getInstance().flush();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, values);
    }

    /**
     * Null is ignored, and an already registered listener is not added twice.
     */
    public void addListener(LoginStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    /**
     * Removing a listener that is not registered changes nothing.
     */
    public void removeListener(LoginStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * onResponse fires after the cancellation check answers; onFailure fires when the login or the
     * cancellation request fails.
     */
    public interface LoginCallback {
        public void onResponse();

        public void onFailure();
    }
}
