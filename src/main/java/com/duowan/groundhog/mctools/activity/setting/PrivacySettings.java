/*
 * Edits two of the account's privacy values: who may send private messages (msgUnknown, picked in
 * a dialog) and whether the message board is open (msgBoard), and it opens the blacklist screen.
 * Values are loaded from preferences and replaced by the server copy when fetchSettings succeeds.
 * Every change is written back to preferences at once. readwDirty records whether this screen
 * changed anything, and onDestroy uploads the settings only then.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

public class PrivacySettings extends BaseActionBarActivity implements View.OnClickListener {
    private WiperSwitch boardSwitch;
    private TextView privateMessageTip;
    private UserSettings settings;
    /**
     * Set by the board switch only when its value actually changes, and by either picker option
     * even when the current choice is picked again.
     */
    private boolean readwDirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_setting);
        setTitleText(getResources().getString(R.string.privacy_setting_txt));

        boardSwitch = (WiperSwitch) findViewById(R.id.open_my_message_board_btn);
        privateMessageTip = (TextView) findViewById(R.id.private_message_tip);
        findViewById(R.id.private_message_layout).setOnClickListener(this);
        findViewById(R.id.blacklist_manage_layout).setOnClickListener(this);

        settings = new UserSettings();
        loadSettings();
        fetchSettings();

        boardSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
            @Override
            public void onChanged(WiperSwitch w, boolean checkState) {
                // The comparison runs before the assignment. With msgBoard 1, turning the switch
                // off gives 1 != 0, so the flag is set, while a repeat of the current value leaves
                // it as it was.
                if (settings.msgBoard != (checkState ? 1 : 0)) readwDirty = true;
                settings.msgBoard = checkState ? 1 : 0;
                saveSettings();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Upload only when something was changed on this screen.
        if (readwDirty)
            pushSettings();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.private_message_layout:
                showPrivateMessagePicker();
                break;
            case R.id.blacklist_manage_layout:
                // Blacklist management needs a logged-in user; otherwise a login dialog is shown,
                // passed a fixed label string.
                if (MyApplication.getInstance().isLoggedIn())
                    startActivity(new Intent(this, BlacklistManage.class));
                else {
                    UiUtil.showLoginDialog(this, null, "个人隐私设置系统设置");
                }
                break;
        }
    }

    /**
     * The radio group is preset from the current value: msgUnknown 1 selects radio_everyone and
     * any other value selects radio_myattend. Each option writes its value, saves, updates the tip
     * and closes the dialog, while tapping outside closes it with no change.
     */
    private void showPrivateMessagePicker() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.private_message_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(layout)
                .show();
        alertDialog.setCanceledOnTouchOutside(true);
        RadioGroup group = (RadioGroup) layout.findViewById(R.id.radio_group);
        if (settings.msgUnknown == 1) {
            group.check(R.id.radio_everyone);
        } else {
            group.check(R.id.radio_myattend);
        }
        layout.findViewById(R.id.radio_everyone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readwDirty = true;
                settings.msgUnknown = 1;
                saveSettings();
                refreshViews();
                alertDialog.dismiss();
            }
        });
        layout.findViewById(R.id.radio_myattend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readwDirty = true;
                settings.msgUnknown = 0;
                saveSettings();
                refreshViews();
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Redraws both views from settings; it is called after loading, after a successful fetch and
     * after a picker choice.
     */
    public void refreshViews() {
        privateMessageTip.setText(getResources().getString(settings.msgUnknown == 1 ? R.string.everyone_txt : R.string.my_attend_txt));
        boardSwitch.setChecked(settings.msgBoard == 1);
    }

    /**
     * Missing keys default to 1, so the everyone option and the open board are shown until saved
     * or fetched values differ.
     */
    private void loadSettings() {
        SharedPreferences sp = LauncherUtil.getPrefs(MODE_PRIVATE);
        settings.msgUnknown = sp.getInt("StrangerPrivateMessage", 1);
        settings.msgBoard = sp.getInt("OpenMyMessageBoard", 1);
        refreshViews();
    }

    /**
     * Caches both values under the same keys that loadSettings reads, and apply() writes them in
     * the background.
     */
    public void saveSettings() {
        LauncherUtil.getPrefs(MODE_PRIVATE).edit()
                .putInt("StrangerPrivateMessage", settings.msgUnknown)
                .putInt("OpenMyMessageBoard", settings.msgBoard)
                .apply();
    }

    /**
     * On success the server object replaces settings and is redrawn and cached. readwDirty is not
     * touched, so a fetch alone never leads to an upload. A null result keeps the local values.
     */
    private void fetchSettings() {
        ApiClient.getInstance().getUserSettings(MyApplication.getInstance().getLoginUserId(), new ApiCallback2<UserSettingsResult>() {
            @Override
            public boolean isCanceled() {
                return PrivacySettings.this.isFinishing();
            }

            @Override
            public void onApiSuccess(UserSettingsResult result) {
                if (result != null) {
                    settings = result.userSetting;
                    refreshViews();
                    saveSettings();
                }
            }

            @Override
            public void onApiFailure(int errcode, String message) {
                Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void pushSettings() {
        // Sends the whole settings object with 2 as the third argument. Its isCanceled always
        // returns false, whereas fetchSettings reports isFinishing, and this method is only called
        // from onDestroy.
        ApiClient.getInstance().updateUserSettings(MyApplication.getInstance().getLoginUserId(), settings, 2, new ApiCallback2<UserSettingsResult>() {
            @Override
            public boolean isCanceled() {
                return false;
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
