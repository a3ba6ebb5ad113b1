/*
 * Shows one tab of a map list: a pull-to-refresh expandable list whose groups each hold a
 * timestamp and its map items, with optional headers for a top ad carousel, a bottom ad grid, a
 * recommended-maps strip and, on the default tab, a version filter. The tab title picks the list
 * request and the ad ids through applyTabSettings. loadResources is the single entry for first
 * load, refresh, load-more and retry: it checks the network and calls requestResources, and on
 * page 1 it also fetches both ad sets and the recommendations. Replies come back to this
 * fragment's own onResourcesLoaded and onLoadError. pageIndex, hasMore and insertAdEntity are
 * paging state shared by those paths, and a semicolon-joined string of downloaded ids, rebuilt on
 * resume and extended by download broadcasts, is handed to both adapters.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.duowan.groundhog.mctools.activity.map.resource.ResourceExpandableAdapter;
import com.duowan.groundhog.mctools.activity.map.resource.ResourceRecommendAdapter;
import com.selbezo.util.DensityUtil;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.GrapeListview;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceParentTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own callback for the main list request, pull-to-refresh, load-more and version
 * selection, and passes itself to both adapters as their ResourceCallback.
 */
public class MapReflashDownloadFragment extends MyWalletBuyableFragment
        implements ResourceCallback, VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnLoadMoreListener,
        PullToRefreshBase.OnRefreshListener, ApiCallback2<MapReflashResourceRespones> {
    private final String TAG = "MapReflashDownloadFragment";

    /**
     * Set in onActivityCreated by casting the host activity; the view-building and loading methods
     * use it, so they depend on onActivityCreated having run first.
     */
    private MapManagerActivity activity;

    // View 初始化
    private PullToRefreshExpandableListView listView;
    /**
     * Message text inside the no-network panel, set when a load finds no connection.
     */
    private TextView connectDescView;
    private PullToRefreshExpandableListView.MyExpandableListView expandableListView;
    private View bannerView;
    private AutoScrollViewPager topBannerPager;
    private GridView bottomBannerGrid;
    private LinearLayout adDotLayout;
    private AdPagerAdapter topAdAdapter;
    private AdGridAdapter bottomAdAdapter;
    private ResourceExpandableAdapter resourceAdapter;
    private Button checkVersionButton;

    /**
     * No-network panel with the retry button; hidden at the start of every load and shown again
     * when the network check fails.
     */
    private LinearLayout connectLayout;

    /**
     * First of three empty header containers; it receives bannerView only when an ad request
     * returns at least one ad, and stays empty otherwise.
     */
    private RelativeLayout headerLayout;
    /**
     * Second header; each successful recommendation load replaces its content with a freshly built
     * recommend view.
     */
    private RelativeLayout recommendContainer;
    /**
     * Third header; receives the "more" header once, on a recommendation load where hasResources()
     * is true.
     */
    private RelativeLayout recommendLayout;

    // 数据初始化

    private List<MapReflashResource> reflashList = new ArrayList<MapReflashResource>();

    /**
     * On the first page of results a positive value is passed to loadAdDetail as an ad id,
     * together with 172; both special tabs set it to 0, which skips both ad requests.
     */
    private int firstLoadCount = 88;
    /**
     * Ad ids passed to getAds by loadTopAds and loadBottomAds; a value of 0 or less makes that
     * loader return without a request, which is how the 拓展包 tab gets no ads.
     */
    private int topAdId = 28;
    private int bottomAdId = 31;

    private String bannerTitle;

    /**
     * False makes loadResources show the no-more-data toast and stop. It follows whether the last
     * page had any groups, and a load error also clears it.
     */
    private boolean hasMore = true;
    /**
     * Next page to request, starting at 1. onResourcesLoaded increments it, so a value of 2 right
     * after the increment means the first page has just arrived.
     */
    private int pageIndex = 1;

    private VersionChooseDialog versionDialog;
    /**
     * Ids joined and ended by ';', e.g. ids 12 and 40 give ";12;40;". Rebuilt from scratch by
     * refreshDownloadedIds and extended by one id per successful download message.
     */
    private String downloadedIds = ";";
    /**
     * Entries for the version dialog: index 0 is always the 全部 entry, and later entries come from
     * versionEntities in order, skipping null entities and null names.
     */
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItemsEntity> versionEntities = new ArrayList<VersionItemsEntity>();
    /**
     * Guard that keeps requestVersionList from sending a second request; it is cleared again only
     * on error.
     */
    private boolean versionRequested = false;
    /**
     * Version filter for the default list request; null means no filter.
     */
    private String versionAttrId = null;

    private McResourcesDao mcResourceDao;
    private ResourceDownloadBrocast downloadReceiver;

    private String tabTitle;
    private boolean isSpecialTab;

    /**
     * Ad item that insertAd places into the first group; reset to null on refresh and on version
     * change, so nothing is inserted until a new ad arrives.
     */
    private ResourceAdDetailEntity insertAdEntity;
    private List<ResourceDetailEntity> recommendItems = new ArrayList<ResourceDetailEntity>();
    private ResourceRecommendAdapter recommendAdapter;

    private ActivityCallback callback;

    /**
     * Applies the tab settings at once, so the ad ids and flags are in place before
     * onActivityCreated starts any load.
     */
    public MapReflashDownloadFragment(final String tabTitle,
                                      ActivityCallback callback) {
        this.tabTitle = tabTitle;
        this.callback = callback;
        applyTabSettings();
    }

    /**
     * Android recreates fragments through this constructor, so tabTitle, the tab settings and
     * callback start empty. tabTitle comes back from saved state in onActivityCreated, and
     * callback comes back only through setCallback.
     */
    public MapReflashDownloadFragment() {
    }

    @Override
    public void setCallback(Object... args) {
        // A null array is rejected. A wrong type or an empty array is caught and logged, and
        // callback keeps its previous value.
        if (args == null) {
            throw new RuntimeException("Invalid arguments!");
        }

        try {
            callback = (ActivityCallback) args[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the two special titles change the defaults; any other title, including null, leaves the
     * fields at their current values. isSpecialTab also makes loadRecommendMaps skip its request.
     */
    private void applyTabSettings() {
        if (tabTitle != null && tabTitle.equals("推荐")) {
            firstLoadCount = 0;
            topAdId = 118;
            bottomAdId = 121;
            isSpecialTab = true;
        } else if (tabTitle != null && tabTitle.equals("拓展包")) {
            firstLoadCount = 0;
            topAdId = 0;
            bottomAdId = 0;
            isSpecialTab = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the tab title is saved; pages, version filter and ads are requested again after
        // recreation.
        outState.putString("mTabTitle", tabTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.resources_group_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The no-argument constructor left the defaults in place, so the title is restored and the
        // settings applied before anything below reads them.
        if (savedInstanceState != null) {
            tabTitle = savedInstanceState.getString("mTabTitle");
            applyTabSettings();
        }

        activity = (MapManagerActivity) getActivity();
        listView = (PullToRefreshExpandableListView) getView().findViewById(R.id.item_list);

        connectDescView = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        resourceAdapter = new com.duowan.groundhog.mctools.activity.map.resource.ResourceExpandableAdapter(activity, this);
        expandableListView = listView.getrefreshableView();
        // Consuming every group click keeps groups from collapsing on tap; expandAllGroups is what
        // opens them.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        listView.setOnRefreshListener(this);
        expandableListView.setOnLoadMoreListener(this);

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // callback is null when the instance was built without arguments. Returning false
                // lets the list still handle the touch.
                if (callback == null) {
                    return false;
                }
                callback.onCallback();
                return false;
            }
        });

        // Retry button on the no-network panel.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting hasMore lets loadResources go ahead after an earlier error cleared it;
                // pageIndex is left as it is, so the retry asks for the same page again.
                hasMore = true;
                loadResources();
            }
        });

        mcResourceDao = new McResourcesDao(activity);

        // Must run before any ad load, since both ad callbacks use bannerView, the pager, the grid
        // and both adapters it creates.
        initBannerView();

        // Only the default tab, whose request carries versionAttrId, gets the version filter
        // header.
        if (tabTitle == null || tabTitle.equals("精品")) {
            addVersionHeader();
        }

        // addHeaderView appends, so the header order is fixed here: version filter (if any), ad
        // banner, recommend strip, then the more header. The containers start empty and the
        // loaders fill them later.
        headerLayout = new RelativeLayout(activity);
        expandableListView.addHeaderView(headerLayout);

        recommendContainer = new RelativeLayout(activity);
        expandableListView.addHeaderView(recommendContainer);

        recommendLayout = new RelativeLayout(activity);
        expandableListView.addHeaderView(recommendLayout);

        expandableListView.setAdapter(resourceAdapter);
    }

    /**
     * With force true it returns at once without loading; otherwise it shows the spinner and
     * starts a load. It returns true either way.
     */
    @Override
    public boolean onLoadHint(boolean force) {
        if (force) {
            return true;
        }

        showLoading();
        loadResources();
        return true;
    }

    /**
     * Builds a new adapter on each call and replaces recommendAdapter, so refreshDownloadedIds and
     * downloadHandler update the adapter of the strip now shown.
     */
    public View createRecommendView() {
        View convertView = LayoutInflater.from(activity).inflate(
                R.layout.map_resource_recommend_layout, null);
        GrapeListview recommendGrid = (GrapeListview) convertView.findViewById(R.id.item_list);
        recommendAdapter = new ResourceRecommendAdapter(activity, this, false, null, false);
        recommendGrid.setAdapter(recommendAdapter);
        return convertView;
    }

    /**
     * Skipped on both special tabs. Errors are ignored, which leaves any earlier strip in place.
     */
    public void loadRecommendMaps() {
        if (isSpecialTab) {
            return;
        }

        ApiClient.getResourceApi().getTopRecommend(McResourceBaseTypeEnums.Map.getCode(), 1, new ApiCallback2<MapReflashResource>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onLoadError(int errorCode, String desc) {

            }

            @Override
            public void onResourcesLoaded(MapReflashResource resource) {
                if (!isAdded()) {
                    return;
                }
                // A reply with no items also leaves the previous strip untouched.
                if (null == resource || null == resource.getDataItems() || resource.getDataItems().size() <= 0) {
                    return;
                }
                // Removing the old strip first keeps exactly one strip in the header after
                // repeated page-1 loads.
                if (recommendContainer.getChildCount() > 0) {
                    recommendContainer.removeAllViews();
                }
                recommendContainer.addView(createRecommendView());

                // The more header is added at most once. Because it is checked only while the
                // container is empty, a later load can still add it if hasResources() was false
                // the first time.
                if (recommendLayout.getChildCount() == 0) {
                    if (hasResources()) {
                        recommendLayout.addView(createMoreHeader(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    }
                }
                // The new adapter gets the current downloaded ids before its items are set.
                recommendAdapter.setSeparator(downloadedIds);

                recommendItems.clear();
                recommendItems.addAll(resource.getDataItems());
                recommendAdapter.setItems(recommendItems);
                recommendAdapter.notifyDataSetChanged();
            }
        });
    }

    public void loadBottomAds() {
        if (bottomAdId <= 0) {
            return;
        }
        ApiClient.getAdApi().getAds(bottomAdId, new ApiCallback<AdResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onLoadSuccess(ApiResponse<AdResult> result) {
                if (!isAdded()) {
                    return;
                }

                // A missing or empty ad list hides only the grid; bannerView keeps its visibility,
                // so a top carousel that has loaded stays shown.
                if (result == null || result.getResult() == null
                        || result.getResult().getData() == null) {
                    bottomBannerGrid.setVisibility(View.GONE);
                    return;
                }
                if (bottomAdAdapter == null || result.getResult().getData().size() <= 0) {
                    bottomBannerGrid.setVisibility(View.GONE);
                    return;
                }
                // bannerView is shared by both ad loaders, so whichever succeeds first adds it;
                // the child check keeps it from being added twice, which Android rejects for a
                // view that already has a parent.
                if (headerLayout.getChildCount() == 0) {
                    headerLayout.addView(bannerView);
                }
                bannerView.setVisibility(View.VISIBLE);
                bottomBannerGrid.setVisibility(View.VISIBLE);
                bottomAdAdapter.setItems(result.getResult().getData());
                // One column per ad puts every ad in a single row, e.g. three ads give a
                // three-column grid.
                bottomBannerGrid.setNumColumns(bottomAdAdapter.getCount());
                bottomAdAdapter.notifyDataSetChanged();


            }

            @Override
            public void onLoadError(int code, String desc) {
                if (!isAdded()) {
                    return;
                }
                bottomBannerGrid.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Skipped when topAdId is 0 or less.
     */
    public void loadTopAds() {
        if (topAdId <= 0) {
            return;
        }
        ApiClient.getAdApi().getAds(topAdId, new ApiCallback<AdResult>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onLoadSuccess(ApiResponse<AdResult> result) {
                if (!isAdded()) {
                    return;
                }
                // Hiding bannerView also hides the bottom grid inside it, so the order in which
                // the two ad replies arrive decides what is shown.
                if (result == null || result.getResult() == null
                        || result.getResult().getData() == null) {
                    bannerView.setVisibility(View.GONE);
                    bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                    return;
                }
                // setAds ignores an empty list, so in that case the pager keeps its earlier pages
                // before the check below hides the banner.
                topAdAdapter.setAds(result.getResult().getData());
                if (topBannerPager == null
                        || result.getResult().getData() == null
                        || result.getResult().getData().size() <= 0) {
                    bannerView.setVisibility(View.GONE);
                    bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                    return;
                }

                // With more than one ad the pages are [last, ad 1 … ad n, first], so item 1 is the
                // first real ad; e.g. three ads give five pages, and page 1 shows ad 1.
                if (result.getResult().getData().size() > 1) {
                    topBannerPager.setCurrentItem(1);
                }

                if (headerLayout.getChildCount() == 0) {
                    headerLayout.addView(bannerView);
                }
                bannerView.setVisibility(View.VISIBLE);
                bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                buildDots(result.getResult().getData());
            }

            @Override
            public void onLoadError(int code, String desc) {
                if (!isAdded()) {
                    return;
                }
                bannerView.setVisibility(View.GONE);
                bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the shared banner view, hidden until an ad loader shows it. The pager height is one
     * sixth of the screen height in pixels, e.g. a 1920 px tall screen gives 320 px.
     */
    private View initBannerView() {
        RelativeLayout.LayoutParams topBannerParam = null;
        topBannerParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, activity.getResources()
                .getDisplayMetrics().heightPixels / 6);

        bannerView = LayoutInflater.from(activity).inflate(
                R.layout.community_top_banner_item_layout, null);
        bannerView.setVisibility(View.GONE);
        topBannerPager = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);
        adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);
        bottomBannerGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);
        bottomAdAdapter = new AdGridAdapter(activity);
        bottomBannerGrid.setAdapter(bottomAdAdapter);
        bottomBannerGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // A click on an ad without a target URL does nothing; otherwise it logs a
                        // statistics event, records the start through GameUtils and opens the URL.
                        AdInfo ad = (AdInfo) bottomAdAdapter.getItem(position);
                        if (ad == null || StringUtil.isBlank(ad.getOrgUrl())) {
                            return;
                        }
                        StatisticsUtil.onEvent(activity, "map_hot_list_ad_txt_link/" + ad.getName(), "map_hot_list_ad_txt_link");
                        GameUtils.setMcResourceStart(activity, 2, ad.getId(), 300, 1);
                        UiUtil.openUrl(activity,
                                ad.getOrgUrl());

                    }
                });
        topAdAdapter = new AdPagerAdapter(activity, bannerTitle, topBannerPager,
                new AdClickListener());

        topBannerPager.setLayoutParams(topBannerParam);
        topBannerPager.setAdapter(topAdAdapter);
        topBannerPager.setInterval(4000);
        topBannerPager.setCycle(true);
        topBannerPager.setBorderAnimation(true);
        topBannerPager.setStopScrollWhenTouch(true);
        topBannerPager.setSlideBorderMode(1);
        return bannerView;
    }

    /**
     * Receives the real ad index from onPageSelected and moves the orange dot to it.
     */
    class AdClickListener implements Callback {

        @Override
        public void invoke(Object... args) {
            if (args == null) {
                return;
            }

            Integer index = Integer.valueOf(args[0].toString());
            if (null == index) {
                return;
            }

            updateDotIndicator(index);

        }

    }

    /**
     * Paints every dot gray, then the one at position orange. When position has no dot, getChildAt
     * returns null and the resulting exception is caught, which leaves every dot gray.
     */
    public void updateDotIndicator(int position) {
        try {
            if (adDotLayout != null) {
                int count = adDotLayout.getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        ((ImageView) adDotLayout.getChildAt(i))
                                .setImageResource(R.drawable.dot_gray);
                    }
                    ((ImageView) adDotLayout.getChildAt(position))
                            .setImageResource(R.drawable.dot_orange);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one dot per ad, the first one orange, each padded 4 dp on both sides; old dots are
     * removed first, and a null or empty list keeps the dots already shown.
     */
    public void buildDots(List<AdInfo> ads) {
        if (adDotLayout == null || ads == null || ads.size() <= 0) {
            return;
        }
        adDotLayout.removeAllViews();
        // 只有一张广告时不显示指示点
        if (ads.size() > 1) {
            for (int i = 0; i < ads.size(); i++) {
                ImageView dot = new ImageView(activity);
                if (i == 0) {
                    dot.setImageResource(R.drawable.dot_orange);
                } else {
                    dot.setImageResource(R.drawable.dot_gray);
                }
                dot.setPadding(DensityUtil.dip2px(activity, 4.0F), 0,
                        DensityUtil.dip2px(activity, 4.0F), 0);
                adDotLayout.addView(dot);
            }
        }
    }

    /**
     * Pager adapter for the looping carousel: pageViews holds n + 2 prebuilt image views for n
     * ads, and the adapter registers itself as the pager's page listener in its constructor.
     */
    class AdPagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {

        private Activity context;
        private LinkedList<View> pageViews = new LinkedList<View>();
        private ViewPager viewPager;
        private Callback clickCallback;

        private List<AdInfo> ads = new ArrayList<AdInfo>();

        private String title;

        public AdPagerAdapter(Activity context, String title, ViewPager viewPager,
                              Callback clickCallback) {
            this.context = context;
            this.viewPager = viewPager;
            this.viewPager.setOnPageChangeListener(this);

            this.clickCallback = clickCallback;

            this.title = title;

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * A null or empty list is ignored, so the pages already built stay in place.
         */
        public void setAds(List<AdInfo> datas) {
            if (datas == null || datas.size() <= 0) {
                return;
            }

            ads.clear();
            ads.addAll(datas);

            rebuildPages();
        }

        // 首尾各多放一页，用于循环滚动
        private void rebuildPages() {
            // With ads a, b, c the pages become [c, a, b, c, a]; with one ad a they become [a, a,
            // a]. Each page is a separate ImageView even when it shows the same ad.
            if (ads.size() > 0) {
                pageViews.clear();
                addPageView(ads.get(ads.size() - 1));
                for (AdInfo ad : ads) {
                    addPageView(ad);
                }
                addPageView(ads.get(0));
            }

            this.notifyDataSetChanged();
        }

        /**
         * Page i maps to ads[i - 1], and page 0 maps to ads[0]. An index past the list is caught
         * and returns null, which the click handler treats as no ad.
         */
        public AdInfo getAdAt(int index) {
            try {
                if (index == 0) {
                    return ads.get(index);
                }
                return ads.get(index - 1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The view id is set to the ad's id, and the image is loaded through ImageLoader.
         */
        public void addPageView(AdInfo ad) {

            String imgUrl = ad.getImgUrl();
            int postion = ad.getId();
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setId(postion);
            ImageLoader.display(context, imgUrl, image);
            pageViews.add(image);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Reuses the view built for page i instead of inflating one, and attaches a click listener
         * that captures i and resolves the ad through getAdAt.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int i) {
            View v = pageViews.get(i);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AdInfo ad = getAdAt(i);

                    if (ad == null || StringUtil.isBlank(ad.getOrgUrl())) {
                        return;
                    }

                    StatisticsUtil.onEvent(context, "map_hot_list_ad_image_link/" + ad.getName(), "map_hot_list_ad_image_link");
                    GameUtils.setMcResourceStart(context, 2, ad.getId(), 300, 1);
                    UiUtil.openUrl(context,
                            ad.getOrgUrl());
                }
            });
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        /**
         * Removes the view from the pager but keeps it in pageViews, so instantiateItem can add it
         * again later.
         */
        @Override
        public void destroyItem(ViewGroup container, int postion, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        // 滑到首尾的补位页时跳回对应的真实页
        @Override
        public void onPageSelected(int i) {
            // For three ads (five pages): selecting page 0 jumps to page 3 (ad c), and selecting
            // page 4 jumps to page 1 (ad a), without animation.
            if (pageViews.size() > 1) {
                if (i < 1) {
                    i = ads.size();
                    viewPager.setCurrentItem(i, false);
                } else if (i > ads.size()) {
                    viewPager.setCurrentItem(1, false);
                    i = 1;
                }
            }
            // Converts the page to a zero-based ad index for the dot row, e.g. page 1 reports 0.
            if (clickCallback != null && i >= 1) {
                clickCallback.invoke(i - 1);
            }
        }

    }

    /**
     * Grid adapter for the bottom ads; setItems keeps the list it is given rather than copying it,
     * and a null list reads as zero items.
     */
    class AdGridAdapter extends BaseAdapter {
        private Activity context;
        private List<AdInfo> adItems;

        public AdGridAdapter(Activity context) {
            this.context = context;
        }

        public void setItems(List<AdInfo> items) {
            this.adItems = items;
        }

        @Override
        public int getCount() {
            if (adItems == null) {
                return 0;
            }
            return adItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (adItems == null) {
                return null;
            }
            return adItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder stored in the view's tag, so the row views are looked up only once
            // per inflated view.
            AdGridViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_community_top_grid_view, null);
                viewHolder = new AdGridViewHolder();
                viewHolder.tagImage = (ImageView) convertView
                        .findViewById(R.id.tag_image);
                viewHolder.titleText = (TextView) convertView
                        .findViewById(R.id.title);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AdGridViewHolder) convertView.getTag();
            }
            // An exception while binding one ad is caught and logged, so the rest of the grid
            // still renders.
            try {
                AdInfo item = (AdInfo) getItem(position);
                if (item != null) {
                    ImageLoader.display(context, item.getImgUrl(),
                            viewHolder.tagImage);
                    viewHolder.titleText.setText(item.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class AdGridViewHolder {
            ImageView tagImage;
            TextView titleText;
        }

    }

    /**
     * Rebuilds downloadedIds off the UI thread, then hands the result to both adapters on the UI
     * thread.
     */
    public void refreshDownloadedIds() {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                // This runs on the executor thread and builds a local string that is stored on the
                // UI thread. If the source list is null it returns before posting, so the adapters
                // keep the string they already had.
                String ids = ";";
                // The install type picks the source: one install type reads stored resources of
                // base type 1, and any other type lists local worlds by folder time. E.g. ids 5
                // and 9 give ";5;9;".
                if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                    List<McResources> rs = mcResourceDao.listByBaseTypeFromSource(1);
                    if (rs == null) {
                        return;
                    }
                    for (McResources r : rs) {
                        ids += r.getId() + ";";
                    }
                } else {
                    List<WorldItem> ws = GameWorldManager.listWorldsByFolderTime(activity);
                    if (ws == null) {
                        return;
                    }
                    for (WorldItem w : ws) {
                        ids += w.getId() + ";";
                    }
                }
                final String builtIds = ids;

                // downloadedIds and the adapters are changed only here, on the UI thread, never on
                // the executor thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadedIds = builtIds;
                        resourceAdapter.setDownloadedIds(downloadedIds);
                        if (resourceAdapter != null) {
                            resourceAdapter.notifyDataSetChanged();
                        }
                        if (recommendAdapter != null) {
                            recommendAdapter.setSeparator(downloadedIds);
                            recommendAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles messages from the download receiver registered in onResume. arg1 is the status: -1
     * shows the failure toast, 1 records the id and shows the success toast, and any other value
     * only redraws both lists.
     */
    Handler downloadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            int what = msg.arg1;
            // A null obj becomes "", whose split yields [""], which parses to the null default, so
            // no id is recorded.
            String obj = msg.obj == null ? "" : msg.obj.toString();
            String[] objs = obj.split(";");
            Long resourceId = null;
            if (objs != null && objs.length > 0) {
                resourceId = StringUtil.parseLongOrDefault(objs[0], (Long) null);
            }
            switch (what) {
                case -1:
                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_faild);
                    break;
                case 1:

                    // The first ';'-separated part of obj is the id, e.g. "42;…" turns ";5;9;"
                    // into ";5;9;42;". An id that fails to parse is skipped, but the success toast
                    // still shows.
                    if (resourceId != null) {
                        downloadedIds += resourceId + ";";
                        resourceAdapter.setDownloadedIds(downloadedIds);
                        if (recommendAdapter != null) {
                            recommendAdapter.setSeparator(downloadedIds);
                        }

                    }

                    ToastUtil.show(activity.getApplicationContext(), R.string.toast_download_success);
                    break;
            }
            if (resourceAdapter != null) {
                resourceAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }


        }
    };

    /**
     * Registration is paired with onPause, and the ids are rebuilt to pick up any downloads that
     * finished while the receiver was off. Exceptions are caught and logged so a failure here does
     * not stop the resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            topBannerPager.startAutoScroll();
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
                activity.registerReceiver(downloadReceiver, new IntentFilter(
                        "PROGRESS_DOWNLOAD_MAP"));
            }
            // 刷新字符串
            refreshDownloadedIds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (tabTitle != null && getActivity() != null) {
                if (tabTitle.equals("精品")) {
                    // pageIndex is one past the last loaded page, so pageIndex - 1 reports the
                    // last page reached. For example, loading pages 1 to 3 leaves pageIndex at 4,
                    // which is reported as 3.
                    StatisticsUtil.onEvent(getActivity(), "res_map_end_page", "res_map_boutique", String.valueOf(pageIndex - 1));
                } else if (tabTitle.equals("推荐")) {
                    StatisticsUtil.onEvent(getActivity(), "res_map_end_page", "res_map_recommend", String.valueOf(pageIndex - 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Unregistering here, and setting the receiver to null, lets the next onResume register a
        // fresh one.
        super.onPause();
        unregisterDownloadReceiver();
        try {
            topBannerPager.stopAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the receiver is already null, which is why both onPause and onDestroy can
     * call it.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    /**
     * Runs after each page and opens every group; since group clicks are consumed, this is the
     * only way groups get expanded.
     */
    public void expandAllGroups() {
        for (int i = 0; i < resourceAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    /**
     * When the incoming page's first group has the same timestamp as the current last group, the
     * two are joined. E.g. the list ends with T1 [a, b] and the page starts T1 [c], T2: T1 is
     * dropped from reflashList, and the page becomes T1 [a, b, c], T2, ready to be appended.
     */
    public void mergeLastPage(List<MapReflashResource> list) {
        try {
            // With no groups loaded yet there is nothing to merge with. An empty incoming list
            // makes list.get(0) throw, and that is caught, leaving both lists unchanged.
            if (reflashList == null || reflashList.size() <= 0) {
                return;
            }
            String lastTime = reflashList.get(reflashList.size() - 1).getTimestamp();
            String newTime = list.get(0).getTimestamp();
            if (lastTime.equals(newTime)) {
                // The old group's item list is extended in place and reused in the merged group.
                List<ResourceDetailEntity> dataItems = reflashList.get(reflashList.size() - 1).getDataItems();
                dataItems.addAll(list.get(0).getDataItems());
                list.remove(0);
                reflashList.remove(reflashList.size() - 1);
                MapReflashResource mergedPage = new MapReflashResource();
                mergedPage.setTimestamp(lastTime);
                mergedPage.setDataItems(dataItems);
                list.add(0, mergedPage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets paging to the first page. The old groups stay on screen until the reply arrives,
     * because onResourcesLoaded clears reflashList only when the first page comes back.
     */
    @Override
    public void onRefresh() {
        pageIndex = 1;
        insertAdEntity = null;
        hasMore = true;
        loadResources();
    }

    @Override
    public void onLoadMore() {
        loadResources();
    }

    /**
     * Called for first load, refresh, load-more and retry. Every path either reaches
     * requestResources or ends the footer and refresh state itself.
     */
    public void loadResources() {
        if (!hasMore) {
            showToast(R.string.no_more_data);
            expandableListView.hideFooter();
            expandableListView.finishLoadMore();
            return;
        }
        connectLayout.setVisibility(View.GONE);
        // Offline, it clears groups and recommendations, ends the refresh spinner and shows the
        // retry panel, without touching pageIndex.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            recommendItems.clear();
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
            reflashList.clear();
            resourceAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
            return;
        }

        requestResources();
        // Ads and recommendations are requested only with the first page, not on load-more.
        if (pageIndex == 1) {
            loadTopAds();
            loadBottomAds();
            loadRecommendMaps();
        }


    }

    /**
     * Once the fragment is detached, API replies aimed at it are treated as canceled.
     */
    @Override
    public boolean isCanceled() {
        if (!isAdded()) {
            return true;
        }
        return false;
    }

    /**
     * Clearing hasMore makes later load-more calls show the no-more toast instead of retrying;
     * pull-to-refresh, the retry button and a version change set it back.
     */
    @Override
    public void onLoadError(int resultCode, String resultDesp) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        hasMore = false;
        expandableListView.hideFooter();
        expandableListView.finishLoadMore();
        listView.onRefreshComplete();
    }

    @Override
    public void onResourcesLoaded(MapReflashResourceRespones respones) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        // A null response also ends paging.
        if (respones != null) {
            List<MapReflashResource> list = respones.getAllData();
            // A null list is replaced by an empty one, and the response is updated to match, so
            // the code below always has a list.
            if (list == null) {
                list = new ArrayList<MapReflashResource>();
                respones.setAllData(list);
            }
            pageIndex++;
            // The first page replaces the old groups here, on arrival rather than on request.
            if (pageIndex == 2) {
                reflashList.clear();
                listView.onRefreshComplete();
            }
            // A page with at least one group keeps paging open, and an empty page ends it.
            if (list.size() > 0) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            mergeLastPage(list);
            reflashList.addAll(list);
            resourceAdapter.setGroups(reflashList);
            // The inline ads are requested once per first page, only when there is a first group
            // to insert into, and never on the special tabs, where firstLoadCount is 0.
            if (pageIndex == 2 && reflashList.size() > 0 && reflashList.get(0) != null && reflashList.get(0).getDataItems() != null) {
                if (firstLoadCount > 0) {
                    loadAdDetail(firstLoadCount);
                    loadAdDetail(172);
                }
            }
            // Reapplied after every page; insertAd's contains check keeps the ad from being
            // inserted twice.
            insertAd();
            resourceAdapter.notifyDataSetChanged();
            expandAllGroups();
        } else {
            hasMore = false;
        }
        expandableListView.hideFooter();
        expandableListView.finishLoadMore();
    }

    /**
     * Passes the first group's item list, so reflashList must be non-empty when it is called. Each
     * reply stores the entity in insertAdEntity and calls insertAd.
     */
    private void loadAdDetail(int adId) {
        AdTaskLoader adTaskLoader = new AdTaskLoader(1);
        adTaskLoader.loadResourceAd(this, adId, resourceAdapter,
                reflashList.get(0).getDataItems(),
                new AdTaskLoader.AdCallback() {

                    @Override
                    public void onAdReady(Object adDetail) {
                        if (!isAdded()) {
                            return;
                        }
                        insertAdEntity = (ResourceAdDetailEntity) adDetail;
                        insertAd();
                    }
                });
    }


    /**
     * If the first group has more items than the ad's position, the ad goes in at that index, e.g.
     * position 3 in a group of 10 makes it the fourth item. Otherwise it is appended, but only
     * once a second group exists; before that, a later call inserts it.
     */
    public void insertAd() {
        if (insertAdEntity == null) {
            return;
        }
        if (reflashList.size() > 0 && !reflashList.get(0).getDataItems().contains(insertAdEntity)) {
            if (reflashList.get(0).getDataItems().size() > insertAdEntity.position) {
                reflashList.get(0).getDataItems().add(insertAdEntity.position, insertAdEntity);
                resourceAdapter.notifyDataSetChanged();
            } else if (reflashList.size() > 1) {
                reflashList.get(0).getDataItems().add(insertAdEntity);
                resourceAdapter.notifyDataSetChanged();
            }
        } else {
            return;
        }
    }

    /**
     * The tab title picks the endpoint for pageIndex. Only the default branch passes
     * versionAttrId, and every branch replies to this fragment.
     */
    private void requestResources() {
        if (tabTitle != null && tabTitle.equals("推荐")) {
            ApiClient.getResourceApi().getRecommendList(
                    McResourceBaseTypeEnums.Map.getCode(),
                    pageIndex, this);
        } else if (tabTitle != null && tabTitle.equals("拓展包")) {
            ApiClient.getResourceApi().getExpansionPackList(
                    McResourceBaseTypeEnums.Map.getCode(),
                    pageIndex, this);
        } else {
            ApiClient.getResourceApi().getResourceList(
                    pageIndex, McResourceBaseTypeEnums.Map.getCode(), "",
                    versionAttrId, this);
        }
    }

    /**
     * Shows only the version row of the shared header layout. An exception while building it is
     * caught, and the version items are still built afterwards.
     */
    private void addVersionHeader() {
        try {
            View convertView = LayoutInflater.from(activity).inflate(
                    R.layout.inflate_res_header_view, null);
            convertView.findViewById(R.id.clarity_layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.rank_layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.type_layout).setVisibility(View.GONE);
            convertView.findViewById(R.id.version_layout).setVisibility(View.VISIBLE);
            checkVersionButton = ((Button) convertView
                    .findViewById(R.id.check_version));
            checkVersionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVersionDialog(versionItems, 1);
                }
            });
            expandableListView.addHeaderView(convertView);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        buildVersionItems();
    }

    /**
     * Rebuilds the dialog entries from versionEntities. When they are empty it requests the list
     * with autoCheck 0, so the dialog does not open by itself; after a request has succeeded, the
     * versionRequested guard stops a repeat request even if the list came back empty.
     */
    private void buildVersionItems() {
        if (versionItems == null) {
            versionItems = new ArrayList<VersionItem>();
        }

        versionItems.clear();

        versionItems.add(new VersionItem("全部", true));

        List<VersionItemsEntity> versionItemsList = versionEntities;
        if (versionItemsList == null || versionItemsList.size() == 0) {
            requestVersionList(0);
            return;
        }

        for (VersionItemsEntity entity : versionItemsList) {
            if (entity == null) {
                continue;
            }
            if (entity.getAttributeName() == null) {
                continue;
            }

            versionItems.add(new VersionItem(entity.getAttributeName(), false));
        }
    }

    /**
     * Fewer than two entries means only 全部 is present, so it fetches the versions instead; the
     * button passes autoCheck 1, which opens the dialog once the list arrives.
     */
    private void showVersionDialog(ArrayList<VersionItem> versionItems, int autoCheck) {
        if (versionItems == null || versionItems.size() < 2) {
            requestVersionList(autoCheck);
            return;
        }

        versionDialog = new VersionChooseDialog(activity,
                R.style.version_dialog, versionItems, autoCheck);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }


    private void requestVersionList(final int autoCheck) {
        // This flag is cleared only when the request fails, so each instance makes at most one
        // successful version request.
        if (versionRequested) {
            return;
        }
        versionRequested = true;

        ApiCallback2<VersionItems> callback = new ApiCallback2<VersionItems>() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onLoadError(int resultCode, String resultDesp) {
                versionRequested = false;
            }

            @Override
            public void onResourcesLoaded(VersionItems result) {
                // A null reply keeps the earlier entities, but the entries are rebuilt either way.
                if (result != null && result.getItems() != null) {
                    versionEntities.clear();
                    versionEntities.addAll(result.getItems());
                }

                buildVersionItems();
                // Opens the dialog only when asked to, when real versions exist and while the
                // fragment is still attached.
                if (autoCheck > 0 && versionItems.size() > 1 && isAdded()) {
                    showVersionDialog(versionItems, autoCheck);
                }
            }

        };
        ApiClient.getVersionApi().getVersionItems(
                String.valueOf(McResourceBaseTypeEnums.Map.getCode()),
                String.valueOf(McResourceParentTypeEnums.Map.getCode()),
                callback);
    }

    /**
     * child indexes versionItems: 0 is 全部 and clears the filter, and child k maps to
     * versionEntities[k - 1], e.g. child 2 uses versionEntities.get(1). A child beyond the list
     * also clears the filter.
     */
    @Override
    public void onVersionSelected(int group, int child, String text) {
        if (!isAdded()) {
            return;
        }

        for (VersionItem item : versionItems) {
            item.checked = false;
        }

        versionItems.get(child).checked = true;

        if (checkVersionButton != null) {
            checkVersionButton.setText(child == 0 ? "版本" : text);
        }

        if (child == 0) {
            versionAttrId = null;
        } else if (versionEntities.size() >= child) {
            versionAttrId = String.valueOf(versionEntities.get(child - 1)
                    .getAttributeId());
        } else {
            versionAttrId = null;
        }

        // Unlike onRefresh, it clears the groups at once, then calls requestResources directly, so
        // the ads and recommendations are not requested again.
        pageIndex = 1;
        insertAdEntity = null;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);
        reflashList.clear();
        resourceAdapter.notifyDataSetChanged();
        listView.onRefreshComplete();
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            reflashList.clear();
            resourceAdapter.notifyDataSetChanged();
            listView.onRefreshComplete();
            hideLoading();

            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);

            if (connectDescView != null) {
                connectDescView.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        } else {
            requestResources();
            showLoading();
        }

        if (versionDialog != null) {
            versionDialog.dismiss();
        }
    }

    /**
     * Redraws both lists so they reflect the state the controller reports.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (resourceAdapter != null) {
            resourceAdapter.notifyDataSetChanged();
        }
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs a statistics event each time the 推荐 tab becomes visible.
        if (isVisibleToUser) {
            if (tabTitle != null && tabTitle.equals("推荐")) {
                StatisticsUtil.onEvent((Context) getActivity(), "res_map_recommend", (Map) null);
            }
        }
    }
}
