/*
 * Lets the user choose which message notifications to receive, and keeps the choices in local
 * preferences and, for a logged-in user, on the server. onCreate reads the login state once and
 * hides the per-type rows for guests. It then loads cached values from preferences and asks the
 * server for the account's settings, which replace the cached ones on success. Each switch
 * listener updates the shared UserSettings object (or only pushNotifyNotLogin for guests), redraws
 * the switches and writes preferences at once. The server upload and the restart or stop of
 * message push happen only in onDestroy.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.message.MessageBroadCastReceiver;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

public class MessageNotifySettings extends BaseActionBarActivity {
    private WiperSwitch pushNotifySwitch;
    private WiperSwitch systemMessageSwitch;
    private WiperSwitch commentReplySwitch;
    private WiperSwitch privateMessageSwitch;
    /**
     * Read once in onCreate and never updated, and every method branches on it, so for guests only
     * pushNotifyNotLogin and its own preference key are used.
     */
    private boolean loggedIn;
    /**
     * Created empty in onCreate and later replaced by the server's object in fetchSettings; its
     * four message fields hold 1 for on and 0 for off.
     */
    private UserSettings settings;
    /**
     * Master switch value used only for guests, kept under its own preference key so it never
     * overwrites the account's cached values; it defaults to 1.
     */
    private int pushNotifyNotLogin;

    // The master switch stays on while any of the individual switches is on.
    private void syncNotifyToast() {
        settings.msgNotifyToast = settings.msgSysToast == 1 || settings.msgBizToast == 1 | settings.msgPrivateToast == 1 ? 1 : 0;
    }

    /**
     * Guests see only the master switch, so only it is set, from pushNotifyNotLogin; the other
     * three rows were hidden in onCreate.
     */
    private void refreshSwitches() {
        if (loggedIn) {
            pushNotifySwitch.setChecked(settings.msgNotifyToast == 1);
            systemMessageSwitch.setChecked(settings.msgSysToast == 1);
            commentReplySwitch.setChecked(settings.msgBizToast == 1);
            privateMessageSwitch.setChecked(settings.msgPrivateToast == 1);
        } else {
            pushNotifySwitch.setChecked(pushNotifyNotLogin == 1);
        }
    }

    /**
     * When a key is missing, master is on, system off, comment reply off, private on and the guest
     * master on, so a fresh install shows master and private messages enabled.
     */
    private void loadSettings() {
        SharedPreferences sp = LauncherUtil.getPrefs(MODE_PRIVATE);
        pushNotifyNotLogin = sp.getInt("MessagePushNotifyNotLogin", 1);
        settings.msgNotifyToast = sp.getInt("MessagePushNotify", 1);
        settings.msgSysToast = sp.getInt("SystemMessageNotify", 0);
        settings.msgBizToast = sp.getInt("CommentReplyNotify", 0);
        settings.msgPrivateToast = sp.getInt("PrivateMessageNotify", 1);
        refreshSwitches();
    }

    /**
     * Writes only the values for the current login state, so a guest toggle never overwrites the
     * cached account values and an account change never touches the guest key.
     */
    private void saveSettings() {
        SharedPreferences.Editor e;
        if (loggedIn) {
            e = LauncherUtil.getPrefs(MODE_PRIVATE).edit()
                    .putInt("MessagePushNotify", settings.msgNotifyToast)
                    .putInt("SystemMessageNotify", settings.msgSysToast)
                    .putInt("CommentReplyNotify", settings.msgBizToast)
                    .putInt("PrivateMessageNotify", settings.msgPrivateToast);
        } else {
            e = LauncherUtil.getPrefs(MODE_PRIVATE).edit()
                    .putInt("MessagePushNotifyNotLogin", pushNotifyNotLogin);
        }
        e.apply();
    }

    /**
     * Does nothing for guests. On success the server's object replaces the local one, the switches
     * are redrawn from it, and it is cached so the next loadSettings starts from server values. A
     * null result keeps the local values, and a failure only shows the server's message.
     */
    private void fetchSettings() {
        if (loggedIn) {
            ApiClient.getInstance().getUserSettings(MyApplication.getInstance().getLoginUserId(), new ApiCallback2<UserSettingsResult>() {
                @Override
                public boolean isCanceled() {
                    // Reports whether this activity is finishing.
                    return MessageNotifySettings.this.isFinishing();
                }

                @Override
                public void onApiSuccess(UserSettingsResult result) {
                    if (result != null) {
                        settings = result.userSetting;
                        refreshSwitches();
                        saveSettings();
                    }
                }

                @Override
                public void onApiFailure(int errcode, String message) {
                    Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Uploads the whole settings object for a logged-in user, passing 1 as the third argument
     * where PrivacySettings passes 2; the success result is ignored and a failure shows the
     * server's message.
     */
    private void pushSettings() {
        if (loggedIn) {
            ApiClient.getInstance().updateUserSettings(MyApplication.getInstance().getLoginUserId(), settings, 1, new ApiCallback2<UserSettingsResult>() {
                @Override
                public boolean isCanceled() {
                    return MessageNotifySettings.this.isFinishing();
                }

                @Override
                public void onApiSuccess(UserSettingsResult result) {
                }

                @Override
                public void onApiFailure(int errcode, String message) {
                    Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_notify_setting);
        setTitleText(getResources().getString(R.string.message_notify_setting_txt));

        // Must be read before the rows are hidden and before loadSettings, because both depend on
        // it.
        loggedIn = MyApplication.getInstance().isLoggedIn();

        if (!loggedIn) {
            findViewById(R.id.div1).setVisibility(View.GONE);
            findViewById(R.id.system_message_layout).setVisibility(View.GONE);
            findViewById(R.id.div2).setVisibility(View.GONE);
            findViewById(R.id.comment_reply_layout).setVisibility(View.GONE);
            findViewById(R.id.div3).setVisibility(View.GONE);
            findViewById(R.id.private_message_layout).setVisibility(View.GONE);
        }

        pushNotifySwitch = (WiperSwitch) findViewById(R.id.open_message_push_notify_btn);
        systemMessageSwitch = (WiperSwitch) findViewById(R.id.system_message_notify_btn);
        commentReplySwitch = (WiperSwitch) findViewById(R.id.comment_reply_notify_btn);
        privateMessageSwitch = (WiperSwitch) findViewById(R.id.private_message_notify_btn);

        // Clears this static flag on the receiver class each time the screen is created.
        MessageBroadCastReceiver.useUmengMessage = false;
        // settings must exist before loadSettings fills it. fetchSettings may later swap in the
        // server's object, and the listeners below read the field when they fire, so they always
        // work on the current one.
        settings = new UserSettings();
        loadSettings();
        fetchSettings();

        pushNotifySwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch w, boolean notify) {
                // When logged in, the master switch sets all four values together; turning it off
                // sets master, system, reply and private to 0.
                if (loggedIn) {
                    settings.msgNotifyToast = notify ? 1 : 0;
                    settings.msgSysToast = notify ? 1 : 0;
                    settings.msgBizToast = notify ? 1 : 0;
                    settings.msgPrivateToast = notify ? 1 : 0;
                } else {
                    pushNotifyNotLogin = notify ? 1 : 0;
                }
                refreshSwitches();
                saveSettings();
            }
        });

        systemMessageSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch w, boolean checkState) {
                // One type changing recomputes master from the three types: system 0, reply 1,
                // private 0 gives master 1, and then turning reply off gives master 0.
                settings.msgSysToast = checkState ? 1 : 0;
                syncNotifyToast();
                refreshSwitches();
                saveSettings();
            }
        });

        commentReplySwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch w, boolean checkState) {
                settings.msgBizToast = checkState ? 1 : 0;
                syncNotifyToast();
                refreshSwitches();
                saveSettings();
            }
        });

        privateMessageSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch w, boolean checkState) {
                settings.msgPrivateToast = checkState ? 1 : 0;
                syncNotifyToast();
                refreshSwitches();
                saveSettings();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Uploads the final values first. Push is then started, with the user id bound when logged
        // in, or stopped, depending on the app's push-enabled state at this moment.
        pushSettings();
        MyApplication app = MyApplication.getInstance();
		if (app.isMessagePushEnabled()) {
			app.startMessagePush(this);
			if (app.isLoggedIn()) {
				app.bindMessagePushUser(app.getLoginUserId());
			}
		} else {
			app.stopMessagePush(this);
		}
        super.onDestroy();
    }

}
