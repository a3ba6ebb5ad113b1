/*
 * Settings screen for a private chat with one other user. It shows their name, signature, avatar
 * and how many stored messages the two users share. From here the user can open the other user's
 * home page, clear the local chat history, or add or remove the other user from the blacklist
 * through the API. onCreate reads the other user's id and blacklist status from the intent and
 * loads the stored messages before initViews binds them to the views. The blackStatus field drives
 * the blacklist switch, and after a dialog cancel, an API result or a missing network the switch
 * is set back to match it.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.util.ImageLoadUtil;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.MessageCenterListDao;
import com.selbezo.persistence.MessagePrivateListDao;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.List;

public class PrivateChatSettingsActivity extends BaseActionBarActivity implements View.OnClickListener {
    private Dialog dialog;

    /**
     * Messages between the current user and userId, loaded once in onCreate. Its size fills the
     * counter label, and each entry's id is used to delete it when the history is cleared.
     */
    private List<MessagePrivateList> chatMessages;

    private Context context;

    private MessagePrivateListDao messageDao;

    /**
     * Id of the other user in this chat, taken from the "sendUserId" extra; it stays -1 when that
     * extra is missing.
     */
    private long userId;

    /**
     * A value of 1 means the other user is blacklisted and any other value means they are not;
     * toggleBlacklist sets it to 0 or 1 only after a successful server response.
     */
    int blackStatus;

    private void initViews() {
        this.findViewById(R.id.top).setOnClickListener(this);
        ((TextView) findViewById(R.id.name)).setText(this.getIntent().getStringExtra("nickName"));
        String signature = this.getIntent().getStringExtra("signature");
        if (StringUtil.isBlank(signature))
            signature = "";
        ((TextView) findViewById(R.id.user_signature)).setText(getString(R.string.userhome_sign_label) + signature);
        // The counter label is left untouched when no message list was loaded.
        if (this.chatMessages != null) {
            ((TextView) findViewById(R.id.three_tv)).setText(this.chatMessages.size() + "条");
        }
        findViewById(R.id.three).setOnClickListener(this);
        String avatarUrl = this.getIntent().getStringExtra("avatarUrl");
        if (!StringUtil.isBlank(avatarUrl)) {
            ImageLoadUtil.loadImage(this, avatarUrl, (ImageView) findViewById(R.id.face));
        } else {
            ((ImageView) findViewById(R.id.face)).setImageResource(R.drawable.my_default_profile);
        }

        ((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);

        final PrivateChatSettingsActivity activity = this;
        ((WiperSwitch) findViewById(R.id.two_btn)).setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {

            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                // The new switch state passed in is ignored and blackStatus decides the action.
                // Adding to the blacklist first asks for confirmation with dialog type 2, while
                // removing sends the request straight away.
                if (activity.blackStatus == 0) {
                    activity.showConfirmDialog(activity.getResources().getString(R.string.message_private_chat_dialog_content_black), 2);
                } else {
                    activity.toggleBlacklist();
                }
            }

        });

    }

    /**
     * Shows a confirm dialog whose OK action depends on type: 1 clears the local chat history and
     * 2 adds the other user to the blacklist. Cancelling a type 2 dialog in any way puts the
     * switch back to match blackStatus.
     */
    private void showConfirmDialog(String content, final int type) {
        // One Dialog is created and reused. Each call replaces its content view and listeners, so
        // the type captured by the latest call decides what OK does.
        if (dialog == null) {
            dialog = new Dialog(this, R.style.loading_dialog);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_message_confirm, null);

        TextView textView = (TextView) view.findViewById(R.id.dialog_content);
        textView.setText(content);

        Button ok = (Button) view.findViewById(R.id.ok);
        Button cancel = (Button) view.findViewById(R.id.cancel);

        final PrivateChatSettingsActivity activity = this;
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clearing deletes every loaded message by id and sets the counter to zero. It
                // also removes the message-center entry for this conversation and then calls
                // MessageCenterPrefs.setFlagSet for the current user. Nothing happens when no list
                // was loaded.
                if (type == 1) {
                    if (activity.chatMessages != null) {
                        ToastUtil.showTip(context, "已经清除和TA的聊天记录");
                        for (MessagePrivateList message : activity.chatMessages) {
                            messageDao.deleteById(message.id.intValue());
                        }

                        ((TextView) activity.findViewById(R.id.three_tv)).setText("0条");

                        MessageCenterListDao centerDao = new MessageCenterListDao(context);
                        MessageCenterList chatPersonMessage = centerDao.findByUserId(((MyApplication) activity.getApplicationContext()).getCurrentUserId(), userId);
                        if (chatPersonMessage != null) {
                            centerDao.deleteById(chatPersonMessage.id.intValue());
                        }
                        MessageCenterPrefs.setFlagSet(context, ((MyApplication) activity.getApplicationContext()).getCurrentUserId());
                    }
                } else if (type == 2) {
                    activity.toggleBlacklist();
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancelling a blacklist confirmation undoes the flip the user made on the switch.
                if (type == 2) {
                    ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
                }
                dialog.dismiss();
            }
        });

        Display d = getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The dialog is 83% of the screen width, so a 1080-pixel display gives (int) 896.4 = 896
        // pixels.
        p.width = (int) (d.getWidth() * 0.83);

        // The back key or a tap outside the dialog comes through here instead of the cancel
        // button, so the switch is reset here as well.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (type == 2) {
                    ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, p);
        dialog.show();

    }

    /**
     * 添加/移除黑名单
     */
    private void toggleBlacklist() {
        // Without a network no request is sent. The user sees a toast and the switch goes back to
        // the current status.
        if (NetToolUtil.isNetworkAvailable(this)) {

            if (blackStatus == 1) {// 已经是黑名单，点击移除黑名单
                final PrivateChatSettingsActivity activity = this;
                ApiClient.getInstance().removeFromBlacklist(5, userId, new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        // The request reports itself as cancelled once this activity is finishing.
                        return activity.isFinishing();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse response) {
                        // If the server rejects the request, its message is shown and blackStatus
                        // stays 1, so the switch returns to the blacklisted position.
                        if (response.isSuccess()) {
                            ToastUtil.showToast(getApplicationContext(), "已移出黑名单");
                            blackStatus = 0;
                        } else {
                            ToastUtil.showToast(getApplicationContext(), response.getMsg());
                        }
                        ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);

                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        ToastUtil.showToast(getApplicationContext(), msg);
                        ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
                    }

                });

            } else {
                final PrivateChatSettingsActivity activity = this;
                // 默认不是黑名单，点击添加黑名单
                ApiClient.getInstance().addToBlacklist(5, userId, new ApiCallback2<ApiResponse>() {
                    @Override
                    public boolean isCanceled() {
                        return activity.isFinishing();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse response) {
                        // The status changes only when the server reports success. Otherwise
                        // blackStatus stays 0 and the switch is turned back off.
                        if (response.isSuccess()) {
                            ToastUtil.showToast(getApplicationContext(), "已拉入黑名单");
                            blackStatus = 1;
                            ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
                        } else {
                            ToastUtil.showToast(getApplicationContext(), response.getMsg());
                            ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
                        }
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        // A transport or API failure keeps blackStatus as it was and resyncs the
                        // switch with it.
                        ToastUtil.showToast(getApplicationContext(), msg);
                        ((WiperSwitch) activity.findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
                    }

                });
            }
        } else {
            Toast.makeText(MyApplication.getInstance(), getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
            ((WiperSwitch) findViewById(R.id.two_btn)).setChecked(blackStatus == 1 ? true : false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.top:
            // Opens the other user's home page, passing the id read from this screen's intent.
            Intent intent = new Intent(this, UserHomePageActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
            break;
        case R.id.three:
            showConfirmDialog(getResources().getString(R.string.message_private_chat_dialog_content_clear), 1);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chat_person_settings);
        setTitleText(this.getResources().getString(R.string.message_private_chat_title));

        context = this;
        // Sets a static flag on MessageBroadCastReceiver to false whenever this screen is created.
        MessageBroadCastReceiver.useUmengMessage = false;
        messageDao = new MessagePrivateListDao(this);
        if (this.getIntent() != null) {
            userId = this.getIntent().getLongExtra("sendUserId", -1);
        }
        // A missing "black" extra defaults to 0, so the user is treated as not blacklisted.
        blackStatus = getIntent().getIntExtra("black", 0);
        // The order matters here: userId must be read before this query, and the list must be
        // loaded before initViews shows its size.
        chatMessages = messageDao.findByUsers(userId, ((MyApplication) this.getApplicationContext()).getCurrentUserId());

        initViews();
    }
}
