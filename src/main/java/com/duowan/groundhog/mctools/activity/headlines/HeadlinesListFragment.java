/*
 * Shows one paged list of headline items fetched from a URL, with pull-to-refresh, load-more and
 * ads either as a banner header or inside the list. The URL sets the grid column count and the ad
 * mode, both in the constructor and again when the URL is restored from saved state. The first
 * load does not start in onActivityCreated: becoming visible or resuming schedules setupAdapter
 * after a short delay, and setupAdapter builds the adapter once, wires the listeners and calls
 * loadData. Each successful response advances page, so page 2 after a response marks the first
 * page, which replaces the item list and may add an ad. Errors and short pages clear hasMore, and
 * only a refresh or the retry button set it again.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.headlines.ga.GridAdapter;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesListFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener,
        PullToRefreshListView.LoadMoreListener, ApiCallback2<HeadlineItemsListEntity> {
    private PullToRefreshListView refreshListView;
    private PullToRefreshListView.MyListView listView;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    /**
     * Number of grid columns passed to the adapter: 3 when the URL contains "/cgrid/", otherwise
     * 1.
     */
    private int cols = 1;
    /**
     * False after an error or after a page of fewer than 20 items; loadData then shows a toast
     * instead of sending a request.
     */
    private boolean hasMore = true;
    /**
     * Next page to request, starting at 1; onSuccess increments it, so it is 2 after the first
     * response.
     */
    private int page = 1;
    private Activity activity;
    private String url;
    private GridAdapter adapter;
    /**
     * Stops scheduleAdapterSetup from posting twice; it is set true there, and only
     * onActivityCreated sets it back to false.
     */
    private boolean loading = false;
    private int baseType;
    // "/70-" 地址为 70，其余为 76
    private int mode = 70;
    private RelativeLayout headerLayout;
    /**
     * Backing list handed to the adapter; the first page replaces its contents and later pages
     * append to it.
     */
    private List<HeadlineEntity> items = new ArrayList<HeadlineEntity>();

    public HeadlinesListFragment() {
    }

    /**
     * Derives columns and ad mode from the URL, e.g. ".../cgrid/70-1" gives cols 3 and mode 70,
     * while a blank URL keeps cols 1 and gives mode 76.
     */
    public HeadlinesListFragment(String url) {
        this.url = url;
        if (!StringUtil.isBlank(url) && url.contains("/cgrid/")) {
            cols = 3;
        }
        if (!StringUtil.isBlank(url) && url.contains("/70-")) {
            mode = 70;
        } else {
            mode = 76;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.headlines_list_fragment, null);
        // Any failure while tinting is swallowed, so the view is still returned with its layout
        // colours.
        try {
            if (isReadwVideoBg()) {
                int color = videoBgColor();
                v.setBackgroundColor(color);
                View mapList = v.findViewById(R.id.map_list);
                if (mapList != null) {
                    mapList.setBackgroundColor(color);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return v;
    }

    /**
     * 作者列表和 /article/10 列表页使用单独的背景色
     */
    private boolean isReadwVideoBg() {
        if (url == null) {
            return false;
        }
        return url.contains("readwAuthor=") || url.contains("/article/10");
    }

    private int videoBgColor() {
        try {
            // Looks up bg_color_new by name in the host activity's package, or in the app package
            // when no activity is attached.
            int bgNew = getResources().getIdentifier("bg_color_new", "color", getActivity() == null ? "com.duowan.groundhog.mctools" : getActivity().getPackageName());
            // getIdentifier returns 0 when the color resource does not exist, so 0xfffffbe9 is used
            // then, as well as when the lookup throws.
            return bgNew == 0 ? 0xfffffbe9 : getResources().getColor(bgNew);

        } catch (Throwable th) {
            return 0xfffffbe9;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears paging and adapter state so that setupAdapter builds a new adapter for the views
        // looked up below.
        loading = false;
        adapter = null;
        page = 1;
        hasMore = true;
        items.clear();
        showLoading();
        activity = getActivity();
        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        listView = refreshListView.getrefreshableView();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        if (savedInstanceState != null) {
            // A URL passed to the constructor wins; the saved one is used only when none was
            // passed, as with the no-argument constructor.
            if (StringUtil.isBlank(this.url)) {
                this.url = savedInstanceState.getString("url");
                if (!StringUtil.isBlank(this.url)) {
                    cols = this.url.contains("/cgrid/") ? 3 : 1;
                    mode = this.url.contains("/70-") ? 70 : 76;
                }
            }
            baseType = savedInstanceState.getInt("baseType", -1);
            page = 1;
        }
        // Mode 76 gets a banner as a list header; mode 70 instead gets an ad inside the list in
        // onSuccess after the first page.
        if (mode == 76)
            addHeaderAd();
    }

    private void addHeaderAd() {
        headerLayout = new RelativeLayout(activity);
        listView.addHeaderView(headerLayout);
        AdTaskLoader adLoader = new AdTaskLoader();
        adLoader.loadBannerAd(this, activity, mode, headerLayout, 67, 10, 10, 10, 0, 10.0F);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A blank URL is not saved, so a restore leaves cols at 1 and mode at 70 from the field
        // initializers.
        if (!StringUtil.isBlank(this.url))
            outState.putString("url", this.url);
        outState.putInt("baseType", baseType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // This can run before onActivityCreated; scheduleAdapterSetup then returns early
            // because activity is still null.
            scheduleAdapterSetup();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Only a visible page starts setup, so pages kept off screen do not fetch until they
            // are shown.
            if (getUserVisibleHint() && isAdded()) {
                scheduleAdapterSetup();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setupAdapter() {
        try {
            if (isAdded()) {

                // The adapter and its listeners are built once per view; later calls only rebind
                // the retry button and load again.
                if (adapter == null) {
                    adapter = new GridAdapter(activity, "");
                    adapter.setColumns(cols);
                    if (isReadwVideoBg()) {
                        adapter.readwRowBg = videoBgColor();
                    }
                    listView.setAdapter(adapter);
                    listView.setOnLoadMoreListener(this);
                    refreshListView.setOnRefreshListener(this);
                }
                getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry clears the no-more flag but keeps page, so it requests the same
                        // next page again.
                        hasMore = true;
                        loadData();
                    }
                });

                loadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void scheduleAdapterSetup() {

        // Returns without posting if a setup is already scheduled or done, or if onActivityCreated
        // has not yet stored the activity.
        if (loading || activity == null) {
            return;
        }
        loading = true;
        // Waits 100 ms, then runs setupAdapter on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupAdapter();
                    }
                });
            }
        }, 100);

    }

    public void loadData() {
        // With no more pages the footer and the loading indicator are still cleared, so the list
        // does not stay in a loading state.
        if (!hasMore) {
            showToast(R.string.no_more_data);
            listView.resetLoadMore();
            listView.hideFooter();
            hideLoading();
            return;
        }
        // When offline, the list is hidden behind the connect layout, whose button calls loadData
        // again.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            showConnectNetToast();
            hideLoading();
            refreshListView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null)
                connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
            return;
        }
        // Requests 20 items per page; onSuccess treats a full page of 20 as a sign that more
        // exist.
        ApiClient.getHeadlineApi().loadHeadlineList(page, url, 20,
                this);
    }

    @Override
    public void onLoadMore() {
        loadData();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts at page 1; the response then clears the old items because page
        // becomes 2.
        page = 1;
        hasMore = true;
        loadData();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (isAdded()) {
            // After an error, load-more only shows the no-more toast until a refresh or a retry.
            hasMore = false;
            listView.resetLoadMore();
            listView.hideFooter();
            refreshListView.setVisibility(View.VISIBLE);
            refreshListView.onRefreshComplete();
            hideLoading();
        }

    }

    @Override
    public boolean shouldStop() {
        return !isAdded();
    }

    @Override
    public void onSuccess(HeadlineItemsListEntity res) {
        if (isAdded()) {
            listView.resetLoadMore();
            listView.hideFooter();
            hideLoading();
            if (res != null) {
                refreshListView.setVisibility(View.VISIBLE);
                connectLayout.setVisibility(View.GONE);
                // A page of at least 20 items keeps paging on; e.g. 20 items set hasMore true and
                // 13 set it false.
                if (res.getItems().size() >= 20) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }
                // Incremented before the check, so page 2 here means the first page has just
                // arrived.
                page++;
                if (page == 2) {
                    refreshListView.onRefreshComplete();
                    items.clear();
                }

                items.addAll(res.getItems());
                adapter.setItems(items);
                // 首页加载完成后插入广告
                if (page == 2 && mode == 70) {
                    // The ad goes at position 2 when the list has more than two items; otherwise
                    // -1 is passed as the position.
                    if (items.size() > 2) {
                        AdTaskLoader adLoader = new AdTaskLoader();
                        adLoader.loadHeadlineAdAt(this, mode, adapter, items, 2);
                    } else {
                        new AdTaskLoader().loadHeadlineAdAt(this, mode, adapter, items, -1);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

    }
}
