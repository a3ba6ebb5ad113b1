/*
 * Runs a one-to-one private chat screen with a single peer, whose id, nickname, avatar and
 * signature arrive as intent extras. The visible list is always rebuilt from the local message
 * store by loadLocalMessages, which inserts a time-separator row wherever two messages are more
 * than five minutes apart. A daemon Timer fires RefreshTask, which posts message 1 to uiHandler;
 * that calls pollNewMessages, whose server results are saved by onMessagesLoaded before the list
 * is rebuilt. Sending first asks the server for permission, then appends and persists the new row
 * and starts a ten-second cooldown held in the static canSend flag. saveMessageCenter keeps the
 * conversation's summary row in the message-center store in step with the newest message.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonFragmentAdapter;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonGroup;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonItem;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonLayout;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessagePrivateEntity;
import com.selbezo.model.entity.MessagePrivateSendResponeEntity;
import com.selbezo.model.entity.MessageSendUserEntity;
import com.selbezo.model.entity.MessageUserRelaEntity;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.MessageCenterListDao;
import com.selbezo.persistence.MessagePrivateListDao;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being the screen, the activity acts as the ChatHost for MessageStatusHelper: the host
 * methods near the end hand out views and the context, and stopRefresh starts a fresh poll.
 */
public class PrivateChatMainActivity extends BaseActionBarActivity implements View.OnClickListener, ChatHost {
    private EditText inputEditText;
    private ListView chatList;
    private ViewPager emoticonPager;
    private ChatAdapter chatAdapter;
    /**
     * Holds every stored private message; loadLocalMessages reads it through findByUsers(peer,
     * local), and both server loads and successful sends write into it.
     */
    private MessagePrivateListDao messageStore;
    /**
     * Passed to MessageCenterPrefs for the per-conversation unread counters and for the last
     * update timestamp that bounds history loads.
     */
    private MessageUpdateTimeCountsDao dbHelper;
    private long localUserId;
    private long peerUserId;
    /**
     * Filled from the intent in onCreate and overwritten by the server's sendUser block in
     * onMessagesLoaded; the avatar is also replaced by the sender avatar of each incoming message.
     */
    private String peerAvatarUrl, peerNickName, peerSignature;
    /**
     * createTime of the last real message added to chatMessages; a new message gets a separator
     * row when its createTime exceeds this by more than 300000 ms. It is reset to 0 on every
     * rebuild, so the first stored message gets a separator whenever its createTime is above
     * 300000.
     */
    private long lastMessageTime;
    /**
     * Repeat interval of the poll timer in milliseconds; the 300000 default (five minutes) is
     * replaced in onCreate by the configured private-chat interval.
     */
    private long refreshPeriod = 300000L;
    private Context activityContext;
    /**
     * Rows the adapter shows, in order: peer messages (type 0), own messages (type 1) and
     * separator rows (type 2).
     */
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Static, so the cooldown is shared by every instance of this activity: a successful send
     * clears it and resetSendFlagTask sets it back ten seconds later.
     */
    private static boolean canSend = true;
    private MessageStatusHelper loadingIndicator;
    /**
     * Copied from the server's userRela.black value and handed to the settings screen under the
     * "black" extra.
     */
    private int blackStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_private_chat);
        EmoticonManager.loadPacks();
        // Both the repeat period and the first back-off delay start at the configured interval;
        // onMessagesLoaded later doubles only refreshDelay.
        refreshPeriod = MessageCenterPrefs.getPrivateInterval(this);
        refreshDelay = MessageCenterPrefs.getPrivateInterval(this);
        showChatUserLayout(settingsClickListener);
        activityContext = this;
        // Notifications are cleared only when the receiver's static notification manager has
        // already been created.
        if (MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.clearNotifications(activityContext);
        }
        peerAvatarUrl = getIntent().getStringExtra("avatarUrl");
        peerNickName = getIntent().getStringExtra("nickName");
        peerSignature = getIntent().getStringExtra("signature");
        // Defaults to -1 when the extra is missing, in which case loadPeerInfo is not called
        // below.
        peerUserId = getIntent().getLongExtra("sendUserId", -1);
        // Falls back to the generic chat title when no nickname was passed.
        setTitleText(StringUtil.isBlank(peerNickName) ? getResources().getString(R.string.message_private_chat_title) : peerNickName);
        localUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
        messageStore = new MessagePrivateListDao(this);
        dbHelper = new MessageUpdateTimeCountsDao(this);
        loadingIndicator = new MessageStatusHelper(this);
        loadingIndicator.bindRetry();
        // Clears the stored unread counters for this conversation before the first poll runs.
        MessageCenterPrefs.clearUnreadCounts(dbHelper, localUserId, -(int) peerUserId);
        IntentFilter filter = new IntentFilter();
        filter.addAction("duowan_action_umeng_custom_message");
        // Registered here and unregistered in onDestroy; broadcasts with type 4 trigger an
        // immediate message load.
        registerReceiver(umengReceiver, filter);
        // initViews must run before loadLocalMessages, because the rebuild uses chatAdapter and
        // chatList, which initViews creates.
        initViews();
        loadLocalMessages();
        // A delay of 0 makes the first poll fire at once, which is why onResume skips its own poll
        // on the first resume.
        refreshTimer.schedule(refreshTask, 0, refreshPeriod);
        if (peerUserId > 0) {
            loadPeerInfo();
        }
    }

    /**
     * Set once the peer's profile reports a non-empty permission code string; it switches peer
     * bubbles to the VIP style and enables VIP emoticons when rendering them.
     */
    private boolean isVipUser;

    /**
     * Fetches the peer's profile only to decide isVipUser; a failure is ignored and leaves the
     * flag false.
     */
    private void loadPeerInfo() {
        ApiClient.getUserApi().getUserSimple(peerUserId, new ApiCallback2<UserSimple>() {
            @Override
            public void onApiFailure(int code, String msg) {

            }

            @Override
            public void onApiSuccess(UserSimple userSimple) {
                // Stops before touching the adapter if the screen is already closing.
                if (isFinishing()) return;
                if (userSimple != null) {
                    if (userSimple.getUserSimple() != null) {
                        if (!TextUtils.isEmpty(userSimple.getUserSimple().permItemCodeStr)) {
                            isVipUser = true;
                            // Redraws existing rows so peer bubbles pick up the VIP background and
                            // padding; with an empty list there is nothing to redraw.
                            if (chatMessages.size() > 0 && chatAdapter != null) chatAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }
        });
    }

    /**
     * Wires the chat list, input box, send and dismiss buttons, the emoticon toggle and the
     * emoticon pager, all of which are found by id in the activity layout.
     */
    private void initViews() {
        chatList = (ListView) findViewById(R.id.chat_list);
        chatAdapter = new ChatAdapter();
        chatList.setAdapter(chatAdapter);
        // Touching the list hides the keyboard and closes the emoticon pager, but only while some
        // view holds focus with a window token.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // emoticonPager is assigned further down in this method; this listener only
                    // runs on a later touch, by which point it is set.
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                // Returning false leaves the touch unconsumed so the list still scrolls and clicks
                // normally.
                return false;
            }
        });
        TextView messageSend = (TextView) findViewById(R.id.msg_send);
        messageSend.setOnClickListener(this);
        inputEditText = (EditText) findViewById(R.id.chat_edittext);
        inputEditText.addTextChangedListener(new InputTextWatcher());
        // Clears the hint while the box has focus and restores it on blur; see focusListener.
        inputEditText.setOnFocusChangeListener(focusListener);

        ((ImageView) findViewById(R.id.del_tips)).setOnClickListener(this);

        // Watches every layout pass of the chat area to bring the newest rows into view when the
        // area shrinks.
        final View view = findViewById(R.id.chat_layout);
        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                float proportion = (float) view.getHeight()
                                        / (float) view.getRootView()
                                        .getHeight();
                                // Acts only when the chat area is under 70% of the root view
                                // height; for example a 1000 px area inside a 1920 px root gives a
                                // ratio of about 0.52.
                                if (proportion < 0.7) {
                                    uiHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Scrolls over 200 ms by the height lost minus
                                            // DensityUtil.dipToPixel(70); with a 1920 px root, a
                                            // 1000 px area and 210 px returned, that is 1920 -
                                            // 1000 - 210 = 710 px.
                                            chatList.smoothScrollBy(
                                                    view.getRootView()
                                                            .getHeight()
                                                            - view.getHeight()
                                                            - DensityUtil.dipToPixel(activityContext,
                                                            70),
                                                    200);

                                        }
                                    }, 200);
                                }

                            }
                        });

        // Tapping the input box closes the emoticon pager and restores the emoticon icon, so the
        // keyboard and the pager are not shown together.
        inputEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                emoticonPager.setVisibility(View.GONE);
                emoticonButton.setSelected(false);

                emoticonPager.setVisibility(View.GONE);
                emoticonButton.setSelected(false);
                ((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
            }
        });

        // The button's selected state records whether the pager is open: selected means open and
        // the icon shows the keyboard drawable.
        emoticonButton = findViewById(R.id.btn_emoticon);
        emoticonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                StatisticsUtil.onEvent(activityContext,
                        "emoticon_btn_click", null);

                // Focus goes to the input box first so the keyboard can be shown for it and
                // emoticon spans land at its cursor.
                inputEditText.requestFocus();

                // Closing path: hide the pager, reset the icon, then ask for the keyboard after
                // 100 ms.
                if (v.isSelected()) {
                    emoticonPager.setVisibility(View.GONE);
                    v.setSelected(false);
                    ((ImageView) v).setImageResource(R.drawable.emoticon_btn_icon);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showKeyboard(inputEditText);
                        }
                    }, 100);


                } else {
                    // Opening path: hide the keyboard first, then after 100 ms show the pager and
                    // mark the button selected, so the pager appears after the hide request rather
                    // than in the same frame.
                    hideKeyboard();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageView) v).setImageResource(R.drawable.input_icon);
                            emoticonPager.setVisibility(View.VISIBLE);
                            v.setSelected(true);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Jumps to the last row only when there are at least two rows;
                                    // getCount() - 1 > 0 is false for a single row.
                                    if (chatAdapter.getCount() - 1 > 0) {
                                        chatList.setSelection(chatAdapter.getCount() - 1);
                                    }
                                }
                            }, 100);
                        }
                    }, 100);
                }
            }
        });

        emoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);
        // The select listener turns a picked emoticon into a bracketed token, and the delete
        // listener removes tokens from the input box.
        emoticonAdapter = new EmoticonFragmentAdapter(getSupportFragmentManager(), new EmoticonLayout.EmoticonSelectListener() {
            @Override
            public void onEmoticonSelected(EmoticonGroup group, EmoticonItem emoticon) {
                try {
                    // Ignores picks without an emoticon or without a name.
                    if (emoticon == null || emoticon.name == null) {
                        return;
                    }

                    // Builds the token from group and emoticon names; a group named "a" and an
                    // emoticon named "smile" give "[a_smile]".
                    String emoticonText = String.format("[%s_%s]", group.name, emoticon.name);
                    // Emoticons of the "VIP表情" group are sent immediately as their own message;
                    // all others are inserted into the input box.
                    if (group.name.equals("VIP表情")) {
                        sendMessage(emoticonText);

                    } else {
                        EditText editText = inputEditText;
                        int selIndex = editText.getSelectionStart();
                        // Inserts the scaled span at the cursor; an empty or null span leaves the
                        // text unchanged. Any exception here is only printed.
                        SpannableString string = EmoticonManager.getInstance().buildScaledEmoticonSpannable(activityContext, emoticonText, MyApplication.getInstance().isVip());
                        if (string != null && string.length() > 0) {
                            editText.getText().replace(selIndex, selIndex, string, 0, string.length());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onDeleteClicked(boolean isDeleteImgCliced) {
                if (isDeleteImgCliced) {
                    try {
                        EditText editText = inputEditText;
                        int selIndex = editText.getSelectionStart();
                        String allText = editText.getText().toString();

                        // When the cursor is at the end, textBeforeCursor stays the whole text. lastIndexOf
                        // then searches everything before the cursor anyway.
                        String textBeforeCursor = allText;
                        if (selIndex < allText.length()) {
                            textBeforeCursor = allText.substring(0, selIndex);
                        }
                        // Checks the single character immediately left of the cursor; at cursor 0
                        // nothing is deleted.
                        if (selIndex > 0 && "]".equals(allText.substring(selIndex - 1, selIndex))) {

                            // Worked case: in "hi[a_smile]" with the cursor at 11, the "]" sits at
                            // index 10, the last "[" before the cursor at 2, so delete(2, 11)
                            // leaves "hi".
                            int openBracketIndex = textBeforeCursor.lastIndexOf("[");
                            // If no "[" precedes the cursor, control falls through and removes
                            // just the "]".
                            if (openBracketIndex >= 0 && openBracketIndex < selIndex) {
                                editText.getText().delete(openBracketIndex, selIndex);
                                return false;
                            }
                        }

                        // Plain backspace: removes one character before the cursor.
                        if (selIndex > 0) {
                            editText.getText().delete(selIndex - 1, selIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        emoticonPager.setAdapter(emoticonAdapter);
    }

    /**
     * Asks the input method to hide only when a focused view with a window token exists, mirroring
     * the list touch handler.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Rebuilds chatMessages from the store and redraws the list; it runs on start, on every resume
     * and after every server load.
     */
    private void loadLocalMessages() {
        lastMessageTime = 0;
        chatMessages.clear();
        List<MessagePrivateList> messages = messageStore.findByUsers(peerUserId, localUserId);
        // A null result leaves chatMessages empty and skips the redraw, the summary update and the
        // scroll below.
        if (messages == null) return;
        for (MessagePrivateList entity : messages) {
            ChatMessage msg = new ChatMessage();
            // For stored peer messages whose avatar differs from the current peer avatar, the row
            // is rewritten and saved so the history shows the latest avatar.
            if (entity.messageType == 0) {
                if (!StringUtil.isBlank(peerAvatarUrl) && !peerAvatarUrl.equals(entity.avatarUrl)) {
                    entity.avatarUrl = peerAvatarUrl;
                    messageStore.save(entity);
                }
            }
            msg.avatarUrl = entity.avatarUrl;
            msg.content = entity.content;
            msg.nickName = entity.nickName;
            msg.sendTime = entity.sendDate;
            msg.messageType = entity.messageType;
            msg.userId = entity.userId;
            msg.nativeUserId = entity.nativeUserId;
            msg.createTime = entity.createTime;
            // Separator rule with the 300000 ms gap: createTimes 1000000, 1200000 and 1600000 give
            // a separator before the first (1000000 - 0) and the third (400000 gap), but not the
            // second (200000 gap).
            if (msg.createTime - lastMessageTime > 300000L) {
                ChatMessage timeMessage = new ChatMessage();
                timeMessage.messageType = 2;
                timeMessage.sendTime = msg.createTime;
                chatMessages.add(timeMessage);
            }
            lastMessageTime = msg.createTime;
            chatMessages.add(msg);
        }
        // The last row is always a real message, since a separator is only added right before its
        // message, so the summary receives real content.
        int size = chatMessages.size();
        if (size > 0) {
            saveMessageCenter(chatMessages.get(size - 1), null);
        }
        chatAdapter.notifyDataSetChanged();
        // The scroll waits 200 ms so it runs after the list has taken the new data.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter.getCount() - 1 > 0) {
                    chatList.setSelection(chatAdapter.getCount() - 1);
                }
            }
        }, 200);
    }

    /**
     * Created during activity construction on the main thread, so message handling and the posted
     * runnables run on the UI thread even though RefreshTask fires on the timer thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 does anything; RefreshTask is what sends it.
            switch (msg.what) {
                case 1:
                    pollNewMessages();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * One polling round: with a network, show loading, refresh the send button's state and load
     * messages; without one, show a toast and the load error view.
     */
    private void pollNewMessages() {
        if (NetToolUtil.isNetworkAvailable(activityContext)) {
            loadingIndicator.hideLoadError();
            loadingIndicator.showLoading();
            // The permission check runs alongside the message load; it only recolours the send
            // button and shows the server's message when sending is refused.
            ApiClient.getUserApi().checkSendPermission(peerUserId, new ApiCallback2<ApiResponse>() {
                @Override
                public void onApiFailure(int code, String msg) {

                }

                @Override
                public void onApiSuccess(ApiResponse response) {
                    if (!response.isSuccess()) {
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.message_chat_send_bt_color);
                        ToastUtil.showToast(activityContext, response.getMsg());
                    } else {
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                    }
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }
            });
            // The history load is chosen only when MessageCenterPrefs.isFlagSet is false for the
            // local user and nothing is on screen yet; every other case fetches the latest
            // messages.
            if (!MessageCenterPrefs.isFlagSet(activityContext, localUserId) && chatMessages.size() == 0) {
                loadHistoryMessages();
            } else {
                loadLatestMessages();
            }
        } else {
            ToastUtil.showToast(activityContext, getResources().getString(R.string.no_wifi));
            loadingIndicator.showLoadError();
        }
    }

    /**
     * Fetches the newest messages for the peer; a failure only hides the loading view, with no
     * rescheduling and no rebuild.
     */
    private void loadLatestMessages() {
        ApiClient.getMessageApi().getLatestMessages(peerUserId, new ApiCallback2<MessageListPrivateResult>() {
            @Override
            public void onApiFailure(int code, String msg) {
                loadingIndicator.hideLoading();
            }

            @Override
            public void onApiSuccess(MessageListPrivateResult result) {
                onMessagesLoaded(result, false);
            }

            // Unlike loadPeerInfo, cancellation is not tied to isFinishing here.
            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * Requests messages from the stored update time for this pair up to the current clock;
     * onMessagesLoaded then stores the server's timestamp as the next start.
     */
    private void loadHistoryMessages() {
        final long currentTimeMillis = System.currentTimeMillis();
        ApiClient.getMessageApi().getHistoryMessages(MessageCenterPrefs.getUpdateTime(dbHelper, localUserId, peerUserId), currentTimeMillis, peerUserId, new ApiCallback2<MessageListPrivateResult>() {
            @Override
            public void onApiFailure(int code, String msg) {
                loadingIndicator.hideLoading();
            }

            @Override
            public void onApiSuccess(MessageListPrivateResult result) {
                onMessagesLoaded(result, true);
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * Saves a server batch, adjusts the poll timer, updates the tips banner, the update time and
     * the summary count, then rebuilds the list from the store.
     */
    private void onMessagesLoaded(MessageListPrivateResult result, boolean isHistory) {
        loadingIndicator.hideLoading();
        // A null result skips everything, including the timer back-off and the rebuild.
        if (result == null) return;
        List<MessagePrivateEntity> messages = result.items;
        MessageUserRelaEntity userRelaEntity = result.userRela;
        MessageSendUserEntity sendUser = result.sendUser;
        if (userRelaEntity != null) {
            // Kept for the settings screen; it is sent as the "black" extra.
            blackStatus = userRelaEntity.black;
        }
        if (sendUser != null) {
            // Server profile data replaces what came with the intent, including peerUserId.
            peerAvatarUrl = sendUser.avatarUrl;
            peerNickName = sendUser.nickName;
            peerSignature = sendUser.signature;
            peerUserId = sendUser.userId;
        }
        if (messages != null && messages.size() > 0) {
            // A non-empty batch resets the back-off delay to the configured interval.
            refreshDelay = MessageCenterPrefs.getPrivateInterval(this);
            long currentTime = System.currentTimeMillis();
            for (MessagePrivateEntity entity : messages) {
                MessagePrivateList message = new MessagePrivateList();
                message.avatarUrl = entity.sendUser.avatarUrl;
                message.content = entity.message.content;
                message.nickName = entity.sendUser.nickName;
                // History rows keep the server send date; live rows get the local clock, staggered
                // 200 ms apart so a batch keeps its order: three items fetched at time T get T, T
                // + 200 and T + 400.
                if (isHistory) {
                    message.sendDate = entity.message.sendDate;
                } else {
                    message.sendDate = currentTime;
                }
                // createTime always holds the server send date; loadLocalMessages uses it for
                // separators and the summary date.
                message.createTime = entity.message.sendDate;
                message.userId = peerUserId;
                // A message sent by the local user (for instance from another device) is stored as
                // an own message; anything else is a peer message and refreshes peerAvatarUrl.
                if (entity.sendUser.userId == localUserId) {
                    message.messageType = 1;
                } else {
                    peerAvatarUrl = entity.sendUser.avatarUrl;
                    message.messageType = 0;
                }
                message.nativeUserId = localUserId;
                // The server message id is stored, while locally sent rows use -1.
                message.messageId = entity.message.id;
                messageStore.save(message);
                currentTime += 200;
            }
        } else if (!destroyed) {
            if (refreshTimer != null) {
                // A cancelled Timer or TimerTask cannot be scheduled again, so both are replaced
                // with new instances.
                refreshTimer.cancel();
                refreshTimer.purge();
            }
            if (refreshTask != null) {
                refreshTask.cancel();
            }
            refreshTask = new RefreshTask();
            refreshTimer = new Timer(true);
            // The new timer first fires after refreshDelay, then every refreshPeriod; with a
            // 300000 ms interval, consecutive empty results give first delays of 300000, 600000,
            // 1200000 and so on until a non-empty batch resets it.
            refreshTimer.schedule(refreshTask, refreshDelay, refreshPeriod);
            refreshDelay = refreshDelay * 2;
        }
        SharedPreferences sharedPreferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        // The banner stays hidden when the shared preference StrangerPrivateMessage is 1 or the
        // relation's attend value is 1, and shows otherwise; this also undoes a dismissal made
        // with the del_tips button.
        if (sharedPreferences.getInt("StrangerPrivateMessage", 0) == 1
                || (userRelaEntity != null && userRelaEntity.attend == 1)) {
            findViewById(R.id.top_tips).setVisibility(View.GONE);
        } else {
            findViewById(R.id.top_tips).setVisibility(View.VISIBLE);
        }
        // The server timestamp becomes the start bound of the next history request.
        MessageCenterPrefs.setUpdateTime(dbHelper, localUserId, peerUserId, result.timestamp);
        //设置新消息为0
        MessageCenterListDao messageCenterListStore = new MessageCenterListDao(activityContext);
        // Zeroes the summary row's unread count so the message center stops showing new messages
        // for this conversation.
        MessageCenterList messageCenterList = messageCenterListStore.findByUserId(localUserId, peerUserId);
        if (messageCenterList != null) {
            messageCenterList.counts = 0;
            messageCenterListStore.save(messageCenterList);
        }
        // Rebuilding from the store is what makes the saved rows appear on screen.
        loadLocalMessages();
    }

    private EmoticonFragmentAdapter emoticonAdapter;
    /**
     * Delay before the first run of a timer created by the back-off; it doubles after each empty
     * result.
     */
    private long refreshDelay = 300000L;
    private TimerTask refreshTask = new RefreshTask();
    /**
     * A daemon timer, so it does not keep the process alive; it is cancelled in onDestroy and
     * replaced during back-off.
     */
    private Timer refreshTimer = new Timer(true);

    /**
     * Runs on the timer's background thread, so it only posts message 1 to uiHandler instead of
     * touching views.
     */
    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Reads chatMessages directly; any change to that list must be followed by
     * notifyDataSetChanged.
     */
    class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatMessages == null ? 0 : chatMessages.size();
        }

        public ChatMessage getChatMessage(int position) {
            return chatMessages == null ? null : chatMessages.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getChatMessage(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Maps messageType 0 to the left layout, 1 to the right layout and every other value to
         * the time layout; for example 2 gives 2 and 5 also gives 2.
         */
        @Override
        public int getItemViewType(int position) {
            final int TYPE_LEFT = 0;
            final int TYPE_RIGHT = 1;
            final int TYPE_TIME = 2;
            return chatMessages.get(position).messageType == TYPE_LEFT ? TYPE_LEFT
                    : chatMessages.get(position).messageType == TYPE_RIGHT ? TYPE_RIGHT : TYPE_TIME;
        }

        @Override
        public int getViewTypeCount() {
            // Three types, so the list only hands back a recycled view inflated for the same type
            // and the tag holds the matching holder.
            return 3;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ChatViewHolder leftHolder = null;
            ChatViewHolder rightHolder = null;
            ChatViewHolder timeHolder = null;
            // Recycled views reuse the holder stored in their tag; new views are inflated for
            // their type and given a fresh holder.
            if (convertView != null) {
                switch (type) {
                    case 0:
                        leftHolder = (ChatViewHolder) convertView.getTag();
                        break;
                    case 1:
                        rightHolder = (ChatViewHolder) convertView.getTag();
                        break;
                    case 2:
                        timeHolder = (ChatViewHolder) convertView.getTag();
                        break;
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        leftHolder = new ChatViewHolder();
                        convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_message_chat_other, null);
                        leftHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        leftHolder.textView = (TextView) convertView.findViewById(R.id.other_user_text);
                        leftHolder.layout = convertView.findViewById(R.id.other_user_layout);
                        convertView.setTag(leftHolder);
                        break;
                    case 1:
                        rightHolder = new ChatViewHolder();
                        convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_message_chat_user, null);
                        rightHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        rightHolder.textView = (TextView) convertView.findViewById(R.id.message_user_text);
                        rightHolder.layout = convertView.findViewById(R.id.owner_user_layout);
                        convertView.setTag(rightHolder);
                        break;
                    case 2:
                        timeHolder = new ChatViewHolder();
                        convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_message_chat_time, null);
                        timeHolder.textView = (TextView) convertView.findViewById(R.id.message_time);
                        convertView.setTag(timeHolder);
                        break;
                    default:
                        break;
                }
            }

            // Binding switches on the raw messageType: 0 binds a peer bubble, 1 an own bubble, 2 a
            // time label.
            final ChatMessage chatMessage = chatMessages.get(position);
            switch (chatMessage.messageType) {
                case 0:
                    // Uses the default picture when the message carries no avatar URL.
                    if (StringUtil.isBlank(chatMessage.avatarUrl)) {
                        leftHolder.icon.setImageResource(R.drawable.user_profile_default);
                    } else {
                        ImageLoader.loadImage(activityContext, chatMessage.avatarUrl, leftHolder.icon);
                    }
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftHolder.textView.getLayoutParams();
                    // Peer VIP status from loadPeerInfo picks the VIP bubble with 18 dp top
                    // padding; otherwise the normal bubble uses 7 dp and the outer padding and top
                    // margin are reset.
                    if (isVipUser) {
                        leftHolder.layout.setBackgroundResource(R.drawable.vip_chatbg_left);
                        leftHolder.textView.setBackgroundResource(R.drawable.vip_message_chat_left_press_bg);
                        leftHolder.textView.setPadding(DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 18), DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 6));
                    } else {
                        leftHolder.layout.setBackgroundResource(R.drawable.message_chat_left);
                        leftHolder.textView.setBackgroundResource(R.drawable.message_chat_left_press_bg);
                        leftHolder.textView.setPadding(DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 7), DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 6));
                        leftHolder.layout.setPadding(0, 0, 0, 0);
                        layoutParams.topMargin = 0;
                    }
                    // Plain text is set first; the emoticon span replaces it only when the builder
                    // returns non-empty text, and its exceptions are swallowed.
                    leftHolder.textView.setText(chatMessage.content);
                    try {
                        EmoticonManager emoticonManager = EmoticonManager.getInstance();
                        SpannableString string = emoticonManager.buildEmoticonSpannable(activityContext, chatMessage.content, isVipUser);
                        if (string != null && string.length() > 0) {
                            leftHolder.textView.setText(string);
                        }
                    } catch (Exception e) {
                    }
                    // Long press offers copying; flag 0 positions the popup for a left-hand
                    // bubble, and returning false does not consume the event.
                    leftHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showCopyPopup(v, chatMessage.content, 0);
                            return false;
                        }
                    });
                    // The peer's avatar opens the peer's home page.
                    leftHolder.icon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                            intent.putExtra("userId", peerUserId);
                            startActivity(intent);
                        }
                    });
                    break;
                case 1:
                    // Own bubbles always show the logged-in user's avatar from the application,
                    // not the avatar stored on the row.
                    if (StringUtil.isBlank(((MyApplication) getApplicationContext()).getAvatarUrl())) {
                        rightHolder.icon.setImageResource(R.drawable.user_profile_default);
                    } else {
                        ImageLoader.loadImage(activityContext, ((MyApplication) getApplicationContext()).getAvatarUrl(), rightHolder.icon);
                    }
                    LinearLayout.LayoutParams layoutParamsOwner = (LinearLayout.LayoutParams) rightHolder.textView.getLayoutParams();

                    // The local user's VIP status, not isVipUser, chooses the style and emoticon
                    // set for own bubbles.
                    if (MyApplication.getInstance().isVip()) {
                        rightHolder.layout.setBackgroundResource(R.drawable.vip_chatbg_right);
                        rightHolder.textView.setBackgroundResource(R.drawable.vip_message_chat_right_press_bg);
                        rightHolder.textView.setPadding(DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 18), DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 6));
                    } else {
                        rightHolder.layout.setBackgroundResource(R.drawable.message_chat_right);
                        rightHolder.textView.setBackgroundResource(R.drawable.message_chat_right_press_bg);
                        rightHolder.layout.setPadding(0, 0, 0, 0);
                        rightHolder.textView.setPadding(DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 7), DensityUtil.dip2px(PrivateChatMainActivity.this, 12), DensityUtil.dip2px(PrivateChatMainActivity.this, 6));
                        layoutParamsOwner.topMargin = 0;
                    }
                    rightHolder.textView.setText(chatMessage.content);
                    EmoticonManager emoticonManager = EmoticonManager.getInstance();
                    SpannableString string = emoticonManager.buildEmoticonSpannable(activityContext, chatMessage.content, MyApplication.getInstance().isVip());
                    if (string != null && string.length() > 0) {
                        rightHolder.textView.setText(string);
                    }
                    rightHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Flag 1 positions the popup for a right-hand bubble.
                            showCopyPopup(v, chatMessage.content, 1);
                            return false;
                        }
                    });
                    rightHolder.icon.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activityContext, UserHomePageActivity.class);
                            intent.putExtra("userId", localUserId);
                            startActivity(intent);
                        }
                    });
                    break;
                case 2:
                    // A sendTime of -1 shows the row's content as the label; otherwise the time is
                    // formatted as relative time. Separators built in this class copy createTime
                    // into sendTime.
                    timeHolder.textView.setText(chatMessage.sendTime == -1 ? chatMessage.content : DateUtil.formatRelativeTime(chatMessage.sendTime));
                    break;

                default:
                    break;
            }

            return convertView;
        }

        class ChatViewHolder {
            TextView textView;
            ImageView icon;
            View layout;
        }
    }

    /**
     * One list row; messageType 0 is a peer message, 1 an own message and 2 a time separator.
     */
    class ChatMessage {
        public String avatarUrl;
        public String content;
        public String nickName;
        public long userId;
        public long nativeUserId;
        public long createTime;
        public long sendTime;
        public int messageType;
    }

    /**
     * Shows a focusable copy popup near a long-pressed bubble; flag 1 anchors it from the right
     * edge, any other value from the left.
     */
    private void showCopyPopup(final View view, final String content, int flag) {
        LayoutInflater inflater = LayoutInflater.from(activityContext);
        View contentView = inflater.inflate(R.layout.pop_up_message_center_del, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Outside touches dismiss the popup; the background drawable is set as the framework needs
        // it for outside-touch dismissal.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView copyTextView = (TextView) contentView.findViewById(R.id.copy);
        copyTextView.setText(getString(R.string.copy));
        copyTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activityContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the &lt; and &gt; entities are turned back into "<" and ">" before copying.
                // Any other entity is copied as it is.
                ClipData clip = ClipData.newPlainText("mctools", content.replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
                clipboard.setPrimaryClip(clip);
                ToastUtil.showToast(activityContext, PrivateChatMainActivity.this.getResources().getString(R.string.comment_copy_success));
                popupWindow.dismiss();
            }
        });

        // location receives the bubble's window position: x at index 0, y at index 1.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = 0;
        int y;
        int gravity;
        if (flag == 1) {
            // For right anchoring, x is measured from the screen's right edge: a 1080 px wide
            // screen with the bubble starting at 400 gives (1080 - 400) * 0.5 = 340 px plus 5 dp.
            double dialogHalfWidth = (double) (DensityUtil.getScreenWidth(activityContext) - location[0]) * 0.5;
            x += (int) dialogHalfWidth + DensityUtil.dip2px(activityContext, 5);
            // Both branches put the popup's top at the bubble's vertical centre minus 40 dp.
            y = location[1] + (int) (view.getMeasuredHeight() * 0.5) - DensityUtil.dip2px(activityContext, 40);
            gravity = Gravity.RIGHT | Gravity.TOP;
        } else {
            // For left anchoring, x is half the bubble width plus 39 dp from the left edge.
            x = (int) (view.getMeasuredWidth() * 0.5) + DensityUtil.dip2px(activityContext, 39);
            y = location[1] + (int) (view.getMeasuredHeight() * 0.5) - DensityUtil.dip2px(activityContext, 40);
            gravity = Gravity.LEFT | Gravity.TOP;
        }
        popupWindow.showAtLocation(view, gravity, x, y);

    }

    /**
     * Opens the settings screen with the peer values current at the time of the click, including
     * any the server has refreshed.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final Intent intent = new Intent(PrivateChatMainActivity.this, PrivateChatSettingsActivity.class);
            intent.putExtra("sendUserId", peerUserId);
            intent.putExtra("signature", peerSignature);
            intent.putExtra("avatarUrl", peerAvatarUrl);
            intent.putExtra("nickName", peerNickName);
            intent.putExtra("black", blackStatus);
            PrivateChatMainActivity.this.startActivity(intent);
        }
    };

    private View emoticonButton;
    /**
     * Stays true until the first onResume, which must not poll because the timer's zero-delay
     * first run already does.
     */
    private boolean skipFirstResume = true;
    /**
     * Set in onDestroy so a late server response does not build and start a new timer.
     */
    private boolean destroyed = false;


    /**
     * Returning to the screen (for example from settings) polls at once and always rebuilds the
     * list from the store.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (skipFirstResume) {
            skipFirstResume = false;
        } else {
            pollNewMessages();
        }
        // Raises a static flag on MessageBroadCastReceiver while the screen exists; onDestroy
        // lowers it.
        MessageBroadCastReceiver.useUmengMessage = true;
        loadLocalMessages();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, lowers the static flag, marks the activity destroyed and stops
        // the current timer.
        super.onDestroy();
        if (umengReceiver != null) {
            unregisterReceiver(umengReceiver);
        }
        MessageBroadCastReceiver.useUmengMessage = false;
        destroyed = true;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    /**
     * Sends the input box text; sending blocks a second tap while one is in flight, and canSend
     * enforces the ten-second cooldown.
     */
    private void sendCurrentInput() {
        if (sending) {
            ToastUtil.showToast(activityContext, "消息正在发送，请稍后");
            return;
        }
        if (!canSend) {
            ToastUtil.showToast(activityContext, getResources().getString(R.string.message_private_chat_send_interval_toast));
            return;
        }
        sending = true;
        // Each callback branch below, including failures and early returns, clears sending again.
        ApiClient.getUserApi().checkSendPermission(peerUserId, new ApiCallback2<ApiResponse>() {
            @Override
            public void onApiFailure(int code, String msg) {
                sending = false;
            }

            @Override
            public void onApiSuccess(ApiResponse response) {
                // When the server refuses, the button takes the disabled colour and the server's
                // message is shown.
                if (!response.isSuccess()) {
                    sending = false;
                    ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.message_chat_send_bt_color);
                    ToastUtil.showToast(activityContext, response.getMsg());
                } else {
                    final String sendMsg = inputEditText.getText().toString();
                    // Whitespace-only input is refused.
                    if (sendMsg.trim().length() < 1) {
                        sending = false;
                        ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.message_private_chat_space_toast));
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                        return;
                    }
                    //内容太长
                    if (StringUtil.getDisplayWidth(sendMsg) > 800) {
                        // Text whose display width from StringUtil.getDisplayWidth exceeds 800 is
                        // refused.
                        sending = false;
                        ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.message_private_chat_limited_toast));
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                        return;
                    }
                    // Without a login, the login screen opens instead of sending.
                    if (!((MyApplication) activityContext.getApplicationContext()).isLoggedIn()) {
                        UiUtil.startLoginActivity(PrivateChatMainActivity.this,
                                PrivateChatMainActivity.this.getResources().getString(R.string.comment_need_login_tips),
                                "消息中心"
                        );
                        sending = false;
                        return;
                    }
                    final String content = inputEditText.getText().toString();
                    Map<String, String> serverConfig = ((MyApplication) PrivateChatMainActivity.this
                            .getApplicationContext()).getCookies();
                    String token = ((MyApplication) PrivateChatMainActivity.this
                            .getApplicationContext()).getToken();
                    final long userId = ((MyApplication) PrivateChatMainActivity.this
                            .getApplicationContext()).getLoginUserId();
                    ApiClient.getMessageApi().sendPrivateMessage(serverConfig, token, userId, content, peerUserId, new ApiCallback2<MessagePrivateSendResponeEntity>() {
                        @Override
                        public void onApiFailure(int code, String msg) {
                            ToastUtil.showToast(activityContext, msg);
                            sending = false;
                        }

                        @Override
                        public void onApiSuccess(MessagePrivateSendResponeEntity response) {

                            // The server timestamp is preferred for createTime, so separators
                            // follow server time; the local clock is only used when the response
                            // is null.
                            long curTime = System.currentTimeMillis();
                            if (response != null) {
                                curTime = response.timestamp;
                            }
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.avatarUrl = null;
                            chatMessage.content = content;
                            chatMessage.nickName = null;
                            chatMessage.sendTime = System.currentTimeMillis();
                            chatMessage.userId = peerUserId;
                            chatMessage.nativeUserId = userId;
                            chatMessage.createTime = curTime;
                            chatMessage.messageType = 1;
                            // Same five-minute separator rule as loadLocalMessages, continuing
                            // from the last row on screen.
                            if (chatMessage.createTime - lastMessageTime > 300000L) {
                                ChatMessage timeMessage = new ChatMessage();
                                timeMessage.messageType = 2;
                                timeMessage.sendTime = chatMessage.createTime;
                                chatMessages.add(timeMessage);
                            }
                            lastMessageTime = chatMessage.createTime;
                            chatMessages.add(chatMessage);
                            chatAdapter.notifyDataSetChanged();
                            MessagePrivateList newMessage = new MessagePrivateList();
                            newMessage.avatarUrl = null;
                            newMessage.content = content;
                            newMessage.nickName = null;
                            newMessage.sendDate = System.currentTimeMillis();
                            newMessage.createTime = curTime;
                            newMessage.userId = peerUserId;
                            newMessage.messageType = 1;
                            newMessage.nativeUserId = userId;
                            // -1 marks a row saved locally after a send rather than one downloaded
                            // with a server id.
                            newMessage.messageId = -1;
                            messageStore.save(newMessage);
                            // The input box is cleared only after a successful send, so failed
                            // text stays for another try.
                            inputEditText.setText("");
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (chatAdapter.getCount() - 1 > 0) {
                                        chatList.setSelection(chatAdapter.getCount() - 1);
                                    }
                                }
                            }, 200);
                            // Starts the cooldown; resetSendFlagTask runs on uiHandler after 10000
                            // ms.
                            canSend = false;
                            uiHandler.postDelayed(resetSendFlagTask, 10000);
                            sending = false;
                            // Passing content with no row makes saveMessageCenter use the text and
                            // the local clock.
                            saveMessageCenter(null, content);
                        }

                        @Override
                        public boolean isCanceled() {
                            return false;
                        }
                    });
                    ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * Sends a given text, used for VIP emoticons; it shares the checks and success handling of
     * sendCurrentInput but does not check or set sending before the request and leaves the input
     * box alone.
     */
    private void sendMessage(final String content) {
        if (!canSend) {
            ToastUtil.showToast(activityContext, getResources().getString(R.string.message_private_chat_send_interval_toast));
            return;
        }
        ApiClient.getUserApi().checkSendPermission(peerUserId, new ApiCallback2<ApiResponse>() {
            @Override
            public void onApiFailure(int code, String msg) {
            }

            @Override
            public void onApiSuccess(ApiResponse response) {
                if (!response.isSuccess()) {
                    ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.message_chat_send_bt_color);
                    ToastUtil.showToast(activityContext, response.getMsg());
                } else {
                    // Same blank, width and login checks as sendCurrentInput, applied to the
                    // passed text.
                    if (content.trim().length() < 1) {
                        ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.message_private_chat_space_toast));
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                        return;
                    }
                    //内容太长
                    if (StringUtil.getDisplayWidth(content) > 800) {
                        ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.message_private_chat_limited_toast));
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                        return;
                    }
                    if (!((MyApplication) activityContext.getApplicationContext()).isLoggedIn()) {
                        UiUtil.startLoginActivity(PrivateChatMainActivity.this,
                                PrivateChatMainActivity.this.getResources().getString(R.string.comment_need_login_tips),
                                "消息中心"
                        );
                        return;
                    }
                    Map<String, String> serverConfig = ((MyApplication) PrivateChatMainActivity.this
                            .getApplicationContext()).getCookies();
                    String token = ((MyApplication) PrivateChatMainActivity.this
                            .getApplicationContext()).getToken();
                    final long userId = ((MyApplication) PrivateChatMainActivity.this
                            .getApplicationContext()).getLoginUserId();
                    ApiClient.getMessageApi().sendPrivateMessage(serverConfig, token, userId, content, peerUserId, new ApiCallback2<MessagePrivateSendResponeEntity>() {
                        @Override
                        public void onApiFailure(int code, String msg) {
                            ToastUtil.showToast(activityContext, msg);
                        }

                        @Override
                        public void onApiSuccess(MessagePrivateSendResponeEntity response) {
                            long curTime = System.currentTimeMillis();
                            if (response != null) {
                                curTime = response.timestamp;
                            }
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.avatarUrl = null;
                            chatMessage.content = content;
                            chatMessage.nickName = null;
                            chatMessage.sendTime = System.currentTimeMillis();
                            chatMessage.userId = peerUserId;
                            chatMessage.nativeUserId = userId;
                            chatMessage.createTime = curTime;
                            chatMessage.messageType = 1;
                            if (chatMessage.createTime - lastMessageTime > 300000L) {
                                ChatMessage timeMessage = new ChatMessage();
                                timeMessage.messageType = 2;
                                timeMessage.sendTime = chatMessage.createTime;
                                chatMessages.add(timeMessage);
                            }
                            lastMessageTime = chatMessage.createTime;
                            chatMessages.add(chatMessage);
                            chatAdapter.notifyDataSetChanged();
                            MessagePrivateList newMessage = new MessagePrivateList();
                            newMessage.avatarUrl = null;
                            newMessage.content = content;
                            newMessage.nickName = null;
                            newMessage.sendDate = System.currentTimeMillis();
                            newMessage.createTime = curTime;
                            newMessage.userId = peerUserId;
                            newMessage.messageType = 1;
                            newMessage.nativeUserId = userId;
                            newMessage.messageId = -1;
                            messageStore.save(newMessage);
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (chatAdapter.getCount() - 1 > 0) {
                                        chatList.setSelection(chatAdapter.getCount() - 1);
                                    }
                                }
                            }, 200);
                            // A successful emoticon send also starts the shared ten-second
                            // cooldown.
                            canSend = false;
                            uiHandler.postDelayed(resetSendFlagTask, 10000);
                            sending = false;
                            saveMessageCenter(null, content);
                        }

                        @Override
                        public boolean isCanceled() {
                            return false;
                        }
                    });
                    ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    /**
     * True from the start of sendCurrentInput until its callbacks finish; the sendMessage success
     * path also clears it.
     */
    private boolean sending = false;

    /**
     * Ends the send cooldown; it is posted with a 10000 ms delay after each successful send.
     */
    private Runnable resetSendFlagTask = new Runnable() {
        @Override
        public void run() {
            canSend = true;
        }
    };

    @Override
    public View findView(int id) {
        return findViewById(id);
    }

    /**
     * The ChatHost refresh hook starts a normal polling round.
     */
    @Override
    public void stopRefresh() {
        pollNewMessages();
    }

    @Override
    public void onItemDeleted(int eventCode) {

    }

    @Override
    public Context getContext() {
        return activityContext;
    }

    /**
     * The send button sends the input box text; del_tips hides the top banner until
     * onMessagesLoaded sets its visibility again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_send:
                sendCurrentInput();
                break;
            case R.id.del_tips:
                findViewById(R.id.top_tips).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * On focus the current hint is stashed in the view's tag and the hint is cleared; on blur it
     * is read back from the tag, which a prior focus has set.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText edittext = (EditText) v;
            String tmp = "";
            if (hasFocus) {
                edittext.setTag(edittext.getHint()
                        .toString());
            } else {
                tmp = edittext.getTag()
                        .toString();
            }
            edittext.setHint(tmp);
        }
    };

    /**
     * SHOW_IMPLICIT requests the keyboard without forcing it; a null box is ignored.
     */
    public void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Warns when the text reaches exactly 800 characters after a change, for example on typing the
     * 800th character; onTextChanged always runs before afterTextChanged, so lastText is set.
     */
    class InputTextWatcher implements TextWatcher {
        private CharSequence lastText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            lastText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (lastText.toString()
                    .length() == 800) {
                ToastUtil.showToast(activityContext, activityContext.getResources()
                        .getString(R.string.contribute_edittext_warning));
            }
        }
    }

    /**
     * Reacts only to its custom action with a type extra of 4; unlike pollNewMessages it skips the
     * network check, the loading view and the permission check.
     */
    private BroadcastReceiver umengReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("duowan_action_umeng_custom_message")) {
                int type = intent.getIntExtra("type", -1);
                if (type == 4) {
                    // Chooses the same way as pollNewMessages: the history load only when the flag
                    // is not set and the list is empty.
                    if (MessageCenterPrefs.isFlagSet(activityContext, localUserId) || chatMessages.size() != 0) {
                        loadLatestMessages();
                    } else {
                        loadHistoryMessages();
                    }
                }
            }
        }
    };

    /**
     * Writes the conversation's row in the message-center list; loadLocalMessages passes the
     * newest row, sends pass only the sent text.
     */
    private void saveMessageCenter(ChatMessage chatMessage, String content) {
        MessageCenterListDao messageCenterListDao = new MessageCenterListDao(this);
        MessageCenterList entity = messageCenterListDao.findByUserId(localUserId, peerUserId);
        // A new summary row is typed 4 and filled with the current peer profile; the date comes
        // from the message's createTime, or from the local clock for a sent text.
        if (entity == null) {
            entity = new MessageCenterList();
            if (chatMessage != null) {
                entity.avatarUrl = peerAvatarUrl;
                entity.content = chatMessage.content;
                entity.counts = 0;
                entity.nickName = peerNickName;
                entity.sendDate = chatMessage.createTime;
            } else {
                entity.avatarUrl = peerAvatarUrl;
                entity.content = content;
                entity.counts = 0;
                entity.nickName = peerNickName;
                entity.sendDate = System.currentTimeMillis();
            }
            entity.type = 4;
            entity.signature = peerSignature;
            entity.userId = peerUserId;
            entity.nativeUserId = localUserId;
        } else {
            // An existing row always has its unread count reset; its avatar changes only when a
            // non-blank, different peer avatar is known.
            entity.counts = 0;
            if (chatMessage == null) {
                entity.content = content;
                entity.sendDate = System.currentTimeMillis();
            } else {
                entity.content = chatMessage.content;
                entity.sendDate = chatMessage.createTime;
            }
            if (!StringUtil.isBlank(peerAvatarUrl) && !peerAvatarUrl.equals(entity.avatarUrl)) {
                entity.avatarUrl = peerAvatarUrl;
            }
        }
        messageCenterListDao.save(entity);
    }

}
