/*
 * Shows the logged-in user's official system notifications and lets them be deleted singly or in
 * batches. The list is filled from the MessageOfficialListDao table. fetchRemoteMessages stores
 * new server items there marked unread, confirms them, advances the stored update times and then
 * calls loadLocalMessages. That call rebuilds items and flags unread rows once. A long press opens
 * MessageStatusHelper's popup, which calls onItemDeleted. Edit mode collects message ids in
 * selectedIds for deleteSelected. After reloads and deletes, saveRecord copies the newest message
 * into the message-center summary row, or removes that row when none remain.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.MessageListNotifyResult;
import com.selbezo.model.entity.MessageNotifyMsgEntity;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessageOfficialList;
import com.selbezo.persistence.MessageCenterListDao;
import com.selbezo.persistence.MessageOfficialListDao;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SystemOfficialActivity extends BaseActionBarActivity implements View.OnClickListener, ChatHost, PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView refreshList;
    private PullToRefreshListView.MyListView listView;
    private MessageAdapter adapter;
    private Context context;
    private MessageOfficialListDao officialStore;
    private MessageUpdateTimeCountsDao centerStore;
    /**
     * userInfo, token and userId are read from MyApplication in onCreate and sent with the receipt
     * confirmation.
     */
    private Map<String, ?> userInfo;
    private String token;
    private long userId;
    private TextView noDataView;
    /**
     * True while the multi-select bar is shown. getView reads it to show the selectors and to let
     * a tap on a row toggle that row.
     */
    private boolean editMode;
    private View okLayout;
    private TextView delView;
    private TextView allView;
    private TextView cancelView;
    private TextView okText;
    /**
     * Rebuilt from the database by loadLocalMessages. Adapter and long-press positions index
     * straight into it.
     */
    private ArrayList<OfficialMessage> items = new ArrayList<OfficialMessage>();
    /**
     * Holds the message ids, not the positions, of selected rows. toggleItem, selectAll and
     * exitEditMode keep it matching each item's selected flag.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    private MessageStatusHelper statusHelper;

    /**
     * In-memory copy of one stored row. isNew is true only on the load that first sees the row,
     * and linkList keeps the link array as a JSON string.
     */
    class OfficialMessage {
        public boolean isNew;
        public int messageId;
        public String nickName;
        public String title;
        public String content;
        public String avatarUrl;
        public String imageUrl;
        public String linkList;
        public boolean selected;
        public long sendDate;
        public long userId;
    }

    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public OfficialMessage getEntry(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public View getView(final int i, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_message_system_official, null);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
                viewHolder.delIcon = (ImageView) view.findViewById(R.id.del_icon);
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.timeView = (TextView) view.findViewById(R.id.time);
                viewHolder.contentView = (TextView) view.findViewById(R.id.content);
                viewHolder.titleView = (TextView) view.findViewById(R.id.title);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
                viewHolder.actionLayout = view.findViewById(R.id.action_layout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final OfficialMessage item = items.get(i);
            // Unseen messages get the new-item background and the rest get the normal one.
            view.setBackgroundResource(item.isNew ? R.drawable.new_fans_bg : R.drawable.orange_deep_btn);

            if (StringUtil.isBlank(item.avatarUrl)) {
                viewHolder.iconView.setImageResource(R.drawable.message_hezijun_icon);
            } else {
                ImageLoader.loadImage(context, item.avatarUrl, viewHolder.iconView);
            }
            // The image view must be hidden explicitly when there is no image, because a recycled
            // row may still show one.
            if (StringUtil.isBlank(item.imageUrl)) {
                viewHolder.imageView.setVisibility(View.GONE);
            } else {
                viewHolder.imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, item.imageUrl, viewHolder.imageView);
            }

            // The listener is set again on every bind, so it toggles the item shown now and not
            // the one this recycled row held before.
            viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleItem(item);
                }
            });

            if (editMode) {
                viewHolder.delIcon.setVisibility(View.VISIBLE);
                if (item.selected) viewHolder.delIcon.setImageResource(R.drawable.msg_del_on);
                else viewHolder.delIcon.setImageResource(R.drawable.msg_del_chose);
            } else {
                viewHolder.delIcon.setVisibility(View.GONE);
            }

            viewHolder.timeView.setText(DateUtil.formatFriendlyTime(item.sendDate));

            // Messages with no stored link JSON show plain content. Otherwise renderLinks appends
            // clickable link texts after the content.
            if (StringUtil.isBlank(item.linkList)) {
                viewHolder.contentView.setText(item.content);
            } else {
                renderLinks(viewHolder.contentView, item.content, item.linkList);
            }

            viewHolder.titleView.setText(item.title);
            viewHolder.nameView.setText(item.nickName);

            viewHolder.actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside edit mode a tap on this area is ignored.
                    if (editMode) toggleItem(item);
                }
            });

            return view;
        }

        class ViewHolder {
            ImageView iconView;
            ImageView delIcon;
            TextView nameView;
            TextView timeView;
            TextView contentView;
            TextView titleView;
            ImageView imageView;
            View actionLayout;
        }
    }

    /**
     * Parses the JSON written by fetchRemoteMessages back into Links and sets the message text. It
     * then appends each link with non-blank text as a clickable span followed by three spaces. For
     * content "Hi" and links with texts "A", "" and "B", the view shows "HiA   B   ". Tapping A or
     * B opens that link's url.
     */
    private void renderLinks(TextView contentView, String title, String links) {
        List<MessageNotifyMsgEntity.Links> linkList = new Gson().fromJson(links, new TypeToken<List<MessageNotifyMsgEntity.Links>>() {
        }.getType());
        contentView.setText(title);
        for (final MessageNotifyMsgEntity.Links link : linkList) {
            String linkText = link.text;
            if (StringUtil.isBlank(linkText)) {
                continue;
            }
            SpannableString ss = new SpannableString(linkText);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UiUtil.openUrl(context, link.url);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    super.updateDrawState(tp);
                    tp.setColor(Color.parseColor("#ff8212"));
                    tp.setUnderlineText(true);
                }
            }, 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The transparent highlight removes the tap tint. The movement method is needed for
            // the spans to receive clicks.
            contentView.setHighlightColor(0x00000000);
            contentView.append(ss);
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.append("   ");
        }
    }

    /**
     * Updates the message-center row stored for this user under key -1. A message resets that
     * row's count to 0 and copies in its title and send date as the preview; null deletes the row.
     * If no such row exists, nothing is written.
     */
    private void saveRecord(OfficialMessage firstItem) {
        MessageCenterListDao centerDao = new MessageCenterListDao(this);
        MessageCenterList mCenterList = centerDao.findByUserId(this.userId, -1L);
        if (mCenterList != null) {
            if (firstItem != null) {
                mCenterList.counts = 0;
                mCenterList.content = firstItem.title;
                mCenterList.sendDate = firstItem.sendDate;
                centerDao.save(mCenterList);
            } else {
                centerDao.deleteById(mCenterList.id.intValue());
            }
        }
    }

    private void selectAll(boolean flag) {
        // Clearing first means a repeated select-all does not add the same ids twice.
        selectedIds.clear();
        if (flag) {
            for (OfficialMessage item : items) {
                item.selected = true;
                selectedIds.add(item.messageId);
            }
        } else {
            for (OfficialMessage item : items) {
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();
        // The ok label shows the selection count, for example "(3)" with three rows selected.
        okText.setText("(" + selectedIds.size() + ")");
    }

    private void initViews() {
        noDataView = (TextView) findViewById(R.id.no_data_tips);

        delView = (TextView) findViewById(R.id.del);
        allView = (TextView) findViewById(R.id.all);
        cancelView = (TextView) findViewById(R.id.cancel);
        okText = (TextView) findViewById(R.id.ok_tv);
        okLayout = findViewById(R.id.ok_layout);

        delView.setOnClickListener(this);
        allView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okLayout.setOnClickListener(this);

        refreshList = (PullToRefreshListView) findViewById(R.id.system_msg_list);
        refreshList.setOnRefreshListener(this);
        listView = refreshList.getrefreshableView();
        refreshList.setOnRefreshListener(this);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);

        // Long presses in edit mode return false, so the list handles them normally. Otherwise the
        // delete popup opens and the press is consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    return false;
                }
                statusHelper.showDeletePopup(view, position);
                return true;
            }
        });
    }

    private void toggleItem(OfficialMessage item) {
        item.selected = !item.selected;
        // Removal uses Integer.valueOf so the id is removed as a value. remove(int) would treat an
        // id such as 42 as a list index.
        if (item.selected) selectedIds.add(item.messageId);
        else selectedIds.remove(Integer.valueOf(item.messageId));
        okText.setText("(" + selectedIds.size() + ")");
        adapter.notifyDataSetChanged();
    }

    /**
     * Swaps the delete button for the select-all, cancel and ok controls, then rebinds the rows so
     * the selectors appear.
     */
    private void enterEditMode() {
        editMode = true;
        allView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        okLayout.setVisibility(View.VISIBLE);
        delView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears every flag and id before hiding the controls, so the next edit session starts with
     * nothing selected.
     */
    private void exitEditMode() {
        editMode = false;
        selectedIds.clear();
        for (OfficialMessage item : items) {
            item.selected = false;
        }
        okText.setText("(" + selectedIds.size() + ")");
        allView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        delView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches only when a network is available. Otherwise MessageStatusHelper shows its error
     * state.
     */
    private void refreshIfOnline() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            statusHelper.hideLoadError();
            fetchRemoteMessages();
        } else {
            statusHelper.showLoadError();
        }
    }

    /**
     * Rebuilds items in the order findByUserId returns the rows. An empty table shows the no-data
     * tips and removes the summary row.
     */
    private void loadLocalMessages() {
        items.clear();
        List<MessageOfficialList> messageOfficialLists = officialStore.findByUserId(this.userId);
        if (messageOfficialLists == null || messageOfficialLists.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            saveRecord(null);
            return;
        }
        noDataView.setVisibility(View.GONE);
        boolean isFirst = true;
        for (MessageOfficialList mOfficialList : messageOfficialLists) {
            OfficialMessage mMessage = new OfficialMessage();
            mMessage.avatarUrl = mOfficialList.avatarUrl;
            mMessage.content = mOfficialList.content;
            mMessage.nickName = mOfficialList.nickName;
            mMessage.sendDate = mOfficialList.sendDate;
            mMessage.title = mOfficialList.title;
            mMessage.messageId = mOfficialList.messageId;
            mMessage.linkList = mOfficialList.linkList;
            mMessage.imageUrl = mOfficialList.imageUrl;
            mMessage.userId = mOfficialList.userId;
            // createTime -1 marks a message that has not been shown yet
            if (mOfficialList.createTime == -1) {
                mMessage.isNew = true;
                // Writing 0 back means the row is marked new only on this load, and later reloads
                // show it as read.
                mOfficialList.createTime = 0;
                officialStore.save(mOfficialList);
            }
            items.add(mMessage);
            // Only the first row returned feeds saveRecord, so its title and date become the
            // summary preview.
            if (isFirst) {
                saveRecord(mMessage);
                isFirst = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void fetchRemoteMessages() {
        // The range requested from the server runs from the update time stored under key 7 up to
        // the current time.
        final long nowTime = System.currentTimeMillis();
        long lastUpdateTime = MessageCenterPrefs.getUpdateTime(centerStore, this.userId, 7L);
        ApiClient.getInstance().fetchNotifyMessages(lastUpdateTime, nowTime, new ApiCallback2<MessageListNotifyResult>() {
            @Override
            public void onApiSuccess(MessageListNotifyResult result) {
                statusHelper.hideLoading();
                refreshList.onRefreshComplete();
                List<MessageListNotifyResult.MessageNotifyItems> messageList = result.items;
                if (messageList != null && messageList.size() > 0) {
                    StringBuilder ids = new StringBuilder();
                    int i = 0;
                    // Each item is stored as unread, and its id is added to a comma-separated
                    // list; ids 5, 9 and 12 give "5,9,12".
                    for (MessageListNotifyResult.MessageNotifyItems item : messageList) {
                        MessageOfficialList mOfficialList = new MessageOfficialList();
                        mOfficialList.avatarUrl = item.sendUser.avatarUrl;
                        mOfficialList.content = item.message.content;
                        mOfficialList.nickName = item.sendUser.nickName;
                        mOfficialList.sendDate = item.message.sendDate;
                        mOfficialList.title = item.message.title;
                        mOfficialList.messageId = item.message.id;
                        mOfficialList.imageUrl = item.message.coverImage;
                        mOfficialList.userId = userId;
                        //标识未读
                        mOfficialList.createTime = -1;
                        List<MessageNotifyMsgEntity.Links> mLinks = item.message.linkList;
                        if (mLinks != null && mLinks.size() > 0) {
                            mOfficialList.linkList = new Gson().toJsonTree(mLinks).toString();
                        }
                        officialStore.save(mOfficialList);
                        if (i == 0) {
                            ids.append(item.message.id);
                        } else {
                            ids.append("," + item.message.id);
                        }
                        i++;
                    }
                    // The collected ids are confirmed to the server with type 1. Both confirm
                    // callbacks do nothing with the result.
                    ApiClient.getInstance().confirmNotifyMessages(userInfo, token, userId, 1, ids.toString(), new ApiCallback2<JSONObject>() {
                        @Override
                        public void onApiSuccess(JSONObject jsonObject) {
                        }

                        @Override
                        public void onApiFailure(int errorCode, String desc) {
                        }

                        @Override
                        public boolean isCanceled() {
                            return SystemOfficialActivity.this.isFinishing();
                        }
                    });
                }
                // The server's timestamp, not the local clock, becomes the next lower bound. It is
                // written under keys 7 and 1, and the unread count for 1 is reset, even when no
                // items came back.
                MessageCenterPrefs.setUpdateTime(centerStore, userId, 7L, result.timestamp);
                MessageCenterPrefs.setUpdateTime(centerStore, userId, 1L, result.timestamp);
                MessageCenterPrefs.setUnreadCount(centerStore, userId, 1, 0);
                // New items reach the screen only through this reload from the table.
                loadLocalMessages();
            }

            @Override
            public void onApiFailure(int errorCode, String desc) {
                // A failed fetch only ends the loading and refresh indicators and leaves the
                // current list as it is.
                statusHelper.hideLoading();
                refreshList.onRefreshComplete();
            }

            @Override
            public boolean isCanceled() {
                // Results are dropped once the activity is finishing.
                return isFinishing();
            }
        });
    }

    /**
     * Looks up each selected id in the table and deletes any row found, then reloads so items, the
     * no-data tips and the summary row follow the table. In onClick, control then falls through to
     * exitEditMode.
     */
    private void deleteSelected() {
        if (selectedIds.size() == 0) return;
        for (Integer createTime : selectedIds) {
            MessageOfficialList item = officialStore.findByMessageId(createTime);
            if (item != null) officialStore.deleteById(item.id.intValue());
        }
        loadLocalMessages();
    }

    @Override
    public View findView(int resId) {
        return findViewById(resId);
    }

    /**
     * Despite its name, this puts the list into its refreshing state. MessageStatusHelper's retry
     * controls call it to start a new load.
     */
    @Override
    public void stopRefresh() {
        if (refreshList != null) refreshList.setRefreshing();
    }

    /**
     * Called from the long-press popup with the row position. The stored row and the in-memory
     * item are both removed. The summary row is then rewritten from the new first item, or deleted
     * when the list is empty.
     */
    @Override
    public void onItemDeleted(int position) {
        OfficialMessage next = items.get(position);
        MessageOfficialList item = officialStore.findByMessageId(next.messageId);

        if (next != null) officialStore.deleteById(item.id.intValue());
        items.remove(position);

        adapter.notifyDataSetChanged();
        saveRecord(items.size() == 0 ? null : items.get(0));
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onRefresh() {
        refreshIfOnline();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId){
            case R.id.del:
                enterEditMode();
                break;
            case R.id.ok_layout:
                deleteSelected();
                // falls through: leave edit mode after deleting
            case R.id.cancel:
                exitEditMode();
                break;
            case R.id.all:
                // With no rows, the select-all button does nothing.
                if (items.size() == 0) return;
                // Select-all applies unless every row is already selected. With 3 rows and 2
                // selected, all 3 become selected and the label switches to unselect-all; with 3
                // of 3 selected, all are cleared.
                if (selectedIds.size() == 0 || selectedIds.size() != items.size()) {
                    selectAll(true);
                    allView.setText("取消全选");
                } else {
                    selectAll(false);
                    allView.setText("全选");
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system_official);
        setTitleText(getResources().getString(R.string.message_system_official_title));

        // context must be set before MessageStatusHelper is built, because its constructor copies
        // host.getContext().
        context = this;
        // Clears shown message notifications, only once MessageBroadCastReceiver has a
        // notification manager.
        if (MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.clearNotifications(context);
        }

        officialStore = new MessageOfficialListDao(this);
        centerStore = new MessageUpdateTimeCountsDao(this);
        userInfo = ((MyApplication) getApplicationContext()).getCookies();
        token = ((MyApplication) getApplicationContext()).getToken();
        userId = ((MyApplication) getApplicationContext()).getLoginUserId();
        statusHelper = new MessageStatusHelper(this);
        statusHelper.bindRetry();
        // initViews must run before loadLocalMessages, which uses noDataView and the adapter.
        initViews();
        // Resets the stored unread counts for the official notification id.
        MessageCenterPrefs.clearUnreadCounts(centerStore, userId, MessageBroadCastReceiver.officialNotifyId);
        IntentFilter intentFilter = new IntentFilter();
        // While the screen is open, a broadcast with this action and type 1 triggers a remote
        // fetch. Other types are ignored.
        intentFilter.addAction("duowan_action_umeng_custom_message");
        registerReceiver(refreshReceiver, intentFilter);
        // Stored messages show at once. The list is then set refreshing, the same call the retry
        // controls use to start a server load.
        loadLocalMessages();
        if (refreshList != null) refreshList.setRefreshing();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("duowan_action_umeng_custom_message")) {
                int customType = intent.getIntExtra("type", -1);
                switch (customType) {
                    case 1:
                        fetchRemoteMessages();
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        if (refreshReceiver != null) unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets a static flag on MessageBroadCastReceiver to true on every resume.
        MessageBroadCastReceiver.useUmengMessage = true;
    }
}
