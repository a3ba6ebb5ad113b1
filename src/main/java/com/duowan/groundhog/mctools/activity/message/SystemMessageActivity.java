/*
 * Shows the logged-in user's system messages from a local database, refreshes them from the server
 * and lets the user delete them. onCreate shows the cached rows from loadLocalMessages, then puts
 * the pull-to-refresh list into its refreshing state. A pull refresh goes through refreshMessages
 * to fetchRemoteMessages, which saves each received message as not yet shown (createTime -1),
 * reports the ids as read, stores the server timestamp for the next request and reloads from the
 * database. A matching broadcast also starts a fetch. Delete-by-selection mode keeps selectedIds
 * and each item's selected flag in step, removes rows locally and sends the ids to the server.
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
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.SpanStrTextView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView.MyListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.MessageListSystemResult;
import com.selbezo.model.entity.MessageNotifyMsgEntity;
import com.selbezo.model.entity.MessageNotifyMsgEntity.Links;
import com.selbezo.model.entity.MessagePublicEntity;
import com.selbezo.model.persistence.MessageSystemList;
import com.selbezo.persistence.MessageSystemListDao;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.util.DateUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//系统消息
public class SystemMessageActivity extends BaseActionBarActivity implements OnClickListener, ChatHost, OnRefreshListener {
    /**
     * Pull-to-refresh wrapper around the list; this activity is its refresh listener, so a pull
     * ends up in refreshMessages.
     */
    private PullToRefreshListView pullToRefreshList;
    private MyListView listView;
    private MessageAdapter adapter;
    private MessageSystemListDao messageDao;
    private MessageUpdateTimeCountsDao syncStore;
    /**
     * In-memory rows the adapter reads directly; loadLocalMessages clears and rebuilds it, so list
     * positions always index into this list.
     */
    private ArrayList<SystemMessageItem> messages = new ArrayList<SystemMessageItem>();
    /**
     * Handles the loading, error and delete-popup views and calls back into this activity through
     * the ChatHost methods below.
     */
    private MessageStatusHelper statusHelper;
    /**
     * When true, rows show a selection icon and a tap on a row toggles its selection instead of
     * doing nothing.
     */
    private boolean editMode;
    private View okLayout;
    private TextView okText;
    private TextView deleteButton;
    private TextView cancelButton;
    private TextView selectAllButton;
    private TextView noDataTips;
    private Map<String, ?> userParams;
    private String sessionKey;
    private long userId;
    private Context activityContext;
    /**
     * Holds message ids, not list positions, of the selected rows; each add or remove pairs with a
     * change to that item's selected flag.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * Registered in onCreate and unregistered in onDestroy, so pushes are only handled while this
     * activity exists.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // a custom push of type 2 triggers a refetch
            if (intent.getAction().equals("duowan_action_umeng_custom_message")
                    && intent.getIntExtra("type", -1) == 2) {
                fetchRemoteMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_system_msg);
        setTitleText(getResources().getString(R.string.message_system_msg_title));
        activityContext = this;
        if (null != MessageBroadCastReceiver.notificationManager) {
            MessageBroadCastReceiver.clearNotifications(activityContext);
        }
        messageDao = new MessageSystemListDao(this);
        syncStore = new MessageUpdateTimeCountsDao(this);
        // Session values are read once here and used for the read report; deleteMessages reads its
        // own fresh copies instead.
        userParams = ((MyApplication) getApplicationContext()).getUserParams();
        sessionKey = ((MyApplication) getApplicationContext()).getSessionKey();
        userId = ((MyApplication) getApplicationContext()).getLoginUserId();
        statusHelper = new MessageStatusHelper(this);
        statusHelper.bindRetry();
        // Must run before loadLocalMessages, which uses noDataTips and the adapter created here.
        this.initViews();
        // Resets the stored unread count for the system notification id, since the user is now
        // viewing these messages.
        MessageCenterPrefs.clearUnreadCounts(syncStore, userId, MessageBroadCastReceiver.systemNotifyId);
        IntentFilter filter = new IntentFilter();
        filter.addAction("duowan_action_umeng_custom_message");
        this.registerReceiver(messageReceiver, filter);
        // Cached rows are shown first so the list is not empty while the network request runs.
        this.loadLocalMessages();
        if (null != pullToRefreshList) {
            pullToRefreshList.setRefreshing();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != messageReceiver) {
            this.unregisterReceiver(messageReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessageBroadCastReceiver.useUmengMessage = true;
    }

    /**
     * Requests messages sent between the stored update time under key 6 and now; on success it
     * persists them, reports them read, moves the stored time forward and reloads the list from
     * the database.
     */
    private void fetchRemoteMessages() {
        long now = System.currentTimeMillis();
        ApiClient.getInstance().getSystemMessages(MessageCenterPrefs.getUpdateTime(syncStore, userId, 6L), now,
                new ApiCallback2<MessageListSystemResult>() {
                    @Override
                    public void onApiSuccess(MessageListSystemResult content) {
                        statusHelper.hideLoading();
                        pullToRefreshList.onRefreshComplete();
                        List<MessagePublicEntity> items = content.items;
                        // A null or empty result skips saving and reporting, but the timestamps
                        // below are still advanced and the list reloaded.
                        if (items != null && items.size() > 0) {
                            StringBuilder messageIds = new StringBuilder();
                            // Builds a comma-separated id list; for ids 11, 12 and 13 the loop
                            // yields "11,12,13" because only index 0 has no leading comma.
                            for (int i = 0; i < items.size(); i++) {
                                MessagePublicEntity item = items.get(i);
                                MessageSystemList dbItem = new MessageSystemList();
                                dbItem.avatarUrl = item.sendUser.avatarUrl;
                                dbItem.content = item.message.content;
                                dbItem.title = item.message.title;
                                dbItem.nickName = item.sendUser.nickName;
                                dbItem.sendDate = item.message.sendDate;
                                dbItem.messageId = item.message.id;
                                dbItem.userId = userId;
                                // -1 marks a message that has not been shown yet
                                dbItem.createTime = -1;

                                // Links are stored as one JSON string column; setLinkText parses
                                // this string back into link objects when the row is drawn.
                                List<Links> links = item.message.linkList;
                                if (null != links && links.size() > 0) {
                                    Gson gson = new Gson();
                                    JsonElement linkList = gson.toJsonTree(links);
                                    dbItem.linkList = linkList.toString();
                                }
                                messageDao.save(dbItem);
                                if (i == 0) {
                                    messageIds.append(item.message.id);
                                } else {
                                    messageIds.append("," + item.message.id);
                                }
                            }
                            // Both callbacks are empty, so a failed read report is ignored and
                            // never retried; the request counts as cancelled once the activity is
                            // finishing.
                            ApiClient.getInstance().reportMessagesRead(userParams, sessionKey, userId, 2, messageIds.toString(),
                                    new ApiCallback2<JSONObject>() {

                                        @Override
                                        public void onApiFailure(int status,String message) {
                                        }

                                        @Override
                                        public void onApiSuccess(JSONObject content) {
                                        }

                                        @Override
                                        public boolean isCanceled() {
                                            return isFinishing();
                                        }
                                    });
                        }
                        // The server timestamp becomes the start of the next request window, so
                        // messages saved here are not fetched again; the unread count under key 2
                        // is reset as well.
                        MessageCenterPrefs.setUpdateTime(syncStore, userId, 6L, content.timestamp);
                        MessageCenterPrefs.setUpdateTime(syncStore, userId, 2L, content.timestamp);
                        MessageCenterPrefs.setUnreadCount(syncStore, userId, 2, 0);
                        // Rebuilds the list from the database so the rows just saved appear and
                        // are marked new.
                        loadLocalMessages();

                    }

                    @Override
                    public void onApiFailure(int status,String message) {
                        // On failure only the loading state ends; the stored update time is
                        // unchanged, so the next refresh asks for the same window again.
                        statusHelper.hideLoading();
                        pullToRefreshList.onRefreshComplete();
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }
                });
    }

    /**
     * Reads the outer messages list without copying, so callers must call notifyDataSetChanged
     * after changing that list.
     */
    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public SystemMessageItem getItemAt(int position) {
            return messages == null ? null : messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; message ids live on the items.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A recycled row keeps its ViewHolder in the tag, so view lookups happen only when a
            // row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activityContext).inflate(R.layout.item_message_system_msg, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.delIcon = (ImageView) convertView.findViewById(R.id.del_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.cause = (TextView) convertView.findViewById(R.id.cause);
                viewHolder.desc = (SpanStrTextView) convertView.findViewById(R.id.desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final SystemMessageItem item = messages.get(position);
            // Rows loaded for the first time (isNew) get a different background from rows seen
            // before.
            convertView.setBackgroundResource(item.isNew ? R.drawable.new_fans_bg : R.drawable.orange_deep_btn);
            if (StringUtil.isBlank(item.avatarUrl)) {
                viewHolder.icon.setImageResource(R.drawable.message_system);
            } else {
                ImageLoader.loadImage(activityContext, item.avatarUrl, viewHolder.icon);
            }

            // The listener is set again on every bind because a recycled row may now show a
            // different item; it captures the final item of this bind.
            viewHolder.delIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelection(item);
                }
            });
            if (editMode) {
                viewHolder.delIcon.setVisibility(View.VISIBLE);
                // The icon shows the item's current selected state, so toggling only needs to flip
                // the flag and refresh the adapter.
                viewHolder.delIcon.setImageResource(item.selected ? R.drawable.msg_del_on : R.drawable.msg_del_chose);

            } else {
                viewHolder.delIcon.setVisibility(View.GONE);
            }

            // Plain text when there are no stored links; otherwise the content is followed by
            // clickable link texts.
            if (StringUtil.isBlank(item.linkList)) {
                viewHolder.desc.setText(item.content);
            } else {
                setLinkText(viewHolder.desc, item.content, item.linkList);
            }
            viewHolder.time.setText(DateUtil.formatFriendlyTime(item.sendDate));
            viewHolder.cause.setText(item.title);
            viewHolder.name.setText(item.nickName);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            ImageView delIcon;
            TextView name;
            TextView time;
            TextView cause;
            SpanStrTextView desc;
        }
    }

    /**
     * Display model built from a database row; selected exists only in memory, and isNew is true
     * only during the first load after a fetch.
     */
    class SystemMessageItem {
        public boolean selected;
        public long userId;
        public int messageId;
        public String nickName;
        public String avatarUrl;
        public String title;
        public String content;
        public long sendDate;
        public boolean isNew;
        public String linkList;
    }

    /**
     * Link texts are appended after the content rather than located inside it, each followed by
     * three spaces. For content "Hi" and links with texts "A", "" and "B", the view shows "HiA   B
     * ", where the blank link is skipped and A and B open their own urls.
     */
    private void setLinkText(TextView textView, String text, String linkList) {
        final Gson gson = new Gson();
        List<MessageNotifyMsgEntity.Links> links = gson.fromJson(linkList,
                new TypeToken<List<MessageNotifyMsgEntity.Links>>() {
                }.getType());

        textView.setText(text);
        for (final MessageNotifyMsgEntity.Links link : links) {
            String linkText = link.text;

            if (StringUtil.isBlank(linkText)) {
                continue;
            }

            // The span covers the whole link text, from 0 to its length, so any tap on it opens
            // the link url.
            SpannableString linkContent = new SpannableString(linkText);

            linkContent.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#ff8212"));
                    ds.setUnderlineText(true);
                }

                @Override
                public void onClick(View widget) {
                    UiUtil.openUrl(activityContext, link.url);
                }
            }, 0, linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A transparent highlight keeps a coloured box from showing behind the link while it
            // is pressed.
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.append(linkContent);
            // ClickableSpan only receives taps when the TextView has a link-aware movement method
            // set.
            textView.setMovementMethod(SpanStrTextView.LinkTouchMovement.getInstance());
            textView.append("   ");
        }
    }

    /**
     * Flips one item's selection and updates both selectedIds and the "(n)" counter shown on the
     * confirm button.
     */
    private void toggleSelection(SystemMessageItem item) {
        item.selected = !item.selected;
        if (item.selected) {
            selectedIds.add(item.messageId);
        } else {
            // The Integer cast selects List.remove(Object); without it the message id would be
            // taken as an index, removing the wrong entry or throwing.
            selectedIds.remove((Integer) item.messageId);
        }
        okText.setText("(" + selectedIds.size() + ")");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.del:
                enterEditMode();
                break;
            case R.id.all:
                // Nothing happens on an empty list, so the label never switches when there is
                // nothing to select.
                if (messages.size() == 0) {
                    return;
                }
                // If not every message is selected, all are selected; otherwise all are cleared.
                // With 5 messages and 3 selected this selects all 5, and pressing again with 5
                // selected clears them.
                if (selectedIds.size() == 0 || selectedIds.size() != messages.size()) {
                    selectAll(true);
                    selectAllButton.setText("取消全选");
                } else {
                    selectAll(false);
                    selectAllButton.setText("全选");
                }
                break;
            case R.id.cancel:
                exitEditMode();
                break;
            case R.id.ok_layout:
                // Deletion must run before exitEditMode, which clears selectedIds.
                deleteSelected();
                exitEditMode();
                break;
            default:
                break;
        }
    }

    /**
     * Clears every selection, hides the edit controls, shows the delete button again and redraws
     * rows without selection icons.
     */
    private void exitEditMode() {
        editMode = false;
        selectedIds.clear();
        for (SystemMessageItem item : messages) {
            item.selected = false;
        }
        okText.setText("(" + selectedIds.size() + ")");
        selectAllButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the selected ids to the server as one comma-separated string, then deletes the
     * matching local rows and reloads. Local deletion does not wait for the server result.
     */
    private void deleteSelected() {
        int count = selectedIds.size();
        if (count == 0) {
            return;
        }
        StringBuilder messageIds = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                messageIds.append(selectedIds.get(i));
            } else {
                messageIds.append("," + selectedIds.get(i));
            }
        }
        deleteMessages(messageIds.toString());
        for (int id : selectedIds) {
            // Rows are found by message id and deleted by their own database id; ids with no local
            // row are skipped.
            MessageSystemList dbItem = messageDao.findByMessageId(id);
            if (null != dbItem) {
                messageDao.deleteById(dbItem.id);
            }
        }
        loadLocalMessages();
    }

    /**
     * The server call ignores both success and failure, so a failed delete leaves the message on
     * the server.
     */
    private void deleteMessages(String messageIds) {

        Map<String, String> params = ((MyApplication) activityContext.getApplicationContext()).getUserParams();
        String sessionKey = ((MyApplication) activityContext.getApplicationContext()).getSessionKey();
        long userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();

        ApiClient.getInstance().deleteSystemMessages(params, sessionKey, userId, messageIds, new ApiCallback2<JSONObject>() {

                @Override
                public void onApiFailure(int status,String message) {

                }

                @Override
                public void onApiSuccess(JSONObject content) {

                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

        });
    }

    /**
     * With no network the error view is shown instead of fetching.
     */
    private void refreshMessages() {
        if (NetToolUtil.isNetworkAvailable(activityContext)) {
            statusHelper.hideLoadError();
            fetchRemoteMessages();
        } else {
            statusHelper.showLoadError();
        }
    }

    /**
     * Rebuilds selectedIds from scratch, so repeated select-all presses never add duplicate ids.
     */
    private void selectAll(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (SystemMessageItem item : messages) {
                item.selected = true;
                selectedIds.add(item.messageId);
            }
        } else {
            for (SystemMessageItem item : messages) {
                item.selected = false;
            }
        }
        adapter.notifyDataSetChanged();
        okText.setText("(" + selectedIds.size() + ")");
    }

    /**
     * Turns on row selection icons and the select-all, cancel and confirm controls; any earlier
     * selection is left as it was.
     */
    private void enterEditMode() {
        editMode = true;
        selectAllButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        okLayout.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        noDataTips = (TextView) this.findViewById(R.id.no_data_tips);
        deleteButton = (TextView) this.findViewById(R.id.del);
        selectAllButton = (TextView) this.findViewById(R.id.all);
        cancelButton = (TextView) this.findViewById(R.id.cancel);
        okText = (TextView) this.findViewById(R.id.ok_tv);
        okLayout = this.findViewById(R.id.ok_layout);

        deleteButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okLayout.setOnClickListener(this);
        pullToRefreshList = (PullToRefreshListView) this.findViewById(R.id.system_msg_list);
        pullToRefreshList.setOnRefreshListener(this);
        listView = pullToRefreshList.getrefreshableView();
        pullToRefreshList.setOnRefreshListener(this);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        // Returning true consumes the long press, so the item click listener below does not also
        // run for the same gesture.
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                statusHelper.showDeletePopup(view, position);
                return true;
            }
        });
        // Outside edit mode a tap on a row does nothing.
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    SystemMessageItem item = messages.get(position);
                    toggleSelection(item);
                }
            }
        });
    }

    /**
     * Rebuilds messages from the database rows of the current user and shows the empty-data tip
     * when there are none.
     */
    private void loadLocalMessages() {
        messages.clear();
        List<MessageSystemList> dbLists = messageDao.findByUserId(userId);
        if (dbLists == null || dbLists.size() == 0) {
            noDataTips.setVisibility(View.VISIBLE);
            return;
        }

        noDataTips.setVisibility(View.GONE);
        for (MessageSystemList dbItem : dbLists) {
            SystemMessageItem item = new SystemMessageItem();
            item.avatarUrl = dbItem.avatarUrl;
            item.content = dbItem.content;
            item.nickName = dbItem.nickName;
            item.sendDate = dbItem.sendDate;
            item.title = dbItem.title;
            item.messageId = dbItem.messageId;
            item.linkList = dbItem.linkList;
            item.userId = dbItem.userId;
            // A row still at -1 is shown as new once and saved back with 0, so later loads draw it
            // normally. A fetched row is therefore highlighted on the first load only.
            if (dbItem.createTime == -1) {
                item.isNew = true;
                dbItem.createTime = 0;
                messageDao.save(dbItem);
            }
            messages.add(item);
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * ChatHost callbacks used by statusHelper to find views and get a context.
     */
    @Override
    public View findView(int id) {
        return this.findViewById(id);
    }

    @Override
    public Context getContext() {
        return activityContext;
    }

    /**
     * The index is a position in messages, as passed from the long-press popup. The local row is
     * deleted first, then the list item, then the server request is sent for that single id.
     */
    @Override
    public void onItemDeleted(int index) {
        SystemMessageItem item = messages.get(index);
        MessageSystemList dbItem = messageDao.findByMessageId(item.messageId);
        if (null != dbItem) {
            messageDao.deleteById(dbItem.id);
        }
        messages.remove(index);
        adapter.notifyDataSetChanged();
        deleteMessages(String.valueOf(item.messageId));
    }

    @Override
    public void onRefresh() {
        this.refreshMessages();

    }

    @Override
    public void stopRefresh() {
        if (null != pullToRefreshList) {
            pullToRefreshList.setRefreshing();
        }
    }

}
