/*
 * Lists game servers in a load-more list backed by a single ApiClient.loadServers request, with
 * the fragment acting as its own callback. Each successful response is appended to the servers
 * list and sets hasMore false. Later load-more attempts then only show a no-more-data toast, until
 * the retry button sets hasMore true again. When offline with nothing loaded, the list is replaced
 * by a connect layout.
 */
package com.duowan.groundhog.mctools.activity.online.net;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.McOnlineServerEntity;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.util.NetToolUtil;

import java.util.ArrayList;
import java.util.List;

public class ServerListFragment extends BaseLoadingFragment implements LoadMoreListview.OnLoadMoreListener,
        ApiCallback2<McOnlineServerEntityRespone> {

    private Activity activity;
    private LoadMoreListview listView;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    private ServerAdapter serverAdapter;

    /**
     * Accumulates results. Nothing here clears it, so each successful response adds to the rows
     * already shown.
     */
    private List<McOnlineServerEntity> servers = new ArrayList<McOnlineServerEntity>();
    private int page = 1;
    private boolean hasMore = true;
    private String keyword;
    private String category;

    /**
     * No-argument constructor, which NetHallActivity's adapter calls for position 1.
     */
    public ServerListFragment() {
    }

    /**
     * Stores the keyword and category and starts paging at 1.
     */
    public ServerListFragment(String keyword, String category) {
        this.keyword = keyword;
        this.category = category;
        this.page = 1;
    }

    /**
     * Only ends the load-more spinner. hasMore is unchanged, so the next load-more sends a request
     * again.
     */
    @Override
    public void onLoadFailed(int status, String errorMsg) {
        if (!isAdded())
            return;
        listView.finishLoading();
    }

    @Override
    public void onServersLoaded(final McOnlineServerEntityRespone result) {
        if (!isAdded())
            return;
        listView.finishLoading();
        // A null result or a null server list sets hasMore false and leaves the rows as they are.
        if (result == null || result.servers == null) {
            hasMore = false;
        } else {
            listView.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);
            hasMore = false;
            // Appends instead of replacing, so a repeated request after a retry tap adds its rows
            // after the ones already shown.
            servers.addAll(result.servers);
            serverAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isCanceled() {
        // Reports the request as cancelled once the fragment is no longer added.
        return !isAdded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.net_search_list_fragment, null);
    }

    @Override
    public void onLoadMore() {
        loadServers();

    }

    /**
     * When hasMore is false it shows a toast and ends the spinner. When offline it shows a network
     * toast and, only if nothing is loaded, the connect layout. Otherwise it sends a request whose
     * reply comes back through onServersLoaded or onLoadFailed.
     */
    public void loadServers() {
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.finishLoading();
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            showConnectNetToast();
            if (servers.size() == 0) {
                listView.setVisibility(View.GONE);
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
        ApiClient.getInstance().loadServers(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        listView = (LoadMoreListview) getView().findViewById(R.id.list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        serverAdapter = new ServerAdapter();
        listView.setAdapter(serverAdapter);
        listView.setOnLoadMoreListener(this);

        final ServerListFragment fragment = this;
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the flag lets a retry send a request even after an earlier response
                // set hasMore false.
                fragment.hasMore = true;
                loadServers();
            }
        });
        // The first load starts as soon as the views are wired up.
        loadServers();

    }

    class ServerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return servers.size();
        }

        public McOnlineServerEntity getServer(int position) {
            return servers.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getServer(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and caches its views in a holder only when no recycled view is given.
         * Filling the row is delegated to the holder's bind method.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServerViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.online_list_item, null);

                viewHolder = new ServerViewHolder();
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.playerCountView = (TextView) convertView.findViewById(R.id.count);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.rate);
                viewHolder.tagsLayout = (LinearLayout) convertView.findViewById(R.id.ll_type);
                viewHolder.gameVerView = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ServerViewHolder) convertView.getTag();
            }

            McOnlineServerEntity server = getServer(position);
            // A null entry leaves the row as it was recycled, and binding is skipped.
            if (server != null) {
                viewHolder.bind(activity, server);
            }
            return convertView;
        }

    }
}
