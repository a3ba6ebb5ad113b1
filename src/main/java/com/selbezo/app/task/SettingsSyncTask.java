/*
 * Background thread that, when the network is up and a user is logged in, fetches that user's
 * settings from the server, stores six notification flags in preferences and then refreshes the
 * user state. Without login it refreshes the state right away, and without a network it does
 * nothing.
 */
package com.selbezo.app.task;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AppUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.NetToolUtil;

public class SettingsSyncTask extends Thread {

    @Override
    public void run() {
        MyApplication app = MyApplication.getInstance();
        if (!NetToolUtil.isNetworkAvailable(app))
            return;
        if (app.isLoggedIn()) {
            // Returning false from isCanceled lets the response arrive even after this thread has
            // ended.
            ApiClient.getCommonApi().requestUserSettings(app.getLoginUserId(), new ApiCallback2<UserSettingsResult>() {
                @Override
                public boolean isCanceled() {
                    return false;
                }

                @Override
                public void onFailure(int code, String msg) {

                }

                @Override
                public void onSuccess(UserSettingsResult result) {
                    // A null result or a failure skips both the settings save and the user
                    // refresh.
                    if (result != null) {
                        UserSettings userSetting = result.userSetting;
                        saveNotificationSettings(userSetting);
                        refreshUserState();
                    }
                }
            });
        } else {
            refreshUserState();
        }

    }

    private void refreshUserState() {
        MyApplication app = MyApplication.getInstance();
        // Stored user info is reloaded, and re-fetched from the server for a logged-in user;
        // without stored info it is cleared instead.
        if (app.hasUserInfo()) {
            app.loadUserInfo(MyApplication.getInstance());
            if (app.isLoggedIn()) {
                AppUtil.refreshUserSimple(app.getLoginUserId());
            }
        } else {
            app.clearUserInfo(MyApplication.getInstance());
        }
    }

    private void saveNotificationSettings(UserSettings userSetting) {
        // All six flags are written in one editor and committed asynchronously by apply().
        LauncherUtil.getPrefs(0).edit().putInt("MessagePushNotify", userSetting.msgNotifyToast)
                .putInt("SystemMessageNotify", userSetting.msgSysToast).putInt("CommentReplyNotify", userSetting.msgBizToast)
                .putInt("PrivateMessageNotify", userSetting.msgPrivateToast).putInt("StrangerPrivateMessage", userSetting.msgUnknown)
                .putInt("OpenMyMessageBoard", userSetting.msgBoard).apply();
    }
}
