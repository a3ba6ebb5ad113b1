package com.duowan.groundhog.mctools.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.duowan.groundhog.mctools.activity.setting.PrivacySettings;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.LoadMoreListener;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.MyListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.MessageCenterNotifyResult;
import com.selbezo.model.entity.MessageCenterPrivateResult;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessagePrivateEntity;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.model.entity.loginentity.UserInfoList;
import com.selbezo.model.entity.loginentity.UserMiniInfo;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessageOfficialList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.persistence.MessageCenterListDao;
import com.selbezo.persistence.MessageOfficialListDao;
import com.selbezo.persistence.MessagePrivateListDao;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Message center screen. Three pinned entries (notifications, system messages and replies) come
 * first, followed by private conversations paged from the local store and updated from the server.
 */
public class MessageCenterActivity extends BaseActionBarActivity implements View.OnClickListener, ChatHost, OnRefreshListener, LoadMoreListener {

    private Context context;
    private MessageAdapter adapter;

    private ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    private long loadOffset = 0;

    private PullToRefreshListView pullListView;
    private MyListView listView;

    private MessageStatusHelper statusHelper;

    private long totalCount;
    private int notifyCount, systemCount, replyCount;
    private MessageUpdateTimeCountsDao messagePrefs;
    private MessageCenterListDao messageCenterDb;
    private long userId;

    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        setTitleText(getResources().getString(R.string.message_center_title));
        hideMsgView();
        showSettingsButton(this);

        context = this;
        // Opening the message center clears the pending message notifications.
        if (MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.clearNotifications(context);
        }
        messagePrefs = new MessageUpdateTimeCountsDao(this);
        messageCenterDb = new MessageCenterListDao(this);
        userId = ((MyApplication) getApplicationContext()).getLoginUserId();
        statusHelper = new MessageStatusHelper(this);
        pullListView = (PullToRefreshListView) findViewById(R.id.msg_list);
        pullListView.setOnRefreshListener(this);
        listView = pullListView.getrefreshableView();
        listView.setOnLoadMoreListener(this);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        final MessageCenterActivity activity = MessageCenterActivity.this;

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only conversation rows can be deleted. The pinned rows of type 1, 2 and 3 do not
                // show the delete popup.
                if (items.get(position).type != 1
                        && items.get(position).type != 2
                        && items.get(position).type != 3) {
                    statusHelper.showDeletePopup(view, position);
                    return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unread count is cleared in memory, in the preferences and in the stored row
                // before the target screen opens. The badge is then gone when the user returns.
                MessageItem item = items.get(position);
                item.counts = 0;
                adapter.notifyDataSetChanged();
                Intent m_intent;
                if (item.type == 1) {
                    StatisticsUtil.onEvent(context, "click_message_center_hezijun", (String) null);
                    notifyCount = 0;
                    MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 1, 0);
                    MessageCenterList messageCenterList = messageCenterDb.findByTypeAndUser(userId, 1);
                    if (messageCenterList != null) {
                        messageCenterList.counts = 0;
                        messageCenterDb.save(messageCenterList);
                    }
                    m_intent = new Intent(activity, SystemOfficialActivity.class);
                } else if (item.type == 3) {
                    replyCount = 0;
                    MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 3, replyCount);

                    MessageCenterList messageCenterList = messageCenterDb.findByTypeAndUser(userId, 3);
                    if (messageCenterList != null) {
                        messageCenterList.counts = 0;
                        messageCenterDb.save(messageCenterList);
                    }
                    StatisticsUtil.onEvent(context, "click_message_center_reply", (String) null);
                    m_intent = new Intent(context, MessageCommentAllReplyActivity.class);
                } else if (item.type == 2) {
                    systemCount = 0;
                    MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 2, systemCount);

                    MessageCenterList messageCenterList = messageCenterDb.findByTypeAndUser(userId, 2);
                    if (messageCenterList != null) {
                        messageCenterList.counts = 0;
                        messageCenterDb.save(messageCenterList);
                    }
                    StatisticsUtil.onEvent(context, "click_message_center_system", (String) null);
                    m_intent = new Intent(context, SystemMessageActivity.class);
                } else {
                    // A conversation row is found by the other user's id. Its sender details are
                    // passed as extras to the chat screen.
                    MessageCenterList messageCenterList = messageCenterDb.findByUserId(userId, item.userId);
                    if (messageCenterList != null) {
                        messageCenterList.counts = 0;
                        messageCenterDb.save(messageCenterList);
                    }
                    m_intent = new Intent(activity, PrivateChatMainActivity.class);
                    m_intent.putExtra("sendUserId", item.userId);
                    m_intent.putExtra("signature", item.signature);
                    m_intent.putExtra("avatarUrl", item.avatarUrl);
                    m_intent.putExtra("nickName", item.nickName);
                    startActivity(m_intent);
                    return;
                }
                startActivity(m_intent);
            }
        });

        // onCreate loads the list itself. firstResume makes the first onResume skip a second
        // reload.
        firstResume = true;
        loadMessageList(false);
        statusHelper.bindRetry();

        if (pullListView != null) {
            pullListView.setRefreshing();
        }

        // This writes back the type 1 unread count that loadMessageList just read.
        MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 1, notifyCount);

        // Sync privacy settings with server every 10 minutes
        SharedPreferences preferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        long lastSyncTime = preferences.getLong("syncInterval_privacy_settings", 0);
        // Privacy settings are fetched only when the last sync is more than 600000 ms (10 minutes)
        // old. The timestamp is written only on a successful fetch, so a failed fetch is tried
        // again on the next create.
        if ((System.currentTimeMillis() - lastSyncTime) > 600000L) {
            syncPrivacySettings();
        }
    }

    /***
     * 
     * 获取服务器密聊等设置，覆盖本地
     */
    private void syncPrivacySettings() {
        long userId = MyApplication.getInstance().getLoginUserId();
        ApiClient.getUserApi().fetchUserSettings(userId, new ApiCallback2<UserSettingsResult>() {
            @Override
            public void onSuccess(UserSettingsResult result) {

                if (result != null && result.userSetting != null) {

                    UserSettings server = result.userSetting;

                    SharedPreferences preferences = LauncherUtil.getPrefs(Context.MODE_PRIVATE);

                    // The server values overwrite the local privacy preferences and record the
                    // sync time in a single apply.
                    preferences.edit().putInt("StrangerPrivateMessage", server.msgUnknown)
                            .putInt("OpenMyMessageBoard", server.msgBoard)
                            .putLong("syncInterval_privacy_settings", System.currentTimeMillis()).apply();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    /**
     * 和服务器通信，获取最新的未读信息
     */
    private void refreshMessages() {
        // Without a network, no fetch is made and the load error is shown instead.
        if (NetToolUtil.isNetworkAvailable(context)) {
            statusHelper.hideLoadError();
            loadNotifyMessage();
            loadSystemReply(2);
            loadSystemReply(3);
            loadPrivateIndex();
        } else {
            statusHelper.showLoadError();
        }
    }

    /**
     * 加载普通私信
     * 
     * @param userDstId
     */
    private void loadPrivateMessages(final long userDstId) {
        ApiClient.getMessageApi().fetchPrivateMessages(userDstId, new ApiCallback2<MessageListPrivateResult>() {
            @Override
            public void onSuccess(MessageListPrivateResult obj) {
                savePrivateMessages(obj, userDstId);
            }

            @Override
            public void onError(int errorCode, String msg) {

            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    /**
     * 保存普通私信
     * 
     * @param entity
     * @param userDstId
     */
    private void savePrivateMessages(MessageListPrivateResult entity, long userDstId) {
        // A null result changes nothing. An empty item list still updates the time and clears the
        // unread count.
        if (entity == null)
            return;
        MessagePrivateListDao messageDb = new MessagePrivateListDao(this);
        List<MessagePrivateEntity> list = entity.items;
        if (list != null && list.size() > 0) {
            // Each saved message gets a local sendDate that starts at now and is spaced 200 ms
            // apart, so server order is kept when sorting by sendDate. The server time is kept
            // separately in createTime.
            long next = System.currentTimeMillis();
            for (MessagePrivateEntity item : list) {
                MessagePrivateList msgItem = new MessagePrivateList();
                msgItem.avatarUrl = item.sendUser.avatarUrl;
                msgItem.content = item.message.content;
                msgItem.nickName = item.sendUser.nickName;
                msgItem.sendDate = next;
                msgItem.createTime = item.message.sendDate;
                msgItem.userId = userDstId;
                if (item.sendUser.userId == userId) {
                    msgItem.messageType = 1;
                } else {
                    msgItem.messageType = 0;
                }
                msgItem.nativeUserId = userId;
                msgItem.messageId = item.message.id;
                messageDb.save(msgItem);
                next += 200;
            }
        }

        // 更新获取指定用户的普通私信最后时间
        MessageCenterPrefs.setUpdateTime(messagePrefs, userId, userDstId, entity.timestamp);

        // 清零对应用户的未读消息数量
        MessageCenterListDao messageCenterDb = new MessageCenterListDao(context);
        // Saving the fetched history marks the conversation as read.
        MessageCenterList messageCenterList = messageCenterDb.findByUserId(userId, userDstId);
        if (messageCenterList != null) {
            messageCenterList.counts = 0;
            messageCenterDb.save(messageCenterList);
        }
    }

    /**
     * 加载消息列表
     * 
     * @param append 是否需要追加，否则初始化
     */
    private void loadMessageList(boolean append) {
        // 获取通知、回复统计数量
        notifyCount = MessageCenterPrefs.getUnreadCount(messagePrefs, userId, 1);
        systemCount = MessageCenterPrefs.getUnreadCount(messagePrefs, userId, 2);
        replyCount = MessageCenterPrefs.getUnreadCount(messagePrefs, userId, 3);
        totalCount = messageCenterDb.countByUserId(userId);

        // A full rebuild always places the three pinned rows first: type 1 at index 0, type 2 at
        // index 1 and type 3 at index 2. The fetch callbacks and onResume read these rows by
        // index, so this order must hold. Any row missing from the store is created there as a
        // placeholder with sendDate -1.
        if (!append) {
            items.clear();
            loadOffset = 0;
            MessageCenterList m = messageCenterDb.findByTypeAndUser(userId, 1);
            MessageItem item;
            if (m == null) {
                m = new MessageCenterList();
                m.content = getResources().getString(R.string.message_center_no_new_data_tips);
                m.counts = 0;
                m.nickName = "盒子君";
                m.sendDate = -1;
                m.type = 1;
                // Stored rows use fixed userId values to tell the pinned entries apart: -1 for
                // type 1, -3 for type 2 and -2 for type 3. loadNotifyMessage finds its row by
                // userId -1, so this value must stay in step with that lookup.
                m.userId = -1;
                m.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                messageCenterDb.save(m);
                item = new MessageItem();
            } else {
                item = new MessageItem();
            }
            item.content = m.content;
            item.counts = m.counts;
            item.nickName = m.nickName;
            item.sendDate = m.sendDate;
            item.type = m.type;
            item.signature = m.signature;
            item.userId = m.userId;
            items.add(0, item);

            MessageCenterList systemRow = messageCenterDb.findByTypeAndUser(userId, 2);
            if (systemRow == null) {
                MessageCenterList mCenter = new MessageCenterList();
                mCenter.content = getResources().getString(R.string.message_center_no_new_data_tips);
                mCenter.counts = 0;
                mCenter.nickName = "系统消息";
                mCenter.sendDate = -1;
                mCenter.type = 2;
                mCenter.userId = -3;// 当type = 2时，MessageCenterList的userId设置为-3
                mCenter.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                messageCenterDb.save(mCenter);
                MessageItem systemItem = new MessageItem();
                systemItem.content = mCenter.content;
                systemItem.counts = mCenter.counts;
                systemItem.nickName = mCenter.nickName;
                systemItem.sendDate = mCenter.sendDate;
                systemItem.type = mCenter.type;
                systemItem.signature = mCenter.signature;
                systemItem.userId = mCenter.userId;
                // The list holds only the type 1 row at this point, so index 1 is normally the
                // next free slot. The size check only guards the insert index.
                if (items.size() <= 1) {
                    items.add(systemItem);
                } else {
                    items.add(1, systemItem);
                }
            } else {
                MessageItem systemItem = new MessageItem();
                systemItem.content = systemRow.content;
                systemItem.counts = systemRow.counts;
                systemItem.nickName = systemRow.nickName;
                systemItem.sendDate = systemRow.sendDate;
                systemItem.type = systemRow.type;
                systemItem.signature = systemRow.signature;
                systemItem.userId = systemRow.userId;
                if (items.size() <= 1) {
                    items.add(systemItem);
                } else {
                    items.add(1, systemItem);
                }
            }

            MessageCenterList replyRow = messageCenterDb.findByTypeAndUser(userId, 3);
            if (replyRow == null) {
                MessageCenterList mCenter = new MessageCenterList();
                mCenter.content = getResources().getString(R.string.message_center_no_new_data_tips);
                mCenter.counts = 0;
                mCenter.nickName = "评论/帖子回复";
                mCenter.sendDate = -1;
                mCenter.type = 3;
                mCenter.userId = -2;// 当type = 3时，MessageCenterList的userId设置为-2
                mCenter.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                messageCenterDb.save(mCenter);
                MessageItem replyItem = new MessageItem();
                replyItem.content = mCenter.content;
                replyItem.counts = mCenter.counts;
                replyItem.nickName = mCenter.nickName;
                replyItem.sendDate = mCenter.sendDate;
                replyItem.type = mCenter.type;
                replyItem.signature = mCenter.signature;
                replyItem.userId = mCenter.userId;
                // After the type 1 and type 2 rows, index 2 is the slot for the reply row.
                if (items.size() <= 2) {
                    items.add(replyItem);
                } else {
                    items.add(2, replyItem);
                }
            } else {
                MessageItem replyItem = new MessageItem();
                replyItem.content = replyRow.content;
                replyItem.counts = replyRow.counts;
                replyItem.nickName = replyRow.nickName;
                replyItem.sendDate = replyRow.sendDate;
                replyItem.type = replyRow.type;
                replyItem.signature = replyRow.signature;
                replyItem.userId = replyRow.userId;
                if (items.size() <= 2) {
                    items.add(replyItem);
                } else {
                    items.add(2, replyItem);
                }
            }
        }

        // Pages of 20 rows are read from the store. When fewer than 20 remain, the page is cut to
        // the remainder. For example, with totalCount 45 and loadOffset 40, itemCount becomes 5.
        // With loadOffset 45, itemCount is 0 and nothing is read or added.
        long itemCount = 20;
        if (loadOffset + itemCount >= totalCount) {
            itemCount = totalCount - loadOffset;
        }
        ArrayList<Long> userIds = null;
        if (itemCount > 0) {
            userIds = new ArrayList<Long>();
            List<MessageCenterList> list = messageCenterDb.findPage(userId, loadOffset, itemCount);
            if (list != null) {
                for (MessageCenterList m : list) {

                    MessageItem item = new MessageItem();
                    item.avatarUrl = m.avatarUrl;
                    item.content = m.content;
                    item.counts = m.counts;
                    item.nickName = m.nickName;
                    item.sendDate = m.sendDate;
                    item.type = m.type;
                    item.signature = m.signature;
                    item.userId = m.userId;
                    userIds.add(m.userId);
                    // Pinned rows of type 1, 2 and 3 are already placed at the top, so they are
                    // skipped here. A page can therefore add fewer rows than itemCount, while
                    // loadOffset still advances by the full itemCount. Their ids are still added
                    // to userIds above.
                    if (item.type == 1
                            || item.type == 3
                            || item.type == 2) {
                        continue;
                    }
                    items.add(item);
                }
            }
        }
        if (itemCount > 0) {
            loadOffset += itemCount;
        }
        listView.resetLoadMore();
        adapter.notifyDataSetChanged();
        if (userIds != null && userIds.size() > 0) {
            final MessageCenterActivity activity = MessageCenterActivity.this;
            // The verified flag comes from a separate user lookup that finishes later. Each result
            // is matched to rows by userId, and the list is redrawn. Results are dropped if the
            // screen is finishing or the list is empty.
            ApiClient.getUserApi().fetchUserInfoList(userIds, new ApiCallback2<UserInfoList>() {

                @Override
                public void onSuccess(UserInfoList obj) {
                    if (activity.isFinishing() || activity.items == null || activity.items.size() < 1 || obj == null || obj.userSimpleList == null
                            || obj.userSimpleList.size() == 0) {
                        return;
                    }
                    for (UserMiniInfo user : obj.userSimpleList) {
                        for (MessageItem item : activity.items) {
                            if (user.userId == item.userId) {
                                item.verified = !TextUtils.isEmpty(user.permItemCodeStr);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int errorCode, String msg) {

                }

                @Override
                public boolean isCancelled() {
                    return isFinishing();
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        refreshMessages();
    }

    /**
     * 加载回复
     * 
     * @param type
     */
    private void loadSystemReply(final int type) {
        long time = System.currentTimeMillis();
        long timeLast = MessageCenterPrefs.getUpdateTime(messagePrefs, userId, type == 2 ? 2L : 3L);
        final MessageCenterActivity activity = MessageCenterActivity.this;
        ApiClient.getMessageApi().fetchSystemReply(timeLast, time, type, new ApiCallback2<MessageCenterSystemReplyResult>() {
            @Override
            public void onSuccess(MessageCenterSystemReplyResult result) {
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
                if (result != null && result.index != null) {
                    MessageItem item;
                    MessageCenterList m;
                    if (type == 2) {
                        // System messages add the new server count to the stored unread count.
                        // Replies, below, replace their count with the server value instead.
                        systemCount += result.index.counts;
                        MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 2, systemCount);
                        MessageCenterPrefs.setUpdateTime(messagePrefs, userId, 2L, result.timestamp);

                        // The system row is expected at index 1. A new row is appended only when
                        // the list is shorter than that.
                        if (activity.items.size() > 1) {
                            item = activity.items.get(1);
                        } else {
                            item = new MessageItem();
                            activity.items.add(item);
                        }

                        if (result.index.latestMessage != null && result.index.latestMessage.sendUser != null) {
                            item.avatarUrl = result.index.latestMessage.sendUser.avatarUrl;
                            item.content = result.index.latestMessage.message.content;
                            item.nickName = "系统消息";
                            item.sendDate = result.index.latestMessage.message.sendDate;
                            // The in-memory row takes the sender's userId, but the stored row
                            // keeps the -3 marker set below. A reload from the store therefore
                            // shows -3 again.
                            item.userId = result.index.latestMessage.sendUser.userId;
                        }

                        item.counts = systemCount;
                        item.type = 2;
                        adapter.notifyDataSetChanged();

                        m = activity.messageCenterDb.findByTypeAndUser(userId, 2);
                        if (m == null) {
                            m = new MessageCenterList();
                        }
                        m.avatarUrl = item.avatarUrl;
                        m.content = item.content;
                        m.counts = item.counts;
                        m.nickName = item.nickName;
                        m.sendDate = item.sendDate;
                        m.type = 2;
                        m.userId = -3;// 当type = 2时，MessageCenterList的userId设置为-3

                    } else {
                        // The reply count is overwritten, not summed. The server count stands for
                        // all unread replies.
                        replyCount = result.index.counts;
                        MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 3, replyCount);
                        MessageCenterPrefs.setUpdateTime(messagePrefs, userId, 3L, result.timestamp);

                        // The reply row is expected at index 2.
                        if (activity.items.size() > 2) {
                            item = activity.items.get(2);
                        } else {
                            item = new MessageItem();
                            activity.items.add(item);
                        }
                        if (result.index.latestMessage != null && result.index.latestMessage.sendUser != null) {
                            item.avatarUrl = result.index.latestMessage.sendUser.avatarUrl;
                            // Reply previews are shown as the sender's nickname, a colon, and then
                            // the message text.
                            item.content = result.index.latestMessage.sendUser.nickName + ":" + result.index.latestMessage.message.content;
                            item.nickName = "评论/帖子回复";
                            item.sendDate = result.index.latestMessage.message.sendDate;
                            item.userId = result.index.latestMessage.sendUser.userId;
                        }

                        item.counts = result.index.counts;
                        item.type = 3;
                        adapter.notifyDataSetChanged();

                        m = activity.messageCenterDb.findByTypeAndUser(userId, 3);
                        if (m == null) {
                            m = new MessageCenterList();
                        }
                        m.avatarUrl = item.avatarUrl;
                        m.content = item.content;
                        m.counts = item.counts;
                        m.nickName = item.nickName;
                        m.sendDate = item.sendDate;
                        m.type = 3;
                        m.userId = -2;// 当type = 3时，MessageCenterList的userId设置为-2
                    }
                    m.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                    activity.messageCenterDb.save(m);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    /**
     * Only the system message count drives the unread point in the action bar.
     */
    private void updateUnreadBadge() {
        if (systemCount > 0) {
            showMsgPoint();
        } else {
            hideMsgPoint();
        }
    }

    /**
     * 加载通知信息
     */
    private void loadNotifyMessage() {
        long time = System.currentTimeMillis();
        long timeLast = MessageCenterPrefs.getUpdateTime(messagePrefs, userId, 1L);
        final MessageCenterActivity activity = MessageCenterActivity.this;
        ApiClient.getMessageApi().fetchNotifyIndex(timeLast, time, new ApiCallback2<MessageCenterNotifyResult>() {
            @Override
            public void onSuccess(MessageCenterNotifyResult result) {
                if (result != null && result.index != null && result.index.latestMessage != null) {
                    // This assumes the pinned type 1 row is at index 0. loadMessageList places it
                    // there on every full rebuild.
                    MessageItem item = activity.items.get(0);
                    item.avatarUrl = result.index.latestMessage.sendUser.avatarUrl;
                    item.content = result.index.latestMessage.message.title;
                    item.counts = result.index.counts;
                    item.nickName = result.index.latestMessage.sendUser.nickName;
                    item.sendDate = result.index.latestMessage.message.sendDate;
                    item.type = 1;
                    item.userId = result.index.latestMessage.sendUser.userId;
                    // The row shows the new server count plus the count already stored. For
                    // example, 3 stored and 2 new shows 5, and notifyCount becomes 5 below.
                    item.counts += notifyCount;
                    adapter.notifyDataSetChanged();
                    // The type 1 row is found by its -1 userId marker, not by type.
                    MessageCenterList m = activity.messageCenterDb.findByUserId(userId, -1L);
                    if (m == null) {
                        m = new MessageCenterList();
                    }
                    m.avatarUrl = item.avatarUrl;
                    m.content = item.content;
                    m.counts = item.counts;
                    m.nickName = item.nickName;
                    m.sendDate = item.sendDate;
                    m.type = 1;
                    m.userId = -1;
                    m.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                    activity.messageCenterDb.save(m);
                    notifyCount += result.index.counts;
                    MessageCenterPrefs.setUnreadCount(messagePrefs, userId, 1, notifyCount);
                }
                // The update time is advanced whenever a result arrives, even with no latest
                // message. The next fetch then starts from this timestamp.
                if (result != null) {
                    MessageCenterPrefs.setUpdateTime(messagePrefs, userId, 1L, result.timestamp);
                }
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
            }

            @Override
            public void onError(int errorCode, String msg) {
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    /**
     * 加载普通私信索引
     */
    private void loadPrivateIndex() {
        long time = System.currentTimeMillis();
        long timeLast = MessageCenterPrefs.getUpdateTime(messagePrefs, userId, 4L);
        final MessageCenterActivity activity = MessageCenterActivity.this;
        ApiClient.getMessageApi().fetchPrivateIndex(timeLast, time, new ApiCallback2<MessageCenterPrivateResult>() {
            @Override
            public void onSuccess(MessageCenterPrivateResult result) {
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
                if (result != null && result.index != null) {
                    final List<MessageCenterPrivateResult.MessagePrivateIndex> indexes = result.index;
                    if (indexes != null && indexes.size() > 0) {
                        // Index rows are written on a background executor so that store writes
                        // stay off the UI thread. The list is reloaded on the UI thread
                        // afterwards.
                        Engine.getInstance().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                int i = 1;
                                for (MessageCenterPrivateResult.MessagePrivateIndex index : indexes) {
                                    MessageCenterList m = activity.messageCenterDb.findByUserId(userId, index.latestMessage.sendUser.userId);
                                    if (m == null) {
                                        m = new MessageCenterList();
                                    } else {
                                        int counts = m.counts;
                                    }
                                    m.avatarUrl = index.latestMessage.sendUser.avatarUrl;
                                    m.content = index.latestMessage.message.content;
                                    // The stored unread count is replaced by the server count for
                                    // that conversation.
                                    m.counts = index.counts;
                                    m.nickName = index.latestMessage.sendUser.nickName;
                                    m.sendDate = index.latestMessage.message.sendDate;
                                    m.type = 4;
                                    m.signature = index.latestMessage.sendUser.signature;
                                    m.userId = index.latestMessage.sendUser.userId;
                                    m.nativeUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
                                    activity.messageCenterDb.save(m);
                                    // After the 100th entry, the list is reloaded once early so
                                    // that a long batch shows partial results. A final reload
                                    // always follows the loop.
                                    if (i == 100) {
                                        refreshListOnUi();
                                    }
                                    i++;
                                }
                                refreshListOnUi();
                            }
                        });
                    } else {
                        statusHelper.hideLoading();
                        pullListView.onRefreshComplete();
                    }
                }
                if (result != null) {
                    // The update time for private messages is keyed by 4.
                    MessageCenterPrefs.setUpdateTime(messagePrefs, userId, 4L, result.timestamp);
                }
            }

            @Override
            public void onError(int errorCode, String info) {
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
    }

    /**
     * UI刷新
     */
    private void refreshListOnUi() {
        final MessageCenterActivity activity = this;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                statusHelper.hideLoading();
                pullListView.onRefreshComplete();
                // A full reload resets paging to the first page. Rows loaded through load-more
                // must be paged in again.
                loadMessageList(false);
            }
        });
    }

    class MessageAdapter extends BaseAdapter {

        public MessageItem getItemAt(int pos) {
            if (items == null) {
                return null;
            } else {
                return items.get(pos);
            }
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_message_center, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                holder.pointIcon = (TextView) convertView.findViewById(R.id.pointicon);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.contentText = (TextView) convertView.findViewById(R.id.c_content);
                holder.enterImage = (ImageView) convertView.findViewById(R.id.enter_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MessageItem item = items.get(position);
            if (item.type == 1) {
                holder.icon.setImageResource(R.drawable.message_hezijun_icon);
                holder.enterImage.setVisibility(View.VISIBLE);
            } else if (item.type == 3) {
                holder.icon.setImageResource(R.drawable.message_reply_icon);
                holder.enterImage.setVisibility(View.VISIBLE);
            } else if (item.type == 2) {
                holder.icon.setImageResource(R.drawable.message_system);
                holder.enterImage.setVisibility(View.VISIBLE);
            } else {
                holder.enterImage.setVisibility(View.INVISIBLE);
                if (StringUtil.isBlank(item.avatarUrl)) {
                    holder.icon.setImageResource(R.drawable.user_profile_default);
                } else {
                    ImageLoader.load(context, item.avatarUrl, holder.icon);
                }
            }

            // A sendDate of -1 marks a placeholder row that has no message yet, so no time is
            // shown.
            if (item.sendDate == -1) {
                holder.timeText.setText("");
            } else {
                holder.timeText.setText(DateUtil.formatFriendlyTime(item.sendDate));
            }

            holder.contentText.setText(item.content);
            // Emoticon codes in the text are replaced with scaled images. The plain text stays
            // when no spannable is returned or it is empty.
            SpannableString spannableString = EmoticonManager.getInstance().buildScaledEmoticonSpannable(context, holder.contentText.getText(),
                    MyApplication.getInstance().getEmoticonScale());
            if (spannableString != null && spannableString.length() > 0) {
                holder.contentText.setText(spannableString);
            }
            if (item.counts > 0) {
                holder.pointIcon.setText(String.valueOf(item.counts));
                holder.pointIcon.setVisibility(View.VISIBLE);
            } else {
                holder.pointIcon.setVisibility(View.GONE);
            }
            // Pinned rows use a fixed name colour. Conversation rows show the user name with a
            // verified badge instead.
            if (item.type == 1 || item.type == 3
                    || item.type == 2) {
                holder.nameText.setTextColor(Color.parseColor("#80c269"));
                holder.nameText.setText(item.nickName);
            } else {
                UserBadgeRenderer.setNameText(MessageCenterActivity.this, holder.nameText, item.nickName, item.verified, null);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon, authTypeImage, enterImage;
            TextView nameText, timeText, contentText, pointIcon;
        }
    }

    /**
     * A single row of the message list. type is 1, 2 or 3 for the pinned entries and 4 for private
     * conversations. counts is the unread number shown on the badge. sendDate is -1 when there is
     * no message.
     */
    class MessageItem {

        public int counts;
        public int type;
        public String nickName;
        public String avatarUrl;
        public String signature;
        public String content;
        public long sendDate;
        public long userId;
        public boolean verified;

    }

    @Override
    public View findView(int id) {
        return findViewById(id);
    }

    @Override
    public void onItemDeleted(int position) {
        MessageItem item = items.get(position);
        // The conversation's messages are fetched and stored locally, while its index row is
        // deleted from the store and the list right away.
        loadPrivateMessages(item.userId);

        MessageCenterList messageCenterList = messageCenterDb.findByUserId(userId, item.userId);
        if (messageCenterList != null) {
            messageCenterDb.deleteById(messageCenterList.id);
        }
        items.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // Load-more stops once loadOffset reaches the stored row count.
        if (loadOffset < totalCount) {
            loadMessageList(true);
        } else {
            listView.resetLoadMore();
            ToastUtil.show(this, "没有更多内容了");
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void stopRefresh() {
        if (pullListView != null) {
            pullListView.setRefreshing();
        }
    }

    /**
     * The broadcast type extra selects a single fetch: 1 for notifications, 2 for system messages,
     * 3 for replies and 4 for private messages. Other values are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("duowan_action_umeng_custom_message")) {
                int messageType = intent.getIntExtra("type", -1);
                switch (messageType) {
                    case 1:// 侧拉通知
                        loadNotifyMessage();
                        break;
                    case 2:// 系统消息
                        loadSystemReply(2);
                        break;
                    case 3:// 系统回复
                        loadSystemReply(3);
                        break;
                    case 4:// 私信消息
                        loadPrivateIndex();
                        break;
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("duowan_action_umeng_custom_message");
        // The receiver is registered in onStart and unregistered in onStop, so pushed updates
        // refresh the list only while the screen is visible.
        registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        } else {
            loadMessageList(false);
        }
        updateUnreadBadge();
        // With no unread notifications, the pinned type 1 row shows the title of the first locally
        // stored official message.
        if (notifyCount == 0) {
            MessageOfficialListDao officialDb = new MessageOfficialListDao(this);
            List<MessageOfficialList> list = officialDb.findByUserId(userId);
            if (list != null && list.size() > 0 && items.size() > 0) {
                MessageOfficialList item = list.get(0);
                MessageItem msgItem = items.get(0);
                if (msgItem.type == 1) {
                    msgItem.content = item.title;
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // This flag is set while the screen has been resumed and cleared in onDestroy.
        MessageBroadCastReceiver.useUmengMessage = true;
        MessageCenterPrefs.clearUnreadCounts(messagePrefs, userId, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageBroadCastReceiver.useUmengMessage = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_layout:
                StatisticsUtil.onEvent(context, "click_message_center_settings", (String) null);
                startActivity(new Intent(this, PrivacySettings.class));
                break;
            default:
                break;
        }
    }
}
