/*
 * Lists friends' online games in a pull-to-refresh list and fetches the whole list in one
 * ApiClient.loadFriendGames request. The fragment is its own callback: each response replaces the
 * list and sets hasMore false. After that, load-more only shows a no-more-data toast, until a
 * pull-to-refresh or the retry button sets hasMore true again. When offline with nothing cached,
 * it swaps the list for a connect layout. Tapping any row starts the companion app, or offers to
 * download it.
 */
package com.duowan.groundhog.mctools.activity.online.net;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.online.net.launch.GameLauncher;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.TextViewDrawable;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.model.entity.McOnlineServerFriendEntity;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class OnlineFriendFragment extends BaseLoadingFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener, ApiCallback2<McOnlineServerEntityRespone> {

    private PullToRefreshListView friendListView;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    private FriendAdapter friendAdapter;
    private Activity activity;
    private PullToRefreshListView.MyListView listView;
    /**
     * Gates loadFriends. onRefresh and the retry button set it true, and every response sets it
     * false.
     */
    private boolean hasMore = true;
    /**
     * Backs FriendAdapter. Each successful response replaces its whole contents.
     */
    private List<McOnlineServerFriendEntity> friends = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.online_friend_fragment, null);
    }

    /**
     * The isAdded check ignores replies that arrive after the fragment is detached. A failure only
     * stops the spinners and keeps the rows already shown.
     */
    @Override
    public void onLoadFailed(int status, String errorMsg) {
        if (!isAdded())
            return;
        hideLoading();
        friendListView.onRefreshComplete();
        listView.resetLoadMore();
    }

    /**
     * A null result or a null games list only sets hasMore false and leaves the current rows.
     * Otherwise the list is replaced and made visible, and the connect layout from any earlier
     * offline attempt is hidden.
     */
    @Override
    public void onServersLoaded(final McOnlineServerEntityRespone result) {
        if (!isAdded())
            return;
        hideLoading();
        friendListView.onRefreshComplete();
        listView.hideFooter();
        listView.resetLoadMore();
        if (result == null || result.games == null) {
            hasMore = false;
        } else {
            friendListView.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);
            hasMore = false;
            friends.clear();
            friends.addAll(result.games);
            friendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isCanceled() {
        // Reports the request as cancelled once the fragment is no longer added.
        return !isAdded();
    }

    /**
     * Has three outcomes. When hasMore is false it shows a no-data toast. When offline it shows a
     * network toast. Otherwise it sends a request whose reply arrives in onServersLoaded or
     * onLoadFailed. Each early return hides the loading view and resets load-more so that the
     * spinners do not stay on.
     */
    public void loadFriends() {
        if (!hasMore) {
            hideLoading();
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            hideLoading();
            showConnectNetToast();
            // The list is swapped for the connect layout only when nothing is cached, so rows from
            // an earlier load stay visible while offline.
            if (friends.size() == 0) {
                friendListView.setVisibility(View.GONE);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect)
                        .setVisibility(View.VISIBLE);
                if (connectDesc != null) {
                    connectDesc.setText(activity.getResources().getString(
                            R.string.no_wifi_map));
                }
            }
            return;
        }

        ApiClient.getInstance().loadFriendGames(this);

    }

    @Override
    public void onLoadMore() {

        loadFriends();
    }


    @Override
    public void onRefresh() {
        // Resetting the flag lets a pull-to-refresh fetch again even after an earlier response set
        // hasMore false.
        hasMore = true;
        loadFriends();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        friendListView = (PullToRefreshListView) getView().findViewById(R.id.list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        // Load-more, adapter and item clicks attach to the inner list, while pull-to-refresh
        // attaches to the wrapper.
        listView = friendListView.getrefreshableView();
        friendAdapter = new FriendAdapter();
        listView.setAdapter(friendAdapter);
        listView.setOnLoadMoreListener(this);
        friendListView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        final OnlineFriendFragment fragment = this;
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button resets the flag the same way as pull-to-refresh, so a tap after
                // the network returns always sends a request.
                fragment.hasMore = true;
                loadFriends();
            }
        });
        // Shown before the first load and hidden by whichever callback or early return ends it.
        showLoading();
        loadFriends();
        // The guide overlay shows while the stored flag is true. Tapping its button hides it and
        // stores false, so it is not shown again.
        if (SettingsStore.isMcOnlineServerFriendGuid(activity)) {
            getView().findViewById(R.id.rl_guid).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_immediately).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getView().findViewById(R.id.rl_guid).setVisibility(View.GONE);
                    SettingsStore.setMcOnlineServerFriendGuid(activity, false);
                }
            });
        }
    }

    class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return friends.size();
        }

        public McOnlineServerFriendEntity getFriend(int position) {
            return friends.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFriend(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView with a holder stored in its tag, so findViewById runs only when a row
         * view is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.online_friend_list_item, null);

                viewHolder = new FriendViewHolder();
                viewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                viewHolder.authorText = (TextView) convertView
                        .findViewById(R.id.author);
                viewHolder.roomText = (TextView) convertView
                        .findViewById(R.id.tv_room);
                viewHolder.titleText = (TextView) convertView
                        .findViewById(R.id.title);
                viewHolder.mapVersionText = (TextView) convertView
                        .findViewById(R.id.tv_map_ver);
                viewHolder.mapSizeText = (TextView) convertView
                        .findViewById(R.id.tv_map_size);
                viewHolder.typeView = (TextViewDrawable) convertView
                        .findViewById(R.id.tv_type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FriendViewHolder) convertView.getTag();
            }

            McOnlineServerFriendEntity friend = getFriend(position);
            if (friend != null) {
                viewHolder.authorText.setText(friend.creatorName);
                // Shows occupancy as current over maximum players, for example 3/10.
                viewHolder.roomText.setText(friend.curPlayers + "/" + friend.maxPlayers);
                viewHolder.titleText.setText(friend.name);
                viewHolder.mapVersionText.setText(friend.gameVerNoV);
                viewHolder.mapSizeText.setText(friend.mapSize);
                try {
                    // The label is hidden first because a reused row may still show the previous
                    // row's type. It becomes visible only when the type map is loaded, a drawable
                    // named type_ plus gameMode exists, and the map has a name. For example,
                    // gameMode 2 needs the drawable type_2 and the map entry for "2".
                    viewHolder.typeView.setVisibility(View.GONE);
                    if (NetHallActivity.gameTypeNames != null && NetHallActivity.gameTypeNames.size() > 0) {
                        Drawable drawable = GameWorldManager.loadDrawable(activity, "type_"
                                + friend.gameMode);
                        if (drawable != null
                                && NetHallActivity.gameTypeNames.get(friend.gameMode) != null) {
                            viewHolder.typeView.setDrawable(0, drawable);
                            viewHolder.typeView.setText(NetHallActivity.gameTypeNames
                                    .get(friend.gameMode));
                            viewHolder.typeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (!StringUtil.isBlank(friend.creatorIcon)) {
                        ImageLoader.loadImage(activity, friend.creatorIcon,
                                viewHolder.icon);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            return convertView;
        }

        class FriendViewHolder {
            private ImageView icon;
            private TextView titleText;
            private TextView authorText;
            private TextView roomText;
            private TextView mapVersionText;
            private TextView mapSizeText;
            private TextViewDrawable typeView;
        }
    }

    /**
     * The clicked position is not used: every row leads to the same launch or download choice,
     * depending on whether the companion package is installed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (McInstallInfoUtil.isAppInstalled(activity, "com.duowan.selbezo.mconline")) {
            GameLauncher.launchWithServer(activity, null);
        } else {
            StatisticsUtil.onEvent((Context) activity, "online_download", (String) null);
            DialogHelper.showDownloadDialog(activity, activity.getResources()
                    .getString(R.string.label_download_mconline),
                    new Callback() {
                @Override
                public void invoke(Object... os) {
                    // A null argument array does nothing. An empty array throws when os[0] is
                    // read, and the catch below prints it.
                    if (os != null) {
                        try {
                            // "0" picks the app market, anything else the direct download
                            if (os[0].toString().equals("0")) {
                                StatisticsUtil.onEvent((Context) activity, "resource_mcboxonline_market_download", (String) null);
                                // Records a market statistics event, then opens a market install
                                // dialog for the companion package.
                                DialogHelper.showAppMarketDialog(activity, "安装我的世界联机盒子", "com.duowan.selbezo.mconline", "我的世界联机盒子");
                            } else {
                                StatisticsUtil.onEvent((Context) activity, "resource_mcboxonline_download", (String) null);
                                // Records a direct-download statistics event, then hands off to
                                // GameLauncher to launch or download.
                                GameLauncher.launchOrDownload(activity, true, false);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
