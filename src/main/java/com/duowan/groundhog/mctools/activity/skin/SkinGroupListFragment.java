/*
 * Shows one tab of skin resources as a paged, pull-to-refresh expandable list, with an ad banner,
 * an ad grid and a mixed recommend strip stacked above it as list headers. onActivityCreated
 * builds the views. refreshData then runs from the load hint, pull-to-refresh, load-more or the
 * reconnect button, and requests page number page from an endpoint chosen by tabTitle.
 * onResourcesLoaded merges the result into resourcePages, advances page, inserts a resource ad and
 * expands every group; a first-page load also fetches the recommend strip and both ad feeds.
 * Download broadcasts are registered in onResume, dropped in onPause and onDestroy, and handled by
 * downloadHandler. tabTitle decides which ad ids stay active, so applyTabConfig must follow every
 * change to it.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.selbezo.util.DensityUtil;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.skin.adapter.ResourceAdapter;
import com.duowan.groundhog.mctools.activity.skin.adapter.SkinResourceItem;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.util.DisplayUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.GrapeListview;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the ApiCallback2 for list pages and as the pull-to-refresh and load-more listener, so
 * both network results and list gestures come back to this one instance.
 */
public class SkinGroupListFragment extends MyWalletBuyableFragment implements ResourceCallback,
        PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener,
        ApiCallback2<MapReflashResourceRespones> {
    private final String logTag = "SkinGroupListFragment";
    /**
     * Groups shown by the expandable list, each with a timestamp and its items. Only the first
     * group ever receives the resource ad. The list is cleared when page 1 arrives or when the
     * network is missing.
     */
    private List<MapReflashResource> resourcePages = new ArrayList<MapReflashResource>();
    private ResourceAdapter resourceAdapter;
    private PullToRefreshExpandableListView pullRefreshList;
    private PullToRefreshExpandableListView.MyExpandableListView listView;
    private LinearLayout connectLayout;

    private SkinManager skinCache;
    /**
     * Set from setUserVisibleHint. downloadHandler applies a downloaded skin and shows the success
     * toast only while this is true.
     */
    private boolean visibleToUser;
    private ResourceDownloadBrocast downloadReceiver;
    private DownloadManager downloadManager;
    Activity activity;

    /**
     * Becomes false after an empty page or a failed load, and refreshData then stops with "no more
     * data". onRefresh and the reconnect button set it back to true.
     */
    boolean hasMore = true;
    /**
     * Next page to request. It starts at 1 and is incremented after each non-null response, so
     * page == 1 means a first load or a refresh, and page == 2 right after a response means the
     * first page has just arrived.
     */
    int page = 1;
    /**
     * Maps resource id to title for downloaded skins. onResume rebuilds it from the database,
     * download broadcasts add to it, and it is handed to both adapters.
     */
    Map<Long, String> downloadedTitles = new HashMap<Long, String>();

    /**
     * An ad id of zero or less turns off its loader: loadResourceAd runs only when resourceAdId >
     * 0, and loadBannerAds and loadGridAds return early. These defaults stay in force for any tab
     * that applyTabConfig does not recognise.
     */
    private int resourceAdId = 97;
    private int bannerAdId = 157;
    private int gridAdId = 166;

    String tabTitle; // 标题用于标识当前tab推荐or精品
    ActivityCallback listener;
    private RelativeLayout topBannerLayout; // 列表顶部的附加视图区域

    private View bannerView; // 广告图片视图区
    private GridView bottomAdGrid; // 底部广告
    private AutoScrollViewPager topAdPager; // 上部广告图片
    private LinearLayout adDotLayout;
    private AdGridAdapter bottomAdAdapter;
    private AdPagerAdapter topAdAdapter;
    private RelativeLayout recommendLayout;
    private RelativeLayout bannerContainer; // 广告视图容器
    private RecommendAdapter recommendAdapter;
    private boolean skipAdLoad; // 为true时不加载混排推荐区

    McResourcesDao resourceStore;
    private TextView connectDescView;

    private String channelTitle;

    private ResourceAdDetailEntity adDetail; // 广告条目

    /**
     * Handed to ResourceAdapter and to every recommend item binding. Any message it receives,
     * whatever its content, redraws both lists.
     */
    private Handler notifyHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (resourceAdapter != null) {
                resourceAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Backing list of RecommendAdapter. loadRecommendSection replaces its contents, and the
     * offline path in refreshData clears it.
     */
    private List<ResourceDetailEntity> skinItems = new ArrayList<ResourceDetailEntity>();

    /**
     * Receives messages from ResourceDownloadBrocast. arg1 == -1 shows the failure toast, arg1 ==
     * 1 handles a finished download, and any other value only redraws the lists.
     */
    Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case -1:
                ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_faild);
                break;
            case 1:
                if (visibleToUser) {
                    // A finished download carries "id;title;fileName" in obj. For example
                    // "12;Steve;steve.png" yields id 12, title Steve and file steve.png. A null
                    // obj becomes an empty string, and splitting that gives one empty field, so
                    // values always has at least one entry.
                    String data = msg.obj != null ? msg.obj.toString() : "";
                    String[] values = data.split(";");
                    Long id = null;
                    String title = null;
                    String fileName = null;
                    if (values != null && values.length > 0) {
                        id = StringUtil.parseLongOrDefault(values[0], (Long) null);
                        if (values.length > 1) {
                            title = values[1];
                        }
                        if (values.length > 2) {
                            fileName = values[2];
                        }
                    }
                    // Each step runs only when the fields it needs were present and the id parsed.
                    // A message with only "id;title" records the title but applies no skin.
                    if (id != null && fileName != null) {
                        skinCache.applyVersionSkin(id, fileName);
                    }
                    if (id != null && title != null) {
                        downloadedTitles.put(id, title);
                    }
                    resourceAdapter.setIdNames(downloadedTitles);
                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_success);
                }
                break;
            default:
                break;
            }
            // Both adapters are redrawn after every message, including failures and messages that
            // arrive while the tab is hidden.
            if (resourceAdapter != null) {
                resourceAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        };

    };

    /**
     * Applies the tab configuration at once, so the ad ids and skipAdLoad match the tab before any
     * view is built or any load starts.
     */
    public SkinGroupListFragment(String tabTitle, ActivityCallback listener) {
        this.tabTitle = tabTitle;
        this.listener = listener;
        applyTabConfig();
    }

    /**
     * Used when the system recreates the fragment. tabTitle is then restored from the saved bundle
     * in onActivityCreated, and listener can only be supplied later through setCallback.
     */
    public SkinGroupListFragment() {}

    /**
     * Requests one resource ad for the first group, passing AdTaskLoader the adapter and that
     * group's item list. When the ad is ready and the fragment is still attached, it is stored in
     * adDetail and inserted. The call needs resourcePages to be non-empty because of get(0), and
     * onResourcesLoaded checks this before calling.
     */
    private void loadResourceAd(int id) {
        AdTaskLoader loader = new AdTaskLoader(1);
        loader.loadResourceAd(this, id, resourceAdapter, resourcePages.get(0).getDataItems(),
                new AdTaskLoader.AdCallback() {
            @Override
            public void onAdReady(Object data) {
                if (!isAdded()) {
                    return;
                }
                adDetail = (ResourceAdDetailEntity) data;
                insertResourceAd();
            }
        });

    }

    /**
     * Rebuilds the dot indicator with one dot per ad, highlights the first, and pads each dot by 4
     * dp on both sides. With a single ad the old dots are removed and none are added. A null or
     * empty list leaves the existing dots untouched.
     */
    private void showBannerDots(List<AdInfo> data) {
        if (adDotLayout == null || data == null || data.size() <= 0) {
            return;
        }
        adDotLayout.removeAllViews();
        if (data.size() > 1) {
            for (int i = 0; i < data.size(); i++) {
                ImageView dotview = new ImageView(activity);
                dotview.setImageResource(i == 0 ? R.drawable.dot_orange : R.drawable.dot_gray);
                dotview.setPadding(DensityUtil.dip2px(activity, 4.0F), 0, DensityUtil.dip2px(activity, 4.0F), 0);
                adDotLayout.addView(dotview);
            }
        }
    }

    /**
     * Turns every dot gray and then highlights the one at position. When there are no dots (one
     * ad), nothing happens. A position past the last dot makes getChildAt return null; the
     * exception is caught and printed, and all dots stay gray.
     */
    private void selectDot(int position) {
        try {
            if (adDotLayout != null) {
                int children = adDotLayout.getChildCount();
                if (children > 0) {
                    for (int i = 0; i < children; i++) {
                        ImageView img = (ImageView) adDotLayout.getChildAt(i);
                        img.setImageResource(R.drawable.dot_gray);
                    }
                    ImageView img = (ImageView) adDotLayout.getChildAt(position);
                    img.setImageResource(R.drawable.dot_orange);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "推荐" keeps the default ad ids but sets skipAdLoad. "拓展包" zeroes all three ad ids and also
     * sets skipAdLoad. A null or other title changes nothing, so skipAdLoad keeps its false
     * default and that tab loads the recommend strip.
     */
    private void applyTabConfig() {
        if (tabTitle != null && tabTitle.equals("推荐")) {
            resourceAdId = 97;
            skipAdLoad = true;
            bannerAdId = 157;
            gridAdId = 166;
        } else if (tabTitle != null && tabTitle.equals("拓展包")) {
            resourceAdId = 0;
            skipAdLoad = true;
            bannerAdId = 0;
            gridAdId = 0;
        }
    }

    /**
     * Inflates a fresh recommend strip and replaces recommendAdapter on each call. The adapter
     * that is notified afterwards is therefore always the one bound to the newest strip.
     */
    private View createRecommendView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.map_resource_recommend_layout, null);
        GrapeListview list = (GrapeListview) view.findViewById(R.id.item_list);
        recommendAdapter = new RecommendAdapter();
        list.setAdapter(recommendAdapter);
        return view;
    }

    /**
     * Chooses the endpoint from the tab title and passes page and this instance. Results therefore
     * arrive in onResourcesLoaded or onLoadFailed below.
     */
    private void requestResources() {
        if (tabTitle != null && tabTitle.equals("推荐")) {
            ApiClient.getResourceApi().loadRecommendList(McResourceBaseTypeEnums.Skin.getCode(), page, this);
        } else if (tabTitle != null && tabTitle.equals("拓展包")) {
            ApiClient.getResourceApi().loadExpansionPackList(McResourceBaseTypeEnums.Skin.getCode(), page, this);
        } else {
            ApiClient.getResourceApi().loadResourceList(page, McResourceBaseTypeEnums.Skin.getCode(), "", null, this);
        }
    }

    /**
     * Puts adDetail into the first group once. The call does nothing when there is no ad or when
     * the same object is already in that group.
     */
    private void insertResourceAd() {
        if (adDetail == null) {
            return;
        }
        if (resourcePages.size() > 0 && resourcePages.get(0).getDataItems().contains(adDetail)) {
            return;
        }
        // Example: the first group has 10 items and position is 3, so the ad becomes the fourth
        // item. If that group is too short but more groups exist, the ad goes to the end of the
        // first group. With no groups, or a single short group, nothing is inserted.
        if (resourcePages.size() > 0 && resourcePages.get(0).getDataItems().size() > adDetail.position) {
            resourcePages.get(0).getDataItems().add(adDetail.position, adDetail);
        } else if (resourcePages.size() > 1) {
            resourcePages.get(0).getDataItems().add(adDetail);
        } else {
            return;
        }
        resourceAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the shared banner view, hidden, with the auto-scrolling pager on top and the ad grid
     * below. It is not attached here: whichever ad loader succeeds first adds it to
     * bannerContainer. The pager height is one sixth of the screen height, so a 1920 px tall
     * screen gives 320 px.
     */
    private View createBannerView() {
        RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels / 6);
        bannerView = LayoutInflater.from(activity).inflate(R.layout.community_top_banner_item_layout, null);
        bannerView.setVisibility(View.GONE);
        topAdPager = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);
        adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);
        bottomAdGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        }
        bottomAdAdapter = new AdGridAdapter(activity);
        bottomAdGrid.setAdapter(bottomAdAdapter);
        // Only grid ads with a non-blank orgUrl react to a click. Such a click logs an event named
        // with the ad name, records the start and opens the URL.
        bottomAdGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdInfo ia = (AdInfo) bottomAdAdapter.getItem(position);
                if (ia != null && !StringUtil.isBlank(ia.getOrgUrl())) {
                    StatisticsUtil.onEvent(activity, "map_hot_list_ad_txt_link/" + ia.getName(),
                            "map_hot_list_ad_txt_link");
                    GameUtils.setMcResourceStart(activity, 2, ia.getId(), 300, 1);
                    UiUtil.openUrl((Context) activity, ia.getOrgUrl());
                }
            }

        });
        // The pager cycles every 4 seconds and stops while touched. DotSelectCallback receives the
        // real ad index of each page that is selected.
        topAdAdapter = new AdPagerAdapter(activity, channelTitle, topAdPager, new DotSelectCallback());
        topAdPager.setLayoutParams(Params);
        topAdPager.setAdapter(topAdAdapter);
        topAdPager.setInterval(4000);
        topAdPager.setCycle(true);
        topAdPager.setBorderAnimation(true);
        topAdPager.setStopScrollWhenTouch(true);
        topAdPager.setSlideBorderMode(1);
        return bannerView;
    }

    /**
     * 合并上一次的资源数据
     * 
     * @param models
     */
    public List<MapReflashResource> mergeLastPage(List<MapReflashResource> models) {
        // Joins a continuation of the last stored group. For example, stored [A(t1), B(t2)] and
        // incoming [C(t2), D(t3)] leave resourcePages as [A] and models as [B+C(t2), D], and the
        // caller's addAll then restores [A, B+C, D]. B's own list object is extended. An empty
        // models list or a null timestamp throws; the exception is caught and printed, and models
        // is returned unchanged.
        try {
            if (resourcePages != null && resourcePages.size() > 0) {
                String lastTimestamp = resourcePages.get(resourcePages.size() - 1).getTimestamp();
                if (lastTimestamp.equals(models.get(0).getTimestamp())) {
                    List<ResourceDetailEntity> resources = resourcePages.get(resourcePages.size() - 1)
                            .getDataItems();
                    resources.addAll(models.get(0).getDataItems());
                    models.remove(0);
                    resourcePages.remove(resourcePages.size() - 1);
                    MapReflashResource model = new MapReflashResource();
                    model.setTimestamp(lastTimestamp);
                    model.setDataItems(resources);
                    models.add(0, model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Ends every loading indicator and sets hasMore to false. From then on load-more only shows
     * "no more data", until onRefresh or the reconnect button resets the flag.
     */
    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        hasMore = false;
        listView.hideFooter();
        listView.finishLoadMore();
        pullRefreshList.onRefreshComplete();
    }

    /**
     * Redraws both lists whenever the wallet buy controller asks for a UI refresh.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController client) {
        if (resourceAdapter != null) {
            resourceAdapter.notifyDataSetChanged();
        }
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignored once the fragment is detached. A null response only sets hasMore to false and hides
     * the footer.
     */
    @Override
    public void onResourcesLoaded(MapReflashResourceRespones response) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (response != null) {
            // On the first page old groups are dropped and the pull-to-refresh header is closed.
            // On later pages the header is left alone.
            if (page == 1) {
                resourcePages.clear();
                pullRefreshList.onRefreshComplete();
            }
            ++page;
            // hasMore depends only on whether this response held any groups. A page with groups
            // always allows one more request.
            if (response.getAllData().size() > 0) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            mergeLastPage(response.getAllData());
            resourcePages.addAll(response.getAllData());
            // 加载资源广告
            if (page == 2 && resourcePages.size() > 0 && resourcePages.get(0) != null
                    && resourcePages.get(0).getDataItems() != null) {
                if (resourceAdId > 0) {
                    loadResourceAd(resourceAdId);
                    loadResourceAd(178);
                }
            }
            resourceAdapter.setItems(resourcePages);
            // After onRefresh has reset adDetail to null, this is a no-op. On later pages the ad
            // is already in the first group, so the contains check skips it.
            insertResourceAd();
            resourceAdapter.notifyDataSetChanged();
            expandAllGroups();
        } else {
            hasMore = false;
        }
        listView.hideFooter();
        listView.finishLoadMore();

    }

    /**
     * A null argument array throws. Otherwise the first element is cast to ActivityCallback; an
     * empty array or a wrong type is printed and listener keeps its previous value.
     */
    @Override
    public void setCallback(Object... objs) {
        if (objs == null) {
            throw new RuntimeException("Invalid arguments!");
        }
        try {
            listener = (ActivityCallback) objs[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the fragment as finished once it is no longer added to its activity.
     */
    @Override
    public boolean isFinished() {
        return !isAdded();
    }

    /**
     * Starts a load only when bHintFirst is false, and always returns true.
     */
    @Override
    public boolean onLoadHint(boolean bHintFirst) {
        if (!bHintFirst) {
            showLoading();
            refreshData();
        }
        return true;
    }

    /**
     * Passed as the flags argument of registerReceiver on API 33 and newer, where that overload
     * exists. Older versions use the two-argument form.
     */
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    private void registerDownloadReceiver(ResourceDownloadBrocast receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Clears the field after unregistering. A second call (onPause followed by onDestroy)
     * therefore does nothing, and the next onResume registers a new receiver.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Runs only for tabs without skipAdLoad. A non-empty result replaces the strip in
     * recommendLayout and the contents of skinItems. An empty result or a failure leaves the
     * current strip as it is.
     */
    public void loadRecommendSection() {
        if (skipAdLoad) {
            return;
        }
        ApiClient.getResourceApi().loadMixedRecommend(McResourceBaseTypeEnums.Skin.getCode(), 1,
                new ApiCallback2<MapReflashResource>() {
            @Override
            public void onResourcesLoaded(MapReflashResource response) {
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.getDataItems() != null && response.getDataItems().size() > 0) {
                    if (recommendLayout.getChildCount() > 0) {
                        recommendLayout.removeAllViews();
                    }
                    recommendLayout.addView(createRecommendView());
                    // The header goes into topBannerLayout only while that layout is empty and
                    // hasResources() holds, so repeated loads never stack more than one header.
                    if (topBannerLayout.getChildCount() == 0 && hasResources()) {
                        topBannerLayout.addView(createMoreHeader(), new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    skinItems.clear();
                    skinItems.addAll(response.getDataItems());
                    recommendAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMsg) {

            }

            @Override
            public boolean isFinished() {
                return !isAdded();
            }
        });
    }

    // begin to refresh data.....
    public void refreshData() {
        // With hasMore false this only ends the loading indicators and shows the no-more-data
        // toast. Otherwise it hides the offline panel and either shows the offline state or
        // requests page number page.
        if (!hasMore) {
            showToast(R.string.no_more_data);
            hideLoading();
            listView.hideFooter();
            listView.finishLoadMore();
            showToast(R.string.no_more_data);
            return;
        }
        connectLayout.setVisibility(View.GONE);

        // Network unavailable
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            // When offline, every list is emptied so that no stale data shows behind the reconnect
            // panel, and the refresh indicator is closed.
            skinItems.clear();
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
            resourcePages.clear();
            resourceAdapter.notifyDataSetChanged();
            pullRefreshList.onRefreshComplete();
            hideLoading();

            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            // 显示重连按钮
            View btnConnect = getView().findViewById(R.id.btn_conect);
            btnConnect.setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        } else {
            // network available
            requestResources();
            // The recommend strip and both ad feeds load only with the first page, not on
            // load-more.
            if (page == 1) {
                loadRecommendSection();
                loadBannerAds();
                loadGridAds();
            }
        }
    }

    /**
     * Called after each page so that new groups open. They stay open because group clicks are
     * consumed in onActivityCreated.
     */
    public void expandAllGroups() {
        for (int i = 0; i < resourceAdapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Does nothing when gridAdId is zero or less. A non-empty result sets one grid column per ad,
     * so all ads sit in one row; for example 4 ads give 4 columns. Any other outcome hides only
     * the grid.
     */
    public void loadGridAds() {
        if (gridAdId <= 0) {
            return;
        }
        ApiClient.getAdApi().loadAds(gridAdId, new ApiCallback<AdResult>() {

            @Override
            public void onResponse(ApiResponse<AdResult> response) {
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().getData() != null
                        && bottomAdAdapter != null && response.getResult().getData().size() > 0) {
                    // bannerView is shared with the banner loader, and a view can have only one
                    // parent, so it is attached only while the container is still empty.
                    if (bannerContainer.getChildCount() == 0) {
                        bannerContainer.addView(bannerView);
                    }
                    bannerView.setVisibility(View.VISIBLE);
                    bottomAdGrid.setVisibility(View.VISIBLE);
                    bottomAdAdapter.setAds(response.getResult().getData());
                    bottomAdGrid.setNumColumns(bottomAdAdapter.getCount());
                    bottomAdAdapter.notifyDataSetChanged();
                } else {
                    bottomAdGrid.setVisibility(View.GONE);
                }

            }

            @Override
            public void onLoadFailed(int errorCode, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                bottomAdGrid.setVisibility(View.GONE);
            }

            @Override
            public boolean isFinished() {
                return !isAdded();
            }
        });
    }

    /**
     * Does nothing when bannerAdId is zero or less. topAdAdapter.setAds ignores an empty list, so
     * in that case the pager keeps its old pages while the banner is hidden.
     */
    public void loadBannerAds() {
        if (bannerAdId <= 0) {
            return;
        }
        ApiClient.getAdApi().loadAds(bannerAdId, new ApiCallback<AdResult>() {

            @Override
            public void onResponse(ApiResponse<AdResult> response) {
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().getData() != null) {
                    topAdAdapter.setAds(response.getResult().getData());
                    if (topAdPager != null && response.getResult().getData() != null
                            && response.getResult().getData().size() > 0) {
                        if (response.getResult().getData().size() > 1) {
                            // With several ads, page 0 holds a copy of the last ad, so page 1 is
                            // chosen to start on the first real ad.
                            topAdPager.setCurrentItem(1);
                        }
                        if (bannerContainer.getChildCount() == 0) {
                            bannerContainer.addView(bannerView);
                        }
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                        showBannerDots(response.getResult().getData());
                    } else {
                        bannerView.setVisibility(View.GONE);
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                    }
                } else {
                    bannerView.setVisibility(View.GONE);
                    bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMsg) {
                if (!isAdded()) {
                    return;
                }
                bannerView.setVisibility(View.GONE);
                bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }

            @Override
            public boolean isFinished() {
                return !isAdded();
            }
        });
    }

    // inner classes...

    class DotSelectCallback implements Callback {
        /**
         * params[0] is the dot index passed by AdPagerAdapter.onPageSelected. It is converted
         * through its string form and then highlighted.
         */
        @Override
        public void invoke(Object... params) {
            if (params != null) {
                Integer pos = Integer.valueOf(params[0].toString());
                if (pos != null) {
                    selectDot(pos);
                }
            }
        }
    }

    /**
     * Reads the fragment's skinItems directly. Changing that list's contents and notifying is
     * enough to redraw the strip.
     */
    class RecommendAdapter extends BaseAdapter {
        public ResourceDetailEntity getResource(int position) {
            return skinItems == null ? null : skinItems.get(position);
        }

        @Override
        public int getCount() {
            return skinItems == null ? 0 : skinItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getResource(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SkinResourceItem viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.skin_download_recommend_item, null);
                viewHolder = new SkinResourceItem();
                viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
                viewHolder.initViews(convertView);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (SkinResourceItem) convertView.getTag();
            }
            ResourceDetailEntity detail = getResource(position);
            // The icon is resized on every bind because a recycled row may have been sized for the
            // other type: 70x70 dp for skins and 110x65 dp for everything else.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.iconView.getLayoutParams();
            if (detail.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode()) {
                params.width = DisplayUtil.dpToPx(getActivity(), 70.0F);

                params.height = DisplayUtil.dpToPx(getActivity(), 70.0F);
            } else {
                params.width = DisplayUtil.dpToPx(getActivity(), 110.0F);
                params.height = DisplayUtil.dpToPx(getActivity(), 65.0F);
            }

            try {
                // Binds with the shared skinCache, notifyHandler and downloadedTitles. An
                // exception is printed, so one bad item leaves its row unbound instead of breaking
                // the list.
                viewHolder.bindExpanded(activity, SkinGroupListFragment.this, false, detail, skinCache,
                        notifyHandler, downloadedTitles, null, false, position, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Stores the list passed to setAds without copying it. The caller must call
     * notifyDataSetChanged afterwards.
     */
    class AdGridAdapter extends BaseAdapter {
        private Activity activity;
        private List<AdInfo> ads;

        public AdGridAdapter(Activity activity) {
            super();
            this.activity = activity;
        }

        public void setAds(List<AdInfo> ads) {
            this.ads = ads;
        }

        @Override
        public int getCount() {
            return ads == null ? 0 : ads.size();
        }

        @Override
        public Object getItem(int position) {
            return ads == null ? null : ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemHolder gih;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_top_grid_view, null);
                gih = new GridItemHolder();
                gih.image = (ImageView) convertView.findViewById(R.id.tag_image);
                gih.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(gih);
            } else {
                gih = (GridItemHolder) convertView.getTag();
            }
            try {
                AdInfo ai = (AdInfo) getItem(position);
                if (ai != null) {
                    ImageLoader.loadImage(activity, ai.getImgUrl(), gih.image);
                    gih.title.setText(ai.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class GridItemHolder {
            ImageView image;
            TextView title;
        }
    }

    /**
     * Wraps the ads with one extra page at each end so the pager can loop. For ads [a, b, c] the
     * views are [c, a, b, c, a], giving a count of 5. When an end page is reached, onPageSelected
     * jumps without animation to its real twin.
     */
    class AdPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private Activity context;
        private List<AdInfo> ads = new ArrayList<AdInfo>();
        private LinkedList<View> views = new LinkedList<View>();
        private ViewPager pager;
        private Callback pageClickListener;

        private String source;

        public AdPagerAdapter(Activity context, String source, ViewPager pager, Callback cb) {
            this.context = context;
            this.pager = pager;
            this.pageClickListener = cb;
            this.source = source;
            pager.setOnPageChangeListener(this);
        }

        /**
         * Lays out the last ad, then every ad, then the first ad. With no ads the old views are
         * kept, and the adapter is notified either way.
         */
        private void rebuildViews() {
            if (ads.size() > 0) {
                views.clear();
                addAdView(ads.get(ads.size() - 1));
                for (AdInfo ai : ads) {
                    addAdView(ai);
                }
                addAdView(ads.get(0));
            }
            notifyDataSetChanged();
        }

        /**
         * Maps a pager position to an ad: position 0 gives the last ad and position p gives ads[p
         * - 1]. A position with no matching ad throws; the exception is caught and printed, and
         * null is returned.
         */
        public AdInfo getAd(int position) {
            try {
                if (position == 0) {
                    return ads.get(ads.size() - 1);
                } else {
                    return ads.get(position - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Each page is a new ImageView whose view id is set to the ad id, with its image loaded
         * from imgUrl and stretched to fill.
         */
        public void addAdView(AdInfo ai) {
            final String imgUrl = ai.getImgUrl();
            int id = ai.getId();
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setId(id);
            ImageLoader.loadImage(context, imgUrl, iv);
            views.add(iv);
        }

        /**
         * A null or empty list is ignored. Otherwise the ads are copied into this adapter's own
         * list and every page is rebuilt.
         */
        public void setAds(List<AdInfo> ads) {
            if (ads != null && ads.size() > 0) {
                this.ads.clear();
                this.ads.addAll(ads);
                rebuildViews();
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Reuses the prebuilt view for this position and attaches a fresh click listener each
         * time. Only ads with a non-blank orgUrl react to a click.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final View view = views.get(position);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AdInfo ad = getAd(position);
                    if (ad != null && !StringUtil.isBlank(ad.getOrgUrl())) {
                        StatisticsUtil.onEvent(context, "map_hot_list_ad_image_link/" + ad.getName(),
                                "map_hot_list_ad_image_link");
                        GameUtils.setMcResourceStart(context, 2, ad.getId(), 300, 1);
                        UiUtil.openUrl((Context) context, ad.getOrgUrl());
                    }
                }
            });

            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Example with 3 ads: selecting page 0 jumps to page 3 and reports dot 2, and selecting
         * page 4 jumps to page 1 and reports dot 0. Pages 1 to 3 report dots 0 to 2 unchanged.
         */
        @Override
        public void onPageSelected(int pos) {
            int total = views.size();
            int currpos = pos;
            if (total > 1) {
                if (pos < 1) {
                    currpos = ads.size();
                    pager.setCurrentItem(currpos, false);
                } else if (pos > ads.size()) {
                    pager.setCurrentItem(1, false);
                    currpos = 1;
                }
            }
            if (this.pageClickListener != null && currpos >= 1) {
                pageClickListener.invoke(currpos - 1);
            }
        }
    }

    /**
     * A full reload: it starts again from page 1, re-enables loading, and forgets the old resource
     * ad so that a new one can be inserted.
     */
    @Override
    public void onRefresh() {
        page = 1;
        adDetail = null;
        hasMore = true;

        refreshData();
    }

    /**
     * Continues from the current page. refreshData stops at once when hasMore is false.
     */
    @Override
    public void onLoadMore() {
        refreshData();
    }

    /**
     * The host must be a SkinManagerActivity, or the cast fails. A restored tabTitle is reapplied
     * before any load starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            tabTitle = savedInstanceState.getString("mTabTitle");
            applyTabConfig();
        }

        activity = (SkinManagerActivity) this.getActivity();
        skinCache = new SkinManager(this.getActivity());
        skinCache.init();
        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        pullRefreshList = (PullToRefreshExpandableListView) getView().findViewById(R.id.item_list);
        resourceAdapter = new ResourceAdapter(activity, this, skinCache, this.notifyHandler);

        listView = pullRefreshList.getrefreshableView();

        // 添加广告banner区,默认是隐藏的
        createBannerView();
        bannerContainer = new RelativeLayout(activity);
        listView.addHeaderView(bannerContainer);

        // 初始化一个混排推荐的排版,默认隐藏
        recommendLayout = new RelativeLayout(activity);
        listView.addHeaderView(recommendLayout);

        topBannerLayout = new RelativeLayout(activity);
        listView.addHeaderView(topBannerLayout);

        // Returning true consumes group clicks, so groups cannot be collapsed by tapping.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                return true;
            }
        });
        // Notifies listener on every touch. Returning false lets pull-to-refresh still handle the
        // event.
        pullRefreshList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (listener != null) {
                    listener.onCallback();
                }
                return false;
            }
        });

        pullRefreshList.setOnRefreshListener(this);

        listView.setOnLoadMoreListener(this);

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // 获取渠道号
        appChannel = SettingsStore.getPackerChannel((Context) this.activity);
        pendingReload = false;
        // The reconnect button re-enables loading but keeps the current page, so it retries the
        // page that was last requested.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasMore = true;
                refreshData();
            }
        });

        resourceStore = new McResourcesDao(activity);
        // The adapter is set only after all headers are added, which older ListView versions
        // require.
        listView.setAdapter(resourceAdapter);

    }

    String appChannel;
    boolean pendingReload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resources_group_list_fragment, null);

    }

    /**
     * Unregisters again in case onPause did not run. unregisterDownloadReceiver makes a repeated
     * call harmless.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    /**
     * page is one past the last page loaded, so page - 1 is reported as the last page reached.
     * Example: two pages loaded leaves page at 3, which reports 2. The field itself is kept.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (tabTitle == null) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            // Only the "精品" and "推荐" tabs report the last page reached. Other tabs send nothing.
            if (tabTitle.equals("精品")) {
                StatisticsUtil.onEvent(getActivity(), "res_skin_end_page", "res_skin_boutique", String.valueOf(page - 1));
            } else if (tabTitle.equals("推荐")) {
                StatisticsUtil.onEvent(getActivity(), "res_skin_end_page", "res_skin_recommend", String.valueOf(page - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The pager's auto-scroll is stopped while paused. A failure, such as the pager not having
     * been built yet, is printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
        try {
            topAdPager.stopAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts auto-scroll, rebuilds downloadedTitles from the local store, registers the download
     * receiver if none is registered, reloads skin preferences and redraws both lists. Any
     * exception is printed, and the steps after it are skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            topAdPager.startAutoScroll();
            downloadedTitles.clear();
            List<McResources> res = null;
            // The source of the downloaded list depends on the game install type.
            if (GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                res = resourceStore.listByBaseType(2);
            } else {
                res = resourceStore.listByBaseTypeFromSource(2);
            }
            if (res != null) {
                for (McResources r : res) {
                    downloadedTitles.put(r.getId(), r.getTitle());
                }
            }
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
                registerDownloadReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_SKIN"));
            }
            resourceAdapter.setIdNames(downloadedTitles);
            skinCache.loadPreferences();
            if (resourceAdapter != null) {
                resourceAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves tabTitle under "mTabTitle", which onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mTabTitle", tabTitle);
    }

    /**
     * Records visibility for downloadHandler. A statistics event is sent only when the "推荐" tab
     * becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (!isVisibleToUser) {
            return;
        } else {
            if (tabTitle != null && tabTitle.equals("推荐")) {
                StatisticsUtil.onEvent((Context) getActivity(), "res_map_recommend", (Map) null);
            }
        }
    }

}
