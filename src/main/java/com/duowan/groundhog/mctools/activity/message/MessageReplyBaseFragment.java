/*
 * Shows one sub-type of reply messages from a local database and keeps that database in step with
 * the server. The list can be paged, deleted from and multi-selected. onActivityCreated sets up
 * the DAOs, clears notifications and unread counts, binds the views, shows the first stored page
 * and registers a broadcast receiver. Pull-to-refresh and matching broadcasts run fetchReplies,
 * which saves server items on a background executor and then reloads the list on the UI thread
 * through refreshOnUi and loadPage. replyItems and selectedIds are shared by the paging, selection
 * and delete methods, while loadedCount and totalCount drive paging. Subclasses supply the sub
 * type, tab position, stored count, the paged query and the adapter refresh.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.MessageListReplyResult;
import com.selbezo.model.entity.loginentity.UserInfoList;
import com.selbezo.model.entity.loginentity.UserMiniInfo;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.persistence.MessageCenterListDao;
import com.selbezo.persistence.MessageReplyListDao;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base; each subclass fixes getSubType, so the broadcast filter, the server query and the
 * saved rows all use that one sub type.
 */
public abstract class MessageReplyBaseFragment extends BaseLoadingFragment implements View.OnClickListener, ChatHost,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {
    /**
     * Host activity cached in onActivityCreated; used as the context for DAOs, the receiver and
     * toasts, and returned by getContext.
     */
    protected Context activityContext;
    /**
     * Rows on screen in the order queryReplies returned them; positions given to onItemDeleted and
     * the delete popup index into this list.
     */
    protected ArrayList<ReplyItem> replyItems = new ArrayList<ReplyItem>();
    /**
     * Message ids picked in edit mode; selectAll clears it before filling, so its size can be
     * compared with replyItems.size().
     */
    protected ArrayList<Integer> selectedIds = new ArrayList<>();
    protected PullToRefreshListView refreshListView;
    protected PullToRefreshListView.MyListView listView;
    protected boolean editMode;
    protected MessageReplyListDao replyDao;
    protected MessageUpdateTimeCountsDao messageListDao;

    protected MessageStatusHelper adapter;
    protected long userId;
    protected TextView cancelView, noDataTips;
    protected TextView selectAllView;
    protected TextView deleteView;
    protected InputMethodManager inputMethodManager;
    protected TextView selectCountText;
    protected View inputBottomView, okLayout;

    protected long pendingMessageId = -1;
    protected int pendingSubType = -1;
    protected long pendingId = -1;

    protected EditText commentEdit;
    protected MessageCenterListDao centerCache;
    /**
     * Refreshed from getTotalCount at the start of every loadPage call.
     */
    protected long totalCount;
    /**
     * Number of rows requested so far; reset to 0 when a page is loaded without loadMore.
     */
    protected long loadedCount = 0;
    protected View topView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is not attached here.
        return inflater.inflate(R.layout.activity_message_comment_all_reply, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityContext = getActivity();
        if (MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.clearNotifications(activityContext);
        }

        // The helper is built first because bindRetry and the long-press popup both go through it.
        adapter = new MessageStatusHelper(this);
        replyDao = new MessageReplyListDao(activityContext);
        messageListDao = new MessageUpdateTimeCountsDao(activityContext);
        userId = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        adapter.bindRetry();
        inputMethodManager = ((InputMethodManager) activityContext.getSystemService(Context.INPUT_METHOD_SERVICE));
        // Opening the screen zeroes the stored unread counts for the reply notification id.
        MessageCenterPrefs.clearUnreadCounts(messageListDao, userId, MessageBroadCastReceiver.replyNotifyId);
        // initViews must run before loadPage, because loadPage uses listView and noDataTips, which
        // are still null until then.
        initViews();
        loadPage(false);
        if (refreshListView != null) {
            refreshListView.setRefreshing();
        }
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime.
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("duowan_action_umeng_custom_message");
        activityContext.registerReceiver(messageReceiver, broadcastFilter);
    }

    /**
     * Reacts only to broadcasts of type 3 whose subType equals this fragment's getSubType, so each
     * tab fetches only its own replies.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("duowan_action_umeng_custom_message")) {
                int type = intent.getIntExtra("type", -1);
                int subType = intent.getIntExtra("subType", -1);
                if (type == 3 && subType == getSubType()) {
                    fetchReplies();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            activityContext.unregisterReceiver(messageReceiver);
        }
        // onResume sets this flag to true and only onDestroy sets it back to false, so it stays
        // true while the fragment is paused.
        MessageBroadCastReceiver.useUmengMessage = false;
    }


    @Override
    public void onLoadMore() {
        if (loadedCount < totalCount) {
            loadPage(true);
        } else {
            listView.resetLoadMore();
            ToastUtil.showToast(getActivity(), "没有更多内容了");
        }

    }

    @Override
    public void onRefresh() {
        // reload checks the network before it asks the server.
        reload();
    }

    /**
     * Looks views up in the fragment root, so it works only after onCreateView has returned a
     * view.
     */
    private void initViews() {
        inputBottomView = getView().findViewById(R.id.c_input_bottom);
        topView = getView().findViewById(R.id.top);
        ((TextView) getView().findViewById(R.id.msg_send)).setOnClickListener(this);
        commentEdit = (EditText) getView().findViewById(R.id.comment_edittext);
        commentEdit.addTextChangedListener(new TextLimitWatcher());
        noDataTips = (TextView) getView().findViewById(R.id.no_data_tips);
        deleteView = (TextView) getView().findViewById(R.id.del);
        selectAllView = (TextView) getView().findViewById(R.id.all);
        cancelView = (TextView) getView().findViewById(R.id.cancel);
        selectCountText = (TextView) getView().findViewById(R.id.ok_tv);
        okLayout = getView().findViewById(R.id.ok_layout);

        deleteView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okLayout.setOnClickListener(this);

        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.all_reply_list);
        refreshListView.setOnRefreshListener(this);
        listView = refreshListView.getrefreshableView();
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        // Returning true consumes the long press, so no click is delivered after the delete popup
        // opens.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                adapter.showDeletePopup(view, position);

                return true;
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del:
                enterEditMode();
                break;
            // If nothing or only part is selected, everything gets selected; only when every row
            // is selected does a tap clear the selection. For example, 3 of 10 selected becomes 10
            // of 10.
            case R.id.all:
                if (replyItems.size() == 0) {
                    break;
                }
                if (selectedIds.size() == 0 || selectedIds.size() != replyItems.size()) {
                    selectAll(true);
                    selectAllView.setText("取消全选");
                } else {
                    selectAll(false);
                    selectAllView.setText("全选");
                }
                break;
            case R.id.cancel:
                exitEditMode();
                break;
            // deleteSelected must run before exitEditMode, because exitEditMode clears
            // selectedIds.
            case R.id.ok_layout:
                deleteSelected();
                exitEditMode();
                break;
            default:
                break;
        }
    }

    /**
     * 更新回复列表
     */
    protected abstract void notifyAdapter();

    @Override
    public void onResume() {
        super.onResume();
        MessageBroadCastReceiver.useUmengMessage = true;
    }

    /**
     * Sends comma-separated message ids with the login cookies, token and user id; both results
     * are ignored, and callers have already removed the rows locally.
     */
    protected void requestDelete(String idStr) {
        ApiClient.getMessageApi().deleteMessages(((MyApplication) activityContext.getApplicationContext()).getCookies()
                , ((MyApplication) activityContext.getApplicationContext()).getAuthToken()
                , ((MyApplication) activityContext.getApplicationContext()).getLoginUserId(), idStr, new ApiCallback2<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {

                    }

                    @Override
                    public void onFailure(int status, String message) {

                    }

                    @Override
                    public boolean isCancelled() {
                        // Skips the callback once the fragment is no longer added to its activity.
                        return !isAdded();
                    }
                });
    }

    protected void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Warns only when the text length is exactly 300; going from 299 to 300 shows the toast, and
     * longer text does not show it again.
     */
    protected class TextLimitWatcher implements TextWatcher {

        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text so afterTextChanged, which runs after this, can measure it.
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp.toString().length() == 300) {
                ToastUtil.showToast(activityContext, activityContext.getResources().getString(R.string.contribute_edittext_warning));
            }
        }

    }

    /**
     * Looks up the id in the fragment's root view, so it returns null for ids outside this layout.
     */
    @Override
    public View findView(final int id) {
        return getView().findViewById(id);
    }

    /**
     * Row model copied from a stored MessageReplyList in loadPage, plus the view-only flags
     * selected, isNew and hasPermission.
     */
    protected class ReplyItem {

        public String content;
        public String avatarUrl;
        public String replyContent;
        public String nickName;
        public long sendDate;

        public int messageId;

        public long userId;

        public long objectId;

        public int contextObjectType;

        public long contextObjectId;

        public String ext2;
        public long senderUserId;
        public boolean isNew;// 回复中是否有新的标志

        public boolean selected;

        public int commentSubjectType;
        public int contextObjectSubType;
        public int floorCount;
        public int ext;
        /**
         * Set after the user-list request when the sender's permItemCodeStr is non-empty; false
         * until that answer arrives.
         */
        public boolean hasPermission;
    }

    /**
     * Flips one row and keeps selectedIds in step, then updates the "(n)" counter and redraws.
     */
    protected void toggleSelect(final ReplyItem blog) {
        blog.selected = !blog.selected;
        if (blog.selected) {
            selectedIds.add(blog.messageId);
        } else {
            // Boxing makes this call remove(Object) and drop the id value; a plain int would be
            // taken as a list index.
            selectedIds.remove(Integer.valueOf(blog.messageId));
        }
        selectCountText.setText("(" + selectedIds.size() + ")");
        notifyAdapter();
    }

    protected abstract int getTabPosition();

    /**
     * Looks up the type-3 message-center entry for this user. If its text ends with the given
     * content, it is reset to the "no new data" text; otherwise it is left alone.
     */
    protected void markCenterRead(String commt) {
        if (centerCache == null) {
            centerCache = new MessageCenterListDao(activityContext);
        }
        MessageCenterList centerItem = centerCache.findByTypeAndUser(userId, 3);
        // A missing entry, or one that now shows a different reply, keeps its text.
        if (centerItem == null || !centerItem.content.endsWith(commt)) {
            return;
        }
        centerItem.content = getResources().getString(R.string.message_center_no_new_data_tips);
        centerCache.save(centerItem);
    }

    /**
     * Example: selectedIds [12, 34] produces the request string "12,34". An empty selection does
     * nothing.
     */
    protected void deleteSelected() {
        int count = selectedIds.size();
        if (count == 0) {
            return;
        }
        StringBuilder deleteIds = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                deleteIds.append(selectedIds.get(i));
            } else {
                deleteIds.append("," + String.valueOf(selectedIds.get(i)));
            }
        }
        requestDelete(deleteIds.toString());
        // Each id is deleted from the local store and, if found, may reset the message-center
        // text.
        for (Integer messageId : selectedIds) {
            MessageReplyList replyItem = replyDao.findByMessageId(messageId);
            if (replyItem != null) {
                replyDao.deleteById(replyItem.id);
                markCenterRead(replyItem.content);
            }
        }
        // The list is rebuilt from the store starting at the first page, so the deleted rows
        // disappear.
        replyItems.clear();
        loadPage(false);
    }

    @Override
    public void stopRefresh() {
        if (refreshListView != null) {
            refreshListView.setRefreshing();
        }
    }

    /**
     * Positions past the end are ignored. The steps run in order: local row delete, list removal,
     * redraw, server request, and the message-center update using the stored content.
     */
    @Override
    public synchronized void onItemDeleted(final int position) {
        if (replyItems == null || replyItems.size() <= position) {
            return;
        }
        ReplyItem replyItem = replyItems.get(position);
        MessageReplyList replyList = replyDao.findByMessageId(replyItem.messageId);
        if (replyList != null) {
            replyDao.deleteById(replyList.id);
        }
        replyItems.remove(position);
        notifyAdapter();
        requestDelete(String.valueOf(replyItem.messageId));
        if (replyList != null) {
            markCenterRead(replyList.content);
        }
    }


    /**
     * Asks the server for this sub type's replies from the stored update time (key 5) up to the
     * current time.
     */
    protected void fetchReplies() {
        long updateTime = MessageCenterPrefs.getUpdateTime(messageListDao, userId, 5);
        long dd = System.currentTimeMillis();
        ApiClient.getMessageApi().getReplyMessages(updateTime, dd, getSubType(), new ApiCallback2<MessageListReplyResult>() {
            @Override
            public void onSuccess(MessageListReplyResult result) {
                if (!isAdded()) {
                    return;
                }
                final List<MessageListReplyResult.MessageReplyItems> list = result.items;

                // With nothing new, only the loading indicator and pull-to-refresh state are
                // stopped; the list is not reloaded.
                if (list == null || list.size() <= 0) {
                    adapter.hideLoading();
                    refreshListView.onRefreshComplete();

                } else {
                    // Database writes run on the shared executor, off the UI thread.
                    Engine.getInstance().getExecutor().execute(new Runnable() {

                        @Override
                        public void run() {
                            int i = 1;
                            for (MessageListReplyResult.MessageReplyItems replyItem : list) {
                                // Items without a sender or a message are skipped and do not
                                // advance the counter i.
                                if (replyItem.sendUser == null || replyItem.message == null) {
                                    continue;
                                }
                                MessageReplyList lstItem = new MessageReplyList();
                                lstItem.avatarUrl = replyItem.sendUser.avatarUrl;
                                lstItem.content = replyItem.message.content;
                                lstItem.nickName = replyItem.sendUser.nickName;
                                lstItem.sendDate = replyItem.message.sendDate;
                                lstItem.replyContent = replyItem.message.context;
                                lstItem.messageId = replyItem.message.id;
                                lstItem.senderUserId = replyItem.sendUser.userId;

                                lstItem.contextObjectId = replyItem.message.contextObjectId;
                                lstItem.contextObjectType = replyItem.message.contextObjectType;

                                lstItem.objectId = replyItem.message.objectId;
                                lstItem.userId = userId;
                                lstItem.commentSubjectType = replyItem.message.commentSubjectType;
                                lstItem.contextObjectSubType = replyItem.message.contextObjectSubType;
                                lstItem.floorCount = replyItem.message.floorCount;
                                lstItem.ext = replyItem.message.ext;
                                lstItem.ext2 = replyItem.message.ext2;
                                lstItem.subType = getSubType();
                                // -1 marks a row as not yet shown; loadPage turns it into 0 the
                                // first time the row is displayed.
                                lstItem.createTime = -1L;
                                replyDao.save(lstItem);
                                // show the first 100 stored replies before the rest are saved
                                if (i == 100) {
                                    refreshOnUi();
                                }
                                i++;
                            }
                            // A final refresh covers everything saved. Example: 250 valid items
                            // refresh after the 100th save and again here.
                            refreshOnUi();
                        }
                    });
                }

                // The new timestamp is stored as soon as the response arrives, before the
                // background saves finish, and also when the list is empty.
                MessageCenterPrefs.setUpdateTime(messageListDao, userId, 5, result.timestamp);


            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (!isAdded()) {
                    return;
                }
                adapter.hideLoading();
                refreshListView.onRefreshComplete();

            }

            @Override
            public boolean isCancelled() {
                return !isAdded();
            }
        });
    }

    /**
     * Called from the executor thread; it switches to the UI thread before touching views.
     */
    protected void refreshOnUi() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment may detach between posting and running.
                if (!isAdded()) {
                    return;
                }
                adapter.hideLoading();
                refreshListView.onRefreshComplete();
                loadPage(false);
            }
        });
    }

    /**
     * With no network, the error view is shown and no request is made.
     */
    protected void reload() {
        if (NetToolUtil.isNetworkAvailable(activityContext)) {
            adapter.hideLoadError();
            fetchReplies();
        } else {
            adapter.showLoadError();
        }
    }

    /**
     * Clearing first keeps selectedIds free of duplicates, so after select-all its size equals
     * replyItems.size().
     */
    protected void selectAll(boolean select) {
        selectedIds.clear();
        if (select) {
            for (ReplyItem replyItem : replyItems) {
                replyItem.selected = true;
                selectedIds.add(replyItem.messageId);
            }
        } else {
            for (ReplyItem replyItem : replyItems) {
                replyItem.selected = false;
            }
        }
        notifyAdapter();
        selectCountText.setText("(" + selectedIds.size() + ")");
    }

    /**
     * Swaps the delete button for select-all, cancel and confirm, then redraws so rows can reflect
     * editMode.
     */
    protected void enterEditMode() {
        editMode = true;
        selectAllView.setVisibility(View.VISIBLE);
        cancelView.setVisibility(View.VISIBLE);
        okLayout.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.GONE);
        notifyAdapter();
    }

    protected abstract int getSubType();

    /**
     * Resets every row's selected flag and the "(0)" counter, restores the delete button, then
     * redraws.
     */
    protected void exitEditMode() {
        editMode = false;
        selectedIds.clear();
        for (ReplyItem replyItem : replyItems) {
            replyItem.selected = false;
        }
        selectCountText.setText("(" + selectedIds.size() + ")");
        selectAllView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        deleteView.setVisibility(View.VISIBLE);
        notifyAdapter();
    }

    @Override
    public Context getContext() {
        return activityContext;
    }

    /**
     * Pages are 20 rows. Example: with totalCount 45 and loadedCount 40, count becomes 5. With
     * totalCount 0, the method returns before noDataTips is changed.
     */
    protected void loadPage(boolean loadMore) {
        totalCount = getTotalCount();
        if (!loadMore) {
            replyItems.clear();
            loadedCount = 0;
        }
        listView.resetLoadMore();
        long count = 20;
        if (loadedCount + 20 >= totalCount) {
            count = totalCount - loadedCount;
        }
        if (count <= 0) {
            return;
        }
        // queryReplies receives only the page size.
        final List<MessageReplyList> replyItemsPage = queryReplies(count);
        boolean hasNew = false;
        if (replyItemsPage == null || replyItemsPage.size() == 0) {
            noDataTips.setVisibility(View.VISIBLE);
            return;
        }
        noDataTips.setVisibility(View.GONE);
        ArrayList<Long> senderUserIds = new ArrayList<>();
        for (MessageReplyList entity : replyItemsPage) {
            ReplyItem blog = new ReplyItem();
            blog.avatarUrl = entity.avatarUrl;
            blog.content = entity.content;
            blog.nickName = entity.nickName;
            blog.sendDate = entity.sendDate;
            blog.messageId = entity.messageId;
            blog.replyContent = entity.replyContent;
            blog.contextObjectId = entity.contextObjectId;
            blog.contextObjectType = entity.contextObjectType;

            blog.objectId = entity.objectId;
            blog.userId = entity.userId;
            blog.senderUserId = entity.senderUserId;
            senderUserIds.add(entity.senderUserId);
            blog.commentSubjectType = entity.commentSubjectType;
            blog.contextObjectSubType = entity.contextObjectSubType;
            blog.floorCount = entity.floorCount;
            blog.ext = entity.ext;
            blog.ext2 = entity.ext2;
            // A row stored with createTime -1 is shown as new once, and 0 is saved so later loads
            // no longer flag it.
            if (entity.createTime == -1) {
                blog.isNew = true;
                hasNew = true;
                entity.createTime = 0L;
                replyDao.save(entity);
            }
            replyItems.add(blog);

        }
        // New rows on a tab that is not visible light its red dot; otherwise this tab is selected.
        // The host must be a MessageCommentAllReplyActivity.
        if (hasNew && !getUserVisibleHint()) {
            ((MessageCommentAllReplyActivity) getActivity()).showRedPoint(getTabPosition());
        } else {
            ((MessageCommentAllReplyActivity) getActivity()).selectTab(getTabPosition());
        }
        notifyAdapter();
        // Advances by the number of rows requested, not by how many queryReplies returned.
        loadedCount += count;

        // Fetches sender info to set hasPermission. Each user is matched against every row in
        // replyItems, including rows from earlier pages.
        if (senderUserIds.size() > 0) {
            ApiClient.getUserApi().getUserSimpleList(senderUserIds, new ApiCallback2<UserInfoList>() {
                @Override
                public void onSuccess(UserInfoList result) {
                    // Stops if the fragment is detached, the list is empty, or the result has no
                    // users.
                    if (!MessageReplyBaseFragment.this.isAdded() || MessageReplyBaseFragment.this.replyItems == null || MessageReplyBaseFragment.this.replyItems.size() < 1 || result == null || result.userSimpleList == null || result.userSimpleList.size() == 0) {
                        return;
                    }
                    for (UserMiniInfo userInfo : result.userSimpleList) {
                        for (ReplyItem replyItem : replyItems) {
                            if (userInfo.userId == replyItem.senderUserId) {
                                replyItem.hasPermission = !TextUtils.isEmpty(userInfo.permItemCodeStr);
                            }
                        }
                    }

                    notifyAdapter();

                }

                @Override
                public void onFailure(int status, String message) {
                }

                @Override
                public boolean isCancelled() {
                    return !MessageReplyBaseFragment.this.isAdded();
                }
            });
        }

    }


    /**
     * 查询回复列表
     */
    protected abstract List<MessageReplyList> queryReplies(long count);

    /**
     * 查询回复总数量
     */
    protected abstract long getTotalCount();
}
