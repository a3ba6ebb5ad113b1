/*
 * Shows a pull-to-refresh list of headlines under a rotating banner header. The second header
 * depends on code: a category filter when code is "sp", otherwise an ad header. Pages come from
 * ApiClient with this fragment as the callback. onSuccess advances page, and when the first page
 * arrives it clears the list and loads banner recommendations. hasMore gates load-more and is set
 * when a response has at least 20 items. url, bannerUrl and code come from the constructor and are
 * kept across recreation through the saved instance state, and the first load waits for
 * onLoadHint.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.BannerPagerAdapter;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.headlines.ga.GridAdapter;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.ArticalSubTypeItemsEntity;
import com.selbezo.model.entity.HeadlineAdEntity;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.McResourceRecommendItems;
import com.selbezo.model.entity.McResourceRecommendResult;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻列表与攻略列表
 */
public class HeadlinesFragment extends DelayedHintFragment implements VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener, ApiCallback2<HeadlineItemsListEntity> {
    private PullToRefreshListView pullListView;
    private PullToRefreshListView.MyListView listView;
    private LinearLayout emptyLayout;
    private TextView connectDescView;
    private Activity activity;
    /**
     * Next page to request. It is reset to 1 on refresh or a filter change and incremented after
     * each successful response.
     */
    private int page = 1;
    private String url;
    private String bannerUrl;
    private String code;
    /**
     * Category code sent with "sp" requests. It starts at "67", is set back to "67" when the first
     * filter option is chosen, and "67" is also the parent code passed to loadSubTypes.
     */
    private String typeCode = "67";
    /**
     * False blocks load-more requests. Set from each response's size, cleared on error and forced
     * true on a filter change.
     */
    private boolean hasMore;
    private int pageSize = 64;
    private GridAdapter adapter;
    private AutoScrollViewPager bannerPager;
    private BannerPagerAdapter bannerAdapter;
    private LayoutInflater inflater;
    private LinearLayout adDotLayout;
    /**
     * Backing list handed to the adapter; cleared when a first page arrives so that a refresh
     * replaces its contents.
     */
    private List<HeadlineEntity> headlines = new ArrayList<HeadlineEntity>();
    /**
     * Ad item that insertAdEntity places at its position; reset to null on refresh, restore and
     * filter change.
     */
    private HeadlineAdEntity adEntity;
    /**
     * Banner header root. When it is set, the ad header is added inside it instead of as a
     * separate list header.
     */
    private View bannerView;
    // version related widgets
    private VersionChooseDialog versionDialog;
    private Button versionButton;
    /**
     * The first entry is "全部", followed by one entry per loaded sub type in the same order, so a
     * dialog index i > 0 maps to subTypes.get(i - 1).
     */
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private List<ArticalSubTypeItemsEntity> subTypes;
    // ad related widget
    private AdInfo adInfo = null;
    private ImageView adImage = null;

    public HeadlinesFragment() {
        super();
    }

    /**
     * These three values drive every request; onSaveInstanceState stores them so they can be
     * restored.
     */
    public HeadlinesFragment(String url, String bannerUrl, String code) {
        super();
        this.url = url;
        this.bannerUrl = bannerUrl;
        this.code = code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.headlines_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading is shown and the list hidden until the first response or error makes it visible.
        showLoading();
        activity = this.getActivity();
        pullListView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
        listView = pullListView.getrefreshableView();
        pullListView.setVisibility(View.GONE);
        emptyLayout = (LinearLayout) getView().findViewById(R.id.connect);
        // Values are only restored when url is blank, which is the case after the no-argument
        // constructor recreates the fragment.
        if (savedInstanceState != null && StringUtil.isBlank(url)) {// 恢复保存的数据信息
            url = savedInstanceState.getString("url");
            bannerUrl = savedInstanceState.getString("bannerUrl");
            code = savedInstanceState.getString("mCode");
            page = 1;
            adEntity = null;
        }
        adapter = new GridAdapter(activity, code);
        // The banner header is added first, so it sits above the filter or ad header.
        listView.addHeaderView(createBannerHeader());
        listView.setOnLoadMoreListener(this);
        pullListView.setOnRefreshListener(this);
        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button on the empty layout reloads as a first load.
                loadData(true);
            }
        });
        if ("sp".equals(code)) {// 攻略导读类型数据添加相关头
            addVersionHeader();
        } else {// 其他导读类型则执行广告添加操作
            addAdHeader();
        }
        // The adapter is set only after all headers have been added.
        listView.setAdapter(adapter);
    }

    /**
     * 添加攻略Header
     */
    private void addVersionHeader() {
        View versonHeaderView = inflater.inflate(R.layout.inflate_artical_video_header_view, null);
        versionButton = (Button) versonHeaderView.findViewById(R.id.check_version);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If only "全部" is present, the sub types are requested again, but the dialog opens
                // at once with the items present now.
                if (versionItems.size() < 2) {
                    loadSubTypes();
                }
                showVersionDialog(versionItems, 3);
            }
        });
        // Seeds "全部" and starts the sub-type request before the header is attached.
        resetVersions();
        listView.addHeaderView(versonHeaderView);
    }

    /**
     * 添加广告Header
     */
    private void addAdHeader() {
        final View adHeaderView = inflater.inflate(R.layout.inflate_artical_ad_header_view, null);
        adImage = (ImageView) adHeaderView.findViewById(R.id.ad_image);
        final ImageView adClose = (ImageView) adHeaderView.findViewById(R.id.ad_close);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the click statistic (kind 2) before opening the ad URL.
                if (adInfo != null && !adInfo.getOrgUrl().equals("")) {
                    GameUtils.reportUserStat(activity, 2, adInfo.getId(), 300, 1, null);// 链接广告点击统计
                    UiUtil.openUrl(activity, adInfo.getOrgUrl());
                }
            }
        });
        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The ad header may sit inside the banner or be a list header, so it is
                    // removed from whichever parent holds it.
                    if (bannerView != null) {
                        ((ViewGroup) bannerView).removeView(adHeaderView);
                    } else {
                        listView.removeHeaderView(adHeaderView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ApiCallback<AdResult> callback = new ApiCallback<AdResult>() {

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public boolean shouldStop() {
                return !isAdded();
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> result) {
                if (!isAdded())
                    return;
                try {
                    // Returns when no first ad exists. An empty data list makes get(0) throw, and
                    // the outer catch handles that.
                    if (result.getResult() == null || result.getResult().getData() == null || result.getResult().getData().get(0) == null)
                        return;
                    // The header appears only once an ad arrives: inside the banner when there is
                    // one, otherwise as a list header only if the list has no headers yet.
                    if (bannerView != null) {
                        ((ViewGroup) bannerView).addView(adHeaderView);
                    } else if (listView.getHeaderViewsCount() == 0) {
                        listView.addHeaderView(adHeaderView);
                    }
                    adInfo = result.getResult().getData().get(0);
                    try {
                        // The impression statistic (kind 1) is reported before the image loads;
                        // failures here are only logged.
                        GameUtils.reportUserStat(activity, 1, adInfo.getId(), 300, 1, null);
                        ImageLoader.displayImage(activity, adInfo.getImgUrl(), adImage);
                    } catch (Exception e) {
                        Log.i("mctools", e.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The ad request starts as soon as the ad header is built.
        ApiClient.getAdApi().loadAds(16, 1, callback);// 请求广告
    }

    /**
     * 根据导读类型加载列表数据
     * 
     * @param isFirst
     *            是否主动刷新
     */
    public void loadData(boolean isFirst) {
        try {
            // Load-more with no pages left shows a toast, resets the footer and returns without a
            // request.
            if (!isFirst && !hasMore) {
                showToast(R.string.no_more_data);
                if (isFirst) {
                    pullListView.onRefreshComplete();
                } else {
                    listView.resetLoadMore();
                    listView.hideFooter();
                }
                hideLoading();
                return;
            }
            // Offline, the list is hidden and the empty layout with its retry button is shown
            // instead.
            if (!NetToolUtil.isNetworkAvailable(activity)) {
                showConnectNetToast();
                hideLoading();
                pullListView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDescView != null) {
                    connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
                }
                return;
            } else {
                // Only "sp" lists pass typeCode; every other list sends an empty type.
                if (isFirst | hasMore) {
                    if ("sp".equals(code)) {
                        ApiClient.getResourceApi().loadHeadlines(page, url, typeCode, this);
                    } else {
                        ApiClient.getResourceApi().loadHeadlines(page, url, "", this);
                    }
                } else {
                    showToast(R.string.no_more_data);
                    listView.resetLoadMore();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 推荐信息加载
     */
    public void loadRecommend() {
        ApiCallback2<McResourceRecommendResult> callback = new ApiCallback2<McResourceRecommendResult>() {

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onSuccess(McResourceRecommendResult result) {
                // Responses that arrive after the fragment is detached are ignored.
                if (!isAdded())
                    return;
                if (bannerAdapter != null) {
                    bannerAdapter.setItems(result.getItems());

                    // The pager moves to item 1 only when there are at least two items.
                    if (bannerPager != null && result.getItems() != null && result.getItems().size() > 1) {
                        bannerPager.setCurrentItem(1);
                    }
                    showBannerDots(result.getItems());

                }
            }

            @Override
            public boolean shouldStop() {
                return !isAdded();
            }
        };
        ApiClient.getResourceApi().loadRecommend(bannerUrl, callback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only when url is set, matching the restore check in onActivityCreated.
        if (!StringUtil.isBlank(url)) {
            outState.putString("url", url);
            outState.putString("bannerUrl", bannerUrl);
            outState.putString("mCode", code);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadMore() {
        loadData(false);
    }

    @Override
    public void onRefresh() {
        // Refresh resets paging and drops the pending ad before loading the first page.
        page = 1;
        adEntity = null;
        loadData(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Failures, such as bannerPager not existing yet, are printed and ignored.
            bannerPager.stopAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            bannerPager.startAutoScroll();
            // Redraws the list items each time the fragment resumes.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLoadHint(boolean hinted) {
        // When hinted is true nothing is loaded. Otherwise the first load is posted 100 ms later
        // and run on the UI thread.
        if (hinted) {
            return true;
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        loadData(true);
                    }
                });
            }
        }, 100);

        return true;
    }

    /**
     * 顶部Banner加载
     */
    public View createBannerHeader() {
        // listView is passed as the parent only for layout params; the view is attached later
        // through addHeaderView.
        bannerView = inflater.inflate(R.layout.top_banner_item_layout, listView, false);
        bannerPager = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);

        adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);
        // BannerPageListener reports page changes so the dots follow the pager.
        bannerAdapter = new BannerPagerAdapter(activity, code, bannerPager, new BannerPageListener());
        bannerPager.setAdapter(bannerAdapter);
        // Auto-scrolls every 4000 ms and cycles, pausing while the pager is touched.
        bannerPager.setInterval(4000);
        bannerPager.setCycle(true);
        bannerPager.setBorderAnimation(true);
        bannerPager.setStopScrollWhenTouch(true);
        bannerPager.setSlideBorderMode(1);
        return bannerView;
    }

    /**
     * banner点选中改变
     */
    public void selectBannerDot(int index) {
        try {
            if (adDotLayout != null) {
                // Every dot is reset, then the one at index is highlighted. An index past the last
                // dot fails and is caught below.
                int length = adDotLayout.getChildCount();
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        ImageView dot = (ImageView) adDotLayout.getChildAt(i);
                        dot.setImageResource(R.drawable.ic_banner_indicator_dot);
                    }
                    ImageView currentDot = (ImageView) adDotLayout.getChildAt(index);
                    currentDot.setImageResource(R.drawable.ic_banner_indicator_dot_current);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示Banner小圆点
     */
    public void showBannerDots(List<McResourceRecommendItems> items) {
        // Dots are rebuilt only for a non-empty list; with a single item the old dots are cleared
        // and none are added.
        if (adDotLayout != null && items != null && items.size() > 0) {
            adDotLayout.removeAllViews();

            if (items.size() > 1) {
                for (int i = 0; i < items.size(); i++) {
                    ImageView dot = new ImageView(activity);
                    // The first dot starts highlighted, matching a new item list.
                    if (i == 0) {
                        dot.setImageResource(R.drawable.ic_banner_indicator_dot_current);
                    } else {
                        dot.setImageResource(R.drawable.ic_banner_indicator_dot);
                    }
                    // Each dot gets 4 dp of horizontal padding, converted to pixels.
                    dot.setPadding(DensityUtil.dip2px(activity, 4f), 0, DensityUtil.dip2px(activity, 4f), 0);
                    adDotLayout.addView(dot);
                }
            }
        }
    }

    /**
     * Turns the first callback argument into a dot index through its text, for example "3" becomes
     * 3.
     */
    class BannerPageListener implements Callback {

        @Override
        public void invoke(Object... args) {
            if (args == null) {
                return;
            }
            Integer index = Integer.valueOf(args[0].toString());
            if (index != null) {
                selectBannerDot(index);
            }
        }
    };

    @Override
    public void onError(int code, String message) {
        if (!isAdded())
            return;
        // An error stops further paging, shows the list and ends both refresh and load-more
        // indicators.
        hasMore = false;
        listView.resetLoadMore();
        listView.hideFooter();
        pullListView.setVisibility(View.VISIBLE);
        pullListView.onRefreshComplete();
        hideLoading();
    }

    @Override
    public boolean shouldStop() {
        return !isAdded();
    }

    @Override
    public void onSuccess(HeadlineItemsListEntity result) {
        if (!isAdded())
            return;
        listView.resetLoadMore();
        listView.hideFooter();
        hideLoading();
        if (result != null) {
            pullListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            // 20 is the threshold: 20 or more items set hasMore, so 19 items end paging.
            if (result.getItems().size() >= 20) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            // After the increment, page == 2 means the response was the first page.
            page++;
            if (page == 2) {
                pullListView.onRefreshComplete();
                // Clearing before addAll makes a refresh replace the list instead of appending to
                // it.
                headlines.clear();
                loadRecommend();
            }
            headlines.addAll(result.getItems());
            adapter.setItems(headlines);
            if (page == 2) {
                applyPageSize(pageSize);
                applyPageSize(196);
            }
            adapter.notifyDataSetChanged();
            // Runs after each page, so the ad is inserted once the list is long enough for its
            // position.
            insertAdEntity();
        }
    }

    private void applyPageSize(int pageSize) {
    }

    /**
     * 插入广告
     */
    public void insertAdEntity() {
        // Skips when there is no ad, it is already in the list, or its position is past the end. A
        // position equal to the size appends the ad.
        if (adEntity == null || headlines == null || adapter == null || headlines.contains(adEntity) || headlines.size() < adEntity.position) {
            return;
        }

        headlines.add(adEntity.position, adEntity);
        adapter.notifyDataSetChanged();
    }

    /**
     * 展示选择攻略类型对话框
     */
    public void showVersionDialog(ArrayList<VersionItem> contentItems, int type) {
        // A new dialog is built on each open, with this fragment as the selection listener.
        versionDialog = new VersionChooseDialog(activity, R.style.version_dialog, contentItems, type);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }

    /**
     * 重置版本可选项
     */
    private void resetVersions() {
        versionItems.clear();
        // "全部" is inserted at index 0 and starts checked.
        versionItems.add(0, new VersionItem("全部", true));
        loadSubTypes();
    }

    @Override
    public void onVersionSelected(int type, int index, String contentString) {
        // Unchecks every item before checking the chosen one.
        for (VersionItem vEntity : versionItems) {
            vEntity.checked = false;
        }
        if (index == 0) {// 全部
            // Choosing the first option restores the button text to "分类".
            versionButton.setText("分类");
        } else {
            versionButton.setText(contentString);
        }
        versionItems.get(index).checked = true;
        // Paging restarts at page 1, and hasMore is forced true so load-more works for the new
        // category.
        page = 1;
        adEntity = null;
        hasMore = true;
        emptyLayout.setVisibility(View.GONE);
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (index == 0) {
                ApiClient.getResourceApi().loadHeadlines(page, url, "67", this);
                typeCode = "67";
            } else {
                // Index 2, for example, uses the id of subTypes.get(1), because index 0 is the
                // "全部" entry.
                typeCode = String.valueOf(subTypes.get(index - 1).getId());
                ApiClient.getResourceApi().loadHeadlines(page, url, typeCode, this);
            }
            showLoading();
        } else {// 无网络
            // Offline, the list is cleared and the empty layout is shown with its retry button.
            headlines.clear();
            adapter.notifyDataSetChanged();
            hideLoading();
            showConnectNetToast();
            emptyLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        }
        // The dialog is dismissed on both the online and the offline path.
        versionDialog.dismiss();
    }

    /**
     * 加载子类型数据（攻略版本数据）
     */
    public void loadSubTypes() {
        ApiCallback2<ArticalSubTypeItems> callback = new ApiCallback2<ArticalSubTypeItems>() {
            @Override
            public void onSuccess(ArticalSubTypeItems result) {
                // Ignored when detached or when the response has no items.
                if (!isAdded() || result == null || result.getItems() == null)
                    return;
                // subTypes is replaced, while the names are appended after whatever versionItems
                // already holds.
                subTypes = result.getItems();
                if (subTypes != null) {
                    for (ArticalSubTypeItemsEntity type : subTypes) {
                        versionItems.add(new VersionItem(type.getName(), false));
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public boolean shouldStop() {
                return !isAdded();
            }
        };
        // "67" is passed as the parent code.
        ApiClient.getArticleApi().loadSubTypes("67", callback);
    }

}
