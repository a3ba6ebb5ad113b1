package com.duowan.groundhog.mctools.activity.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.message.MessageCenterPrefs;
import com.duowan.groundhog.mctools.activity.message.MessageCommentAllReplyActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.persistence.MessageUpdateTimeCountsDao;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Community tab that lists joined forums two per row, with a header showing a horizontal forum
 * strip and a new-reply tip, and an ad footer.
 */
public class AddCommunityFragment extends DelayedHintFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    private ArrayList<Forum> forums = new ArrayList<>();
    private ForumPlateAdapter forumPlateAdapter;
    private MainActivity mainActivity;
    LayoutInflater inflater;
    private boolean smallScreen;
    private boolean hasMore;
    private int page = 1;
    private long lastLoadTime;
    private LinearLayout connectView;
    private TextView connectDesc;
    private MessageUpdateTimeCountsDao persistence;
    private long userId;
    private PullToRefreshListView pullListView;
    private PullToRefreshListView.MyListView listView;
    private View headerView;
    private TextView replyTips;
    private int replyCount;

    //红人
    View vfansLayout;
    private RecyclerView vfansRecyclerView;
    private VFansAdapter vfansAdapter;
    private ArrayList<Forum> vfansList = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only message type 3 is acted on. That is the same type key used for the stored
            // unread count and update time.
            if (intent.getAction().equals("duowan_action_umeng_custom_message")) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 3:
                        loadReplyCount();//新回帖
                        break;
                }
            }
        }
    };

    private int adSlotId = 85;
    private RelativeLayout footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_community_layout, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Screens narrower than 720 px get the compact row layout in getView.
        smallScreen = getResources().getDisplayMetrics().widthPixels < 720;
        mainActivity = (MainActivity) getActivity();
        inflater = LayoutInflater.from(mainActivity);
        userId = ((MyApplication) getActivity().getApplicationContext()).getLoginUserId();
        persistence=new MessageUpdateTimeCountsDao(getActivity());
        // The tip starts from the stored unread count, before any network reply.
        replyCount= MessageCenterPrefs.getUnreadCount(persistence,userId,3);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshReplyTips();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("duowan_action_umeng_custom_message");
        // Registered in onStart and unregistered in onStop, so broadcasts are only handled while
        // the fragment is started.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    public void loadReplyCount(){
        userId = ((MyApplication) getActivity().getApplicationContext()).getLoginUserId();
        // A user id of zero or below means no user, so nothing is requested.
        if(userId<=0){
            return ;
        }
        final long now=System.currentTimeMillis();
        // Replies are fetched from the last stored update time up to now. The server's timestamp
        // is then stored as the start of the next query.
        long updateTime= MessageCenterPrefs.getUpdateTime(persistence,userId, 3L);
        ApiClient.getMessageApi().loadSystemReply(updateTime,now, 3,new ApiCallback2<MessageCenterSystemReplyResult>() {
            @Override
            public void onApiSuccess(MessageCenterSystemReplyResult info) {
                // Results that arrive after the fragment is detached are dropped. isCanceled
                // reports the same condition.
                if(!isAdded() || info==null || info.index==null){
                    return ;
                }
                replyCount=info.index.counts;
                // The count is saved before the tip is refreshed, because refreshReplyTips reads
                // the saved value rather than replyCount.
                MessageCenterPrefs.setUnreadCount(persistence,userId,3,replyCount);
                MessageCenterPrefs.setUpdateTime(persistence,userId,3L,info.timestamp);
                refreshReplyTips();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public boolean onLoadHint(boolean loading) {
        if (loading)
            if (forums.size() == 0) {
                pullListView.setRefreshing();
            } else {
                // 5 * 60 * 1000 = 300000 ms. If the list was last requested more than five minutes
                // ago, the whole list is refreshed; otherwise only the reply count is reloaded.
                if (System.currentTimeMillis() >= lastLoadTime + 5 * 60 * 1000)
                    pullListView.setRefreshing();
                else
                    loadReplyCount();
            }
        else{
            // When the hint is not loading, a refresh is still started, 100 ms later, on the UI
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullListView.setRefreshing();
                        }
                    });
                }
            },100);

        }
        return true;
    }

    private void initViews() {
        connectView = (LinearLayout) getView().findViewById(R.id.connet_view);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadForumList();
            }
        });
        headerView = inflater.inflate(R.layout.inflate_add_communitiy_header_view, null);
        replyTips=(TextView)headerView.findViewById(R.id.reply_tips);
        replyTips.setVisibility(View.GONE);
        replyTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mainActivity, MessageCommentAllReplyActivity.class));
                // showReplyTips(0) runs before the unread count is saved. It sets replyCount to 0,
                // so 0 is what gets stored.
                replyTips.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showReplyTips(0);
                        MessageCenterPrefs.setUnreadCount(persistence,MyApplication.getInstance().getLoginUserId(),3,replyCount);
                        StatisticsUtil.onEvent(mainActivity,"m_reply_tips_click",null);
                    }
                },100);
            }
        });
        vfansLayout=headerView.findViewById(R.id.vfans_layout);
        ImageView moreBtn = (ImageView) headerView.findViewById(R.id.more_iv);
        vfansRecyclerView = (RecyclerView) headerView.findViewById(R.id.vfans_recyclerview);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls one screen width less 28 dp, e.g. 1080 px at density 3 scrolls 1080 - 84
                // = 996 px.
                int delScroll = DensityUtil.getScreenWidth(mainActivity) - DensityUtil.dip2px(mainActivity, 28);
                vfansRecyclerView.smoothScrollBy(delScroll, 0);
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        vfansRecyclerView.setLayoutManager(manager);
        vfansRecyclerView.addItemDecoration(new SpaceItemDecoration(DensityUtil.dip2px(getActivity(), 8)));
        vfansAdapter = new VFansAdapter();
        vfansRecyclerView.setAdapter(vfansAdapter);
        pullListView=(PullToRefreshListView)getView().findViewById(R.id.ptr_listview);
        listView=pullListView.getrefreshableView();
        // The header and footer are added before setAdapter. On older ListView versions they must
        // be, because a header added after setAdapter is not shown.
        listView.addHeaderView(headerView);
        initFooterAd();
        forumPlateAdapter = new ForumPlateAdapter();
        listView.setAdapter(forumPlateAdapter);
        pullListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
    }

    private void initFooterAd() {
        footerView = new RelativeLayout(mainActivity);
        listView.addFooterView(footerView);
        AdTaskLoader adTaskLoader = new AdTaskLoader();
        adTaskLoader.loadBannerAd(this, mainActivity, adSlotId, footerView, 67, 10, 0,
                10, 10, 10.0F);
    }


    public void refreshReplyTips(){
        showReplyTips(MessageCenterPrefs.getUnreadCount(persistence,userId,3));

    }

    /**
     * Zero or a negative count hides the tip, and the value passed in becomes replyCount.
     */
    public void showReplyTips(int count){
        replyCount=count;
        if(replyCount>0){
            replyTips.setText(String.format("%d条新回帖",replyCount));
            replyTips.setVisibility(View.VISIBLE);
        }else{
            replyTips.setVisibility(View.GONE);
        }

    }

    private void loadVFans() {
        if (!NetToolUtil.isNetworkAvailable(mainActivity)) {
            return;
        }
        ApiClient.getCommunityApi().getForumList(1, 50, 2, new ApiCallback2<ForumList>() {
            @Override
            public void onApiSuccess(ForumList forumList) {
                if(!isAdded()){
                    return ;
                }
                vfansList.clear();
                // The list is cleared first, so an empty or missing result leaves no stale
                // entries. In that case the title and the section are hidden.
                if (forumList == null || forumList.items == null || forumList.items.size() <= 0) {
                    getView().findViewById(R.id.vfans_title).setVisibility(View.GONE);
                    vfansLayout.setVisibility(View.GONE);
                } else {
                    vfansList.addAll(forumList.items);
                    getView().findViewById(R.id.vfans_title).setVisibility(View.VISIBLE);
                    vfansLayout.setVisibility(View.VISIBLE);
                }
                vfansAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                if(!isAdded()){
                    return ;
                }
                vfansLayout.setVisibility(View.GONE);
                getView().findViewById(R.id.vfans_title).setVisibility(View.GONE);

            }
        });
    }

    /* 加载加入的吧列表 */
    public void loadForumList() {
        refreshReplyTips();
        // Offline, the connection notice and the retry button are shown and no request is made.
        if (!NetToolUtil.isNetworkAvailable(mainActivity)) {
            hideLoading();
            connectView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.reflash).setVisibility(View.VISIBLE);
            if (connectDesc != null) {
                connectDesc.setText(mainActivity.getResources().getString(R.string.no_wifi_map));
            }

            return;
        }
        connectView.setVisibility(View.GONE);
        // This is stamped when the request starts, whether or not it succeeds, and onLoadHint's
        // five-minute check reads it.
        lastLoadTime = System.currentTimeMillis();
        int pageSize = 20;
        ApiClient.getCommunityApi().getJoinedForumList(page, pageSize, new ApiCallback2<ForumList>() {
            @Override
            public void onApiSuccess(ForumList r) {
                if(!isAdded()){
                    return ;
                }
                // Another page is assumed only when a full page of 20 came back. A final page of
                // exactly 20 leads to one more request; that request returns nothing and clears
                // hasMore.
                hasMore = r != null && r.items != null && r.items.size() == 20;
                // Page 1 means a refresh, so the old list is replaced rather than appended to. The
                // page number advances only when items arrived, so an empty response does not skip
                // a page.
                if (page == 1) {
                    forums.clear();
                }
                if (r != null && r.items != null && r.items.size() > 0) {
                    page++;
                    forums.addAll(r.items);
                }
                forumPlateAdapter.notifyDataSetChanged();
                pullListView.onRefreshComplete();
                listView.resetLoadMore();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                if(!isAdded()){
                    return ;
                }
                // On failure the tip is redrawn from the stored count, and the pull and load-more
                // indicators are released.
                refreshReplyTips();
                pullListView.onRefreshComplete();
                listView.resetLoadMore();
            }

        });
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(mainActivity)) {
            if (hasMore) {
                loadForumList();
            } else {
                listView.resetLoadMore();
            }
            // Paging also refreshes the reply count, even when there is nothing more to load.
            loadReplyCount();
        } else {
            pullListView.onRefreshComplete();
            listView.resetLoadMore();
            ToastUtil.showToast(mainActivity.getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void onRefresh() {
        if (NetToolUtil.isNetworkAvailable(mainActivity)) {
            // Page and hasMore are reset before loading, so the success callback sees page 1 and
            // clears the list.
            page = 1;
            hasMore = true;
            loadForumList();
            loadVFans();
            loadReplyCount();
        } else {
            pullListView.onRefreshComplete();
            ToastUtil.showToast(mainActivity.getApplicationContext(), R.string.connect_net);
        }
    }

    public void openForum(Forum info) {
        if (info != null) {
            Intent intent = new Intent(mainActivity, ForumActivity.class);
            intent.putExtra("forum", info);
            startActivity(intent);
            // The visit is recorded here, and getNewCount reads it when this forum's row is bound
            // again.
            ForumUpdateRecorder.getInstance()
                .recordVisit(info.id,info.updatedTime, info.dailyTieCounts);
            StatisticsUtil.onEventLabel(mainActivity, "add_community/"+info.name, "");
        }
    }


    /**
     * Adapts the flat forums list into rows of two forums each.
     */
    class ForumPlateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Each list row holds two forums, so the row count rounds up: 5 forums give (5 + 1) /
            // 2 = 3 rows, and the last row has an empty second slot.
            return forums == null ? 0 : (forums.size() + 1) / 2;
        }

        @Override
        public Forum[] getItem(int position) {
            Forum[] forum = new Forum[2];
            if (forums != null && forums.size() > 0) {
                // Row position maps to two list indexes, e.g. row 2 covers forums 4 and 5. An
                // index past the end leaves that slot null.
                int pos1 = position * 2;
                int pos2 = position * 2 + 1;
                if (pos1 >= 0 && pos1 < forums.size()) {
                    forum[0] = forums.get(pos1);
                }
                if (pos2 >= 0 && pos2 < forums.size()) {
                    forum[1] = forums.get(pos2);
                }
            }
            return forum;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PlateRowHolder holder;
            if (view == null) {
                holder = new PlateRowHolder();
                view = inflater.inflate(smallScreen ? R.layout.item_community_post_plate_sm : R.layout.item_community_post_plate, null);
                holder.item1 = new PlateItemHolder(view.findViewById(R.id.plate_item1));
                holder.item2 = new PlateItemHolder(view.findViewById(R.id.plate_item2));
                view.setTag(holder);
            } else {
                holder = (PlateRowHolder) view.getTag();
            }
            Forum[] forums = getItem(position);
            holder.item1.bind(forums[0]);
            holder.item2.bind(forums[1]);
            return view;
        }

        class PlateRowHolder {
            PlateItemHolder item1;
            PlateItemHolder item2;
        }

        class PlateItemHolder {
            Forum forum;
            View itemView;
            TextView plateContent;
            TextView number;
            TextView postCount;
            ImageView icon;

            PlateItemHolder(View view) {
                this.itemView = view;
                icon = (ImageView) view.findViewById(R.id.plate_icon);
                plateContent = (TextView) view.findViewById(R.id.plate_content);
                number = (TextView) view.findViewById(R.id.number);
                postCount = (TextView) view.findViewById(R.id.post_total_count);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openForum(forum);
                        // The badge is hidden at once. The next bind recomputes it from the
                        // recorder.
                        number.setVisibility(View.GONE);
                    }
                });
            }

            public void bind(Forum forum) {
                this.forum = forum;
                if (forum == null) {
                    // An empty slot is made INVISIBLE rather than GONE, so it still takes up its
                    // space and the single forum in a short last row keeps its width.
                    itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    plateContent.setText(forum.name);
                    if (forum.iconUrl != null&&forum.iconUrl.startsWith("http")) {
                        ImageLoader.loadImage(mainActivity, forum.iconUrl, icon, DensityUtil.dip2px(mainActivity, 45), DensityUtil.dip2px(mainActivity, 45), DensityUtil.dip2px(mainActivity, 5));
                    } else {
                        ImageLoader.loadImage(mainActivity, "http://img.community.example" + forum.iconUrl, icon, DensityUtil.dip2px(mainActivity, 45), DensityUtil.dip2px(mainActivity, 45), DensityUtil.dip2px(mainActivity, 5));
                    }

                    postCount.setText(String.format("%d个帖子", forum.tieCounts));
                    int count =ForumUpdateRecorder.getInstance()
                            .getNewCount( forum.id, System.currentTimeMillis(),forum.dailyTieCounts);
                    // Counts above 99 are capped in the badge as "99+".
                    number.setText(count > 99 ? "99+" : count + "");
                    number.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private class VFansViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        public VFansViewHolder(View itemView) {
            super(itemView);
            if (itemView == null) {
                return;
            }
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.name = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition() gives the item's position at click time, so it matches
                    // vfansList after updates.
                    Forum data = vfansList.get(getPosition());
                    Intent intent = new Intent(mainActivity, VFansActivity.class);
                    intent.putExtra("groupId", data.id);
                    startActivity(intent);
                    Map<String, String> map = new HashMap<>();
                    map.put("forum", String.format("%s(%d)", data.name, data.id));
                    StatisticsUtil.onEvent(getActivity(), "mshe_vfan_click", map);
                }
            });
        }
    }


    /**
     * Feeds vfansList into the horizontal strip in the header.
     */
    class VFansAdapter extends RecyclerView.Adapter<VFansViewHolder> {

        @Override
        public VFansViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_community_v_fans, viewGroup, false);
            return new VFansViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VFansViewHolder holder, int position) {
            Forum data = vfansList.get(position);
            if (data == null) {
                return;
            }
            if (data.iconUrl != null && data.iconUrl.startsWith("http")) {
                ImageLoader.loadImage(mainActivity, data.iconUrl, holder.icon, DensityUtil.dip2px(mainActivity, 45), DensityUtil.dip2px(mainActivity, 45), -1.0F);
            } else {
                ImageLoader.loadImage(mainActivity, "http://img.community.example" + data.iconUrl, holder.icon, DensityUtil.dip2px(mainActivity, 45), DensityUtil.dip2px(mainActivity, 45), -1.0F);
            }
            String name = data.name == null ? "" : data.name;
            // Names longer than four characters are cut, e.g. "abcdef" shows as "abcd".
            holder.name.setText(name.length() > 4 ? name.substring(0, 4) : name);
        }

        @Override
        public int getItemCount() {
            return vfansList == null ? 0 : vfansList.size();
        }
    }
}
