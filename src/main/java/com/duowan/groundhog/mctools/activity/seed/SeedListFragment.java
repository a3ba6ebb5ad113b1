/*
 * Shows a paged, date-grouped list of map seeds in a pull-to-refresh expandable list, with a
 * header holding an image carousel, a text-ad grid and a version filter button. requestPage asks
 * the resource API for page pageIndex filtered by versionId, and on page 1 also reloads both ad
 * sets; results return to this fragment through onResourceListLoaded or onRequestError. Each page
 * is merged into the shared resources list, which SeedExpandableAdapter reads directly, and one ad
 * entity is spliced into the first group. Refresh and version selection reset pageIndex and
 * hasMore before requesting, and load-more simply requests the next page. Callbacks are dropped
 * once the fragment is no longer added.
 */
package com.duowan.groundhog.mctools.activity.seed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.AdItemHolder;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.ScreenUtil;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.enums.McResourceMapSeedEnums;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SeedListFragment extends BaseLoadingFragment implements VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnLoadMoreListener, PullToRefreshBase.OnRefreshListener, ApiCallback2<MapReflashResourceRespones> {
    private Activity activity;
    /**
     * Date groups shown by the list, each holding a timestamp and its items; the adapter reads
     * this list directly, so every change must be followed by notifyDataSetChanged.
     */
    private List<MapReflashResource> resources = new ArrayList<MapReflashResource>();
    private PullToRefreshExpandableListView refreshList;
    private PullToRefreshExpandableListView.MyExpandableListView expandableList;
    private SeedExpandableAdapter adapter;
    private LinearLayout connectLayout;
    private VersionChooseDialog versionDialog;
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private Button checkRankButton;
    /**
     * Version filter sent with each page request: null before any selection, empty after choosing
     * the first entry, otherwise the attribute id of the chosen version.
     */
    private String versionId = null;
    /**
     * Becomes false when a page comes back empty or null; requestPage then only shows a toast,
     * until refresh, version change or the retry button sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Next page to request, starting at 1 and incremented on every non-null response, so a value
     * of 2 after incrementing means the first page has just arrived.
     */
    private int pageIndex = 1;
    /**
     * Ad slot passed to loadAdDetail when the first page arrives.
     */
    private int topAdSlot = 106;
    private int bannerAdId = 154;
    private int gridAdId = 163;
    private String currentKeyword;
    private RelativeLayout headerContainer;
    private View bannerView;
    private AutoScrollViewPager topFlipper;
    private GridView bottomGrid;
    private LinearLayout adDotLayout;
    private TextView connectDesc;
    /**
     * Ad row placed into the first group; cleared on refresh and version change so it is fetched
     * again for the new list.
     */
    private ResourceAdDetailEntity adEntity;
    private AdPagerAdapter topAdPager;
    private TopBannerAdapter bottomAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resources_group_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity must be set before createBannerView, which reads resources and inflates layouts
        // through it.
        activity = getActivity();
        refreshList = (PullToRefreshExpandableListView) getView().findViewById(R.id.item_list);
        expandableList = refreshList.getrefreshableView();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new SeedExpandableAdapter();
        createBannerView();        
        // Empty container for the ad banner; bannerView is attached to it only once an ad request
        // succeeds.
        headerContainer =new RelativeLayout(activity);     
        expandableList.addHeaderView(headerContainer);
        initVersionHeader();
         
        // Header views are added above, before setAdapter is called at the end of this method.
        expandableList.setOnLoadMoreListener(this);
        refreshList.setOnRefreshListener(this);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.btn_conect).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry after a failure: hasMore is forced back on so requestPage does not
                        // stop at the toast.
                        hasMore = true;
                        requestPage();
                    }
                });

        showLoading();
        requestPage();

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Consumes group clicks so tapping a date header never collapses it; groups are
                // opened by expandAllGroups.
                return true;
            }
        });

        expandableList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // topFlipper is created in onActivityCreated; any exception here is only logged.
            topFlipper.startAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            topFlipper.stopAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests an ad for the given slot against the first group's items; callers must make sure
     * resources holds at least one group with items. The result is stored in adEntity and
     * inserted, so when two slots are requested the later response replaces adEntity.
     */
    private void loadAdDetail(int slot) {
        final SeedListFragment self = this;
        new AdTaskLoader(1).loadResourceAd(self, slot,
                adapter, resources.get(0).getDataItems(), new AdTaskLoader.AdCallback() {
                    @Override
                    public void onAdReady(Object data) {
                        // The ad may arrive after the fragment is detached, when views and data
                        // must not be touched.
                        if (!self.isAdded()) {
                            return;
                        }
                        adEntity = (ResourceAdDetailEntity) data;
                        // insert ad entity
                        insertAdEntity();
                    }
                });
    }

    /**
     * 初始化指示器
     */
    private void showDots(List<AdInfo> ads) {

        if (adDotLayout == null || ads == null || ads.size() <= 0) {
            return;
        }
        adDotLayout.removeAllViews();
        if (ads.size() <= 1) {// 如果只有一张图
            return;
        }

        for (int i = 0; i < ads.size(); i++) {
            ImageView imageView = new ImageView(activity);
            if (i == 0) {
                imageView.setImageResource(R.drawable.dot_orange);
            } else {
                imageView.setImageResource(R.drawable.dot_gray);
            }

            // Four dip of horizontal padding on each side spaces the dots apart.
            imageView.setPadding(DensityUtil.dip2px(activity, 4), 0,
                    DensityUtil.dip2px(activity, 4), 0);
            adDotLayout.addView(imageView);
        }
    }

    /**
     * Greys every dot and marks the one at the given ad index; the parameter hides the pageIndex
     * field. An index outside the dots ends in the caught exception.
     */
    private void selectDot(int pageIndex) {

        try {
            if (adDotLayout == null) {
                return;
            }
            int dotCount = adDotLayout.getChildCount();
            if (dotCount <= 0) {
                return;
            }
            for (int x = 0; x < dotCount; x++) {
                ImageView imageView = (ImageView) adDotLayout.getChildAt(x);
                imageView.setImageResource(R.drawable.dot_gray);
            }
            ImageView imageView = (ImageView) adDotLayout.getChildAt(pageIndex);
            imageView.setImageResource(R.drawable.dot_orange);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Skips when there is no ad, no group, or the ad is already in the first group, so calling it
     * after every page does not add duplicates. If the ad's position lies inside the first group
     * it is inserted there, for example position 3 in a group of 10 becomes the fourth row;
     * otherwise it is appended to the first group only when more than one group exists.
     */
    private void insertAdEntity() {

        if (adEntity != null && resources.size() > 0 && !resources.get(0).getDataItems().contains(adEntity)) {

            if (resources.get(0).getDataItems().size() > adEntity.position) {
                resources.get(0).getDataItems().add(adEntity.position, adEntity);
            } else {
                if (resources.size() <= 1) {
                    return;
                }
                resources.get(0).getDataItems().add(adEntity);
            }
            adapter.notifyDataSetChanged();
        }
    }


    private void showVersionDialog() {

        // Items are built once the version list holds more than the default entry; fewer than two
        // means only that entry or none.
        if(versionItems.size()<2) {
            buildVersionItems();
        }

        // A new dialog is created on every click, and onVersionSelected dismisses it.
        versionDialog = new VersionChooseDialog(activity, R.style.version_dialog, versionItems, 6);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();
    }

    private View createBannerView(){
         
        // The carousel is one sixth of the screen height wide to the full width.
        RelativeLayout.LayoutParams topFlipperParms = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels / 6);

        bannerView = LayoutInflater.from(activity).inflate(
                R.layout.community_top_banner_item_layout, null);
        // Hidden until one of the ad loads succeeds and shows it.
        bannerView.setVisibility(View.GONE);

        topFlipper = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);

        adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);

        bottomGrid = (GridView) bannerView.findViewById(R.id.bottom_flipper);
        
        bottomAdapter = new TopBannerAdapter(activity);
        bottomGrid.setAdapter(bottomAdapter);
        bottomGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                AdInfo adInfo = (AdInfo) bottomAdapter.getItem(position);
                // Only ads with a non-blank target URL react; the tap is counted and then the URL
                // is opened.
                if (adInfo != null
                        && !StringUtil.isBlank(adInfo.getOrgUrl())) {
                      StatisticsUtil.onEvent(activity, "map_hot_list_ad_txt_link/"+adInfo.getName(), "map_hot_list_ad_txt_link");
                      GameUtils.setMcResourceStart(activity, 2, adInfo.getId(), 300, 1);
                      UiUtil.openUrl(activity, adInfo.getOrgUrl());
                }
            }
        });

        // construct flipper
        topAdPager = new AdPagerAdapter(activity, currentKeyword,
                topFlipper, new DotIndexCallback());
        topFlipper.setLayoutParams(topFlipperParms);
        topFlipper.setAdapter(topAdPager);
        // Carousel advances every 4000 ms and wraps around; touching it pauses the scrolling.
        topFlipper.setInterval(4000);
        topFlipper.setCycle(true);
        topFlipper.setBorderAnimation(true);
        topFlipper.setStopScrollWhenTouch(true);
        topFlipper.setSlideBorderMode(1);
        
        return bannerView;
    }

    /**
     * Grid adapter for the text ads below the carousel; with no ads set it reports zero items.
     */
    class TopBannerAdapter extends BaseAdapter {
        private List<AdInfo> ads;
        private Activity context;

        public TopBannerAdapter(Activity context) {
            this.context = context;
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

        /**
         * Reuses the row's holder when a recycled view is passed in; errors while binding are only
         * logged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BannerViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_community_top_grid_view, null);
                holder = new BannerViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.tag_image);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (BannerViewHolder) convertView.getTag();
            }

            try {
                AdInfo item = (AdInfo) getItem(position);

                if (item != null) {
                    ImageLoader.loadImage(context, item.getImgUrl(), holder.image);

                    holder.title.setText(item.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class BannerViewHolder {
            ImageView image;
            TextView title;
        }

    }


    /**
     * Resets every version's checked flag, labels the button, then reloads from page 1 with the
     * new filter. Position 0 is the default entry built by buildVersionItems, so position p above
     * 0 maps to seedItems index p - 1, for example position 2 uses seedItems.get(1).
     */
    @Override
    public void onVersionSelected(int screen, int position, String version) {
        versionId = "";
        hasMore = true;
        for (VersionItem item : versionItems) {
            item.checked = false;
        }

        if(position == 0){
            checkRankButton.setText(activity.getResources().getString(R.string.version_label_seed));
        }else{
            checkRankButton.setText(version);
        }
        versionItems.get(position).checked = true;

        if(position != 0) {
            versionId = String.valueOf(SeedListActvity.seedItems.get(position-1).getAttributeId());
        }

        // Old rows are cleared and the list redrawn before the request so stale seeds disappear at
        // once.
        resources.clear();
        adapter.notifyDataSetChanged();
        adEntity=null;
        pageIndex = 1;
        requestPage();
        versionDialog.dismiss();
    }

    @Override
    public void onRequestError(int code, String text) {
        // Callbacks that arrive after the fragment is detached are ignored. isRequestCancelled
        // reports the same condition.
        if(!this.isAdded()) return;
        expandableList.hideFooter();
        expandableList.finishLoadMore();
        hideLoading();
        refreshList.onRefreshComplete();
        // An error only swaps in the connect layout when nothing is loaded; rows already shown
        // stay visible.
        if (resources.size() == 0) {
            refreshList.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResourceListLoaded(MapReflashResourceRespones data) {
        if(!this.isAdded()) return;
        expandableList.hideFooter();
        expandableList.finishLoadMore();
        hideLoading();

        if (data != null) {
            pageIndex++;

            // After incrementing, 2 means page 1 just arrived: the refresh spinner stops and rows
            // kept during the refresh are dropped now.
            if (pageIndex == 2) {
                refreshList.onRefreshComplete();
                resources.clear();
            }
            if (data.getAllData().size() == 0) {
                hasMore = false;
            }else {
                hasMore=true;
            }
            // Must run before addAll so that a date split across two pages joins the existing last
            // group instead of appearing twice.
            mergeLastGroup(data.getAllData());
            resources.addAll(data.getAllData());


            refreshList.setVisibility(View.VISIBLE);
            connectLayout.setVisibility(View.GONE);

            // load ad
            if (pageIndex == 2 && resources.size()>0 && resources.get(0)!=null && resources.get(0).getDataItems()!=null) {
                loadAdDetail(topAdSlot);
                loadAdDetail(190);
            }
            // Runs on every page so an ad whose position was beyond the first group, or that
            // arrived earlier, can be placed now.
            insertAdEntity();
            adapter.notifyDataSetChanged();

            // Newly added groups start collapsed, so all groups are expanded after each page.
            expandAllGroups();
        } else {
            refreshList.onRefreshComplete();
            hasMore = false;
        }
    }

    /**
     * When the new page's first date equals the last loaded date, both item lists are combined
     * into one fresh group placed at the head of newData, and the old last group is removed so the
     * caller's addAll re-adds it. Example: last group with 5 items and a new first group with the
     * same timestamp and 3 items give one group of 8. An empty newData ends in the caught
     * exception and leaves both lists unchanged.
     */
    public void mergeLastGroup(List<MapReflashResource> newData) {//合并最后一天
        try {
            if (resources != null && resources.size() > 0) {
                String lastGroup = resources.get(resources.size() - 1).getTimestamp();
                if (lastGroup.equals(newData.get(0).getTimestamp())) {
                    List<ResourceDetailEntity> items = resources.get(resources.size() - 1).getDataItems();
                    items.addAll(newData.get(0).getDataItems());
                    newData.remove(0);
                    resources.remove(resources.size() - 1);
                    MapReflashResource resource = new MapReflashResource();
                    resource.setTimestamp(lastGroup);
                    resource.setDataItems(items);
                    newData.add(0, resource);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the ad index from AdPagerAdapter.onPageSelected and moves the orange dot to it.
     */
    class DotIndexCallback implements Callback {

        @Override
        public void invoke(Object... values) {
            if (values != null) {
                Integer index = Integer.valueOf(values[0].toString());
                if (index != null) {
                    selectDot(index);
                }
            }
        }

    }
    /**
     * Carousel adapter that keeps a prebuilt view per page plus one copy at each end, so swiping
     * past either end can wrap. It registers itself as the pager's page listener and reports the
     * selected ad index through pageListener.
     */
    class AdPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<AdInfo> ads = new ArrayList<AdInfo>();
        private String tag;
        private Activity context;
        private LinkedList<View> pages = new LinkedList<View>();
        private Callback pageListener;
        private ViewPager pager;

        public AdPagerAdapter(Activity context, String tag,
                              ViewPager pager, Callback pageListener) {
            super();
            this.context = context;
            this.pager = pager;
            this.pageListener = pageListener;
            this.tag = tag;
            pager.setOnPageChangeListener(this);
        }

        /**
         * For ads A, B, C the pages become C, A, B, C, A: a copy of the last ad first and a copy
         * of the first ad last, so page p above 0 shows ad p - 1.
         */
        private void rebuildPages() {
            if (ads.size() > 0) {
                pages.clear();
                // add last one
                addPage(ads.get(ads.size() - 1));// 添加pages的开头
                for (AdInfo item : ads) {
                    addPage(item);
                }
                // add the first one
                addPage(ads.get(0));// 添加pages的末尾
            }
            notifyDataSetChanged();
        }

        /**
         * Maps a page position to its ad by subtracting the leading copy; position 0 returns the
         * first ad, and any lookup error returns null.
         */
        public AdInfo getAdAt(int index) {
            try {
                if (index == 0) {
                    return ads.get(index);
                }
                return ads.get(index - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void addPage(AdInfo ad) {
            String imageUrl = ad.getImgUrl();
            int id = ad.getId();
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // The view id carries the ad id.
            image.setId(id);
            ImageLoader.loadImage(context, imageUrl, image);
            pages.add(image);
        }

        /**
         * Null or empty lists are ignored, leaving the previous pages in place.
         */
        public void setAds(List<AdInfo> ads) {
            if (ads != null && ads.size() > 0) {
                this.ads.clear();
                this.ads.addAll(ads);
                rebuildPages();// 重新绘图
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Returns the prebuilt view for the position instead of creating one; the click listener
         * is bound each time to this page's position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = pages.get(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdInfo ad = getAdAt(position);
                    if (ad != null
                            && !StringUtil.isBlank(ad.getOrgUrl())) {
                        // track event
                        StatisticsUtil.onEvent(context,
                                "map_hot_list_ad_image_link/" + ad.getName(),
                                "map_hot_list_ad_image_link");
                        GameUtils.setMcResourceStart(context, 2, ad.getId(), 300, 1);
                        UiUtil.openUrl(context, ad.getOrgUrl());
                    }
                }
            });
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Views are themselves the page keys returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Landing on a copy jumps without animation to the matching real page; with A, B, C, page
         * 0 jumps to 3 and page 4 jumps to 1. The ad index reported is the page minus one.
         */
        @Override
        public void onPageSelected(int index) {
            if (pages.size() > 1) {
                if (index < 1) {
                    index = ads.size();
                    pager.setCurrentItem(index, false);
                } else if (index > ads.size()) {
                    index = 1;
                    pager.setCurrentItem(index, false);
                }
            }
            if (pageListener != null && index >= 1) {
                pageListener.invoke(index - 1);
            }
        }

    }
    /**
     * Reads the fragment's resources list: groups are dates and children are seeds or inserted
     * ads.
     */
    class SeedExpandableAdapter extends BaseExpandableListAdapter {
        public MapReflashResource getGroupItem(int position) {
            return resources == null ? null : resources.get(position);
        }

        public ResourceDetailEntity getChildItem(int groudPostion, int childPosition) {
            return resources.get(groudPostion).getDataItems().get(childPosition);
        }

        @Override
		public Object getChild(int groupPosition, int childPosition) {

			return getChildItem(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			 
			return childPosition;
		}
        /**
         * Ad entities supply their own showType, 0 for a banner or 1 for a list-style ad; seeds
         * use type 2.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            if (getChildItem(groupPosition, childPosition) instanceof ResourceAdDetailEntity) {
                return ((ResourceAdDetailEntity) getChildItem(groupPosition, childPosition)).showType;
            }
            return 2;
        }

        @Override
        public int getChildTypeCount() {
            return 3;
        }

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			switch (getChildType(groupPosition, childPosition)) {
            case 0: {
                final ResourceAdDetailEntity entity = (ResourceAdDetailEntity) getChildItem(groupPosition, childPosition);
                AdBannerHolder adSingleViewHolder;
                if (convertView == null) {
                    adSingleViewHolder = new AdBannerHolder();
                    convertView = new RelativeLayout(activity);
                     
                    // The ad view is built inside a plain RelativeLayout and kept in the holder
                    // for reuse.
                    adSingleViewHolder.adView = AdViewFactory.createAdView(activity, (ViewGroup) convertView, 85, 10, 10, 10, 10);

                    convertView.setTag(adSingleViewHolder);
                } else {
                    adSingleViewHolder = (AdBannerHolder) convertView.getTag();
                }
                adSingleViewHolder.adView.loadAd(activity, entity.imgUrl, 15.0f);
                // Listeners are set on every bind because a recycled row may now show a different
                // ad.
                adSingleViewHolder.adView.setAdIvOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                      GameUtils.reportUserStat(activity, 2, entity.adCode, 300, 1, null);
                      UiUtil.openUrl(activity, entity.linkUrl);
                    }
                });
                break;
            }
            case 1: {
                final ResourceAdDetailEntity adDetailEntity = (ResourceAdDetailEntity) getChildItem(groupPosition, childPosition);
                AdItemHolder adItemViewHolder;
                if (convertView == null) {
                    adItemViewHolder = new AdItemHolder();
                    convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
                    adItemViewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    adItemViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                    adItemViewHolder.briefView = (TextView) convertView.findViewById(R.id.brief);
                    adItemViewHolder.actionView=convertView.findViewById(R.id.sprend_action);
                    convertView.setTag(adItemViewHolder);
                } else {
                    adItemViewHolder = (AdItemHolder) convertView.getTag();
                }
                adItemViewHolder.titleView.setText(adDetailEntity.getTitle());
                adItemViewHolder.briefView.setText(adDetailEntity.brief);
                ImageLoader.loadImage(activity, adDetailEntity.imgUrl, adItemViewHolder.iconView, true);
                adItemViewHolder.actionView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        GameUtils.reportUserStat(activity, 2, adDetailEntity.adCode, 300, 1, null);
                        UiUtil.openUrl(activity, adDetailEntity.linkUrl);
                    }
                });
                break;
            }
            default: {
                ChildViewHolder viewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.seed_list_item, null);
                    viewHolder = new ChildViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.type = (TextView) convertView.findViewById(R.id.type);
                    viewHolder.size = (TextView) convertView.findViewById(R.id.size);
                    viewHolder.commend = (TextView) convertView.findViewById(R.id.commend);
                    viewHolder.version = (TextView) convertView.findViewById(R.id.version);
                    viewHolder.actionButton = (Button) convertView.findViewById(R.id.btn_action);
                    viewHolder.itemLayout=(RelativeLayout)convertView.findViewById(R.id.sprend_action);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ChildViewHolder) convertView.getTag();
                }

                final ResourceDetailEntity item = getChildItem(groupPosition, childPosition);
                if (item != null) {

                    viewHolder.title.setText(item.getExt2());
                    viewHolder.type.setText(McResourceMapSeedEnums.getNameText(item.getExt1()));
                    viewHolder.commend.setText(item.getBriefDesc());
                    ResourceCache.showVersions(item.getVersions(), item.getBaseTypeId(), viewHolder.version);
                    ImageLoader.loadImage(activity, item.getCoverImage(), viewHolder.icon,
                            ScreenUtil.dip2px(activity, 110), ScreenUtil.dip2px(activity, 65));
                    if (item.getStatDl() != null) {
                        try {
                            viewHolder.size.setText(GameUtils.formatNumber(item.getStatDl().getTotalCount(), activity.getResources().getString(R.string.play_count)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A seed is generated only when both of its text fields are present.
                            if (item.getExt2() != null && item.getExt1() != null) {
                                StatisticsUtil.onEvent(activity, "seed_list_download_onclick", null);
                                SeedGenerator.getInstance().makeSeed(item, activity);
                            }
                        }
                    });
                    viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, SeedDetailActivity.class);
                            // The detail screen receives the seed id as a string under the key
                            // detailId.
                            intent.putExtra("detailId", item.getId().toString());
                            startActivity(intent);
                        }
                    });
                }
                break;
            }
        }
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
            try {
                // Missing groups or item lists count as zero children, and a position out of range
                // also gives zero through the catch.
                return getGroupItem(groupPosition) == null || getGroupItem(groupPosition).getDataItems() == null ? 0 : getGroupItem(groupPosition).getDataItems().size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
		}

		@Override
		public Object getGroup(int groupPosition) {

			return getGroupItem(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return resources == null ? 0 : resources.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			 
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			 GroupViewHolder viewHolder;
	            if (convertView == null) {
	                convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_list_item, null);
	                viewHolder = new GroupViewHolder();
	                viewHolder.dateText = (TextView) convertView.findViewById(R.id.date);
	                viewHolder.spreadCheck = (CheckBox) convertView.findViewById(R.id.spread_group);
	                convertView.setTag(viewHolder);
	            } else {
	                viewHolder = (GroupViewHolder) convertView.getTag();
	            }
	            MapReflashResource item = getGroupItem(groupPosition);
	            if (item != null) {

	                viewHolder.dateText.setText(item.getTimestamp());
	            }
	            viewHolder.spreadCheck.setChecked(isExpanded);
	          

	            return convertView;
		}

		@Override
		public boolean hasStableIds() {
			  
			// Ids are positions, which shift when an ad row is inserted, so they are not stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			  
			// Rows react only through listeners on their inner views.
			return false;
		}
		@Override
		 public void onGroupCollapsed(int groupPosition) {
		        super.onGroupCollapsed(groupPosition);
		        

		    }
		class GroupViewHolder{
			TextView dateText;
			CheckBox spreadCheck;
		}
		class ChildViewHolder{
			TextView title;
	        TextView type;
	        TextView size;
	        TextView commend;
	        TextView version;
	        Button actionButton;
	        ImageView icon;
	        RelativeLayout itemLayout;

			
		}

	}

    /**
     * Uses the adapter's group count, so it must run after resources and the adapter are updated.
     */
    public void expandAllGroups() {
    	for(int i=0; i<adapter.getGroupCount(); i++) {
            expandableList.expandGroup(i);
        }     
    }


    /**
     * Adds the filter header below the banner container; the version_layout part is hidden and
     * only the button is used.
     */
    public void initVersionHeader() {
        View versionHeader = LayoutInflater.from(activity).inflate(R.layout.inflate_res_header_view, null);
        expandableList.addHeaderView(versionHeader);
        versionHeader.findViewById(R.id.version_layout).setVisibility(View.GONE);

        checkRankButton = (Button) versionHeader.findViewById(R.id.check_rank);
        checkRankButton.setText(activity.getResources().getString(R.string.version_label_seed));
        checkRankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionDialog();
            }
        });
    }

    /**
     * The first entry is checked by default and stands for no filter; the rest follow seedItems in
     * order, which onVersionSelected relies on for its index mapping.
     */
    public void buildVersionItems() {

        versionItems.clear();
        versionItems.add(new VersionItem("全部", true));
        if (SeedListActvity.seedItems != null) {
            for (VersionItemsEntity versions : SeedListActvity.seedItems) {
                VersionItem item = new VersionItem(versions.getAttributeName(), false);
                versionItems.add(item);

            }
        }
    }



    public void loadGridAds() {
        // A non-positive ad id turns the grid ads off.
        if (gridAdId <= 0) {
            return;
        }

        final SeedListFragment self = this;
        ApiClient.getAdApi().loadAds(gridAdId, new ApiCallback<AdResult>() {
            @Override
            public void onApiError(int code, String text) {
                if (!self.isAdded()) {
                    return;
                }
                bottomGrid.setVisibility(View.GONE);
            }

            @Override
            public void onApiSuccess(ApiResponse<AdResult> data) {

                if (!self.isAdded()) {
                    return;
                }
                if (data == null || data.getResult() == null || data.getResult().getData() == null || bottomAdapter == null || data.getResult().getData().size() <= 0) {
                    bottomGrid.setVisibility(View.GONE);
                    return;
                }
                // The grid sits inside bannerView, which is attached to the header by whichever ad
                // load succeeds first.
                if (headerContainer.getChildCount()==0){
                    headerContainer.addView(bannerView);
                }

                bannerView.setVisibility(View.VISIBLE);
                bottomGrid.setVisibility(View.VISIBLE);
                bottomAdapter.setAds(data.getResult().getData());
                // One column per ad keeps all text ads on a single row.
                bottomGrid.setNumColumns(bottomAdapter.getCount());
                bottomAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isApiCanceled() {
                return !self.isAdded();
            }
        });
    }

    public void loadBannerAds(){
        if (bannerAdId <= 0) {
            return;
        }

        final SeedListFragment self = this;

        ApiClient.getAdApi().loadAds(bannerAdId, new ApiCallback<AdResult>() {
            @Override
            public void onApiError(int code, String text) {
                if (!self.isAdded()) {
                    return;
                }

                // bannerView also holds the grid, so hiding it hides both ad sets.
                bannerView.setVisibility(View.GONE);

                bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }

            @Override
            public void onApiSuccess(ApiResponse<AdResult> data) {
                if (!self.isAdded()) {
                    return;
                }
                if (data != null && data.getResult() != null && data.getResult().getData() != null) {
                    topAdPager.setAds(data.getResult().getData());

                    if (topFlipper == null
                            || data.getResult().getData() == null
                            || data.getResult().getData().size() <= 0) {
                        bannerView.setVisibility(View.GONE);
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                    } else {
                        // With more than one ad, page 1 is the first real page rather than the
                        // leading copy.
                        if (data.getResult().getData().size() > 1) {
                            topFlipper.setCurrentItem(1);
                        }
                        if (headerContainer.getChildCount()==0) {
                            headerContainer.addView(bannerView);
                        }
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                        showDots(data.getResult().getData());
                    }
                    return;
                }

                bannerView.setVisibility(View.GONE);
                bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }

            @Override
            public boolean isApiCanceled() {
                return !self.isAdded();
            }
        });

    }

    /**
     * Restarts at page 1. The shown list is cleared only when that page arrives, in onResourceListLoaded.
     */
    @Override
    public void onRefresh() {
        hasMore = true;
        adEntity=null;
        pageIndex = 1;
        requestPage();
    }

    /**
     * Requests page pageIndex; callers set pageIndex first, and refresh, version change or
     * load-more decide it. When offline all spinners and footers stop, and the connect layout
     * appears only if nothing is loaded yet.
     */
    public void requestPage() {

        if (!hasMore) {
            showToast(R.string.no_more_data);
            expandableList.hideFooter();
            expandableList.finishLoadMore();
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            hideLoading();
            refreshList.onRefreshComplete();
            expandableList.hideFooter();
            expandableList.finishLoadMore();
            showConnectNetToast();
            if (resources.size() == 0) {
                refreshList.setVisibility(View.GONE);
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDesc != null) {
                    connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
                }
            }
        } else {
            ApiClient.getResourceApi().loadResourceList(pageIndex, McResourceBaseTypeEnums.Seed.getCode(), "",versionId ,this);
            // Ads are reloaded only with the first page so paging does not refetch them.
            if (pageIndex == 1) { //load all ad
                loadBannerAds();
                loadGridAds();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // Paging stops inside requestPage once hasMore is false.
        requestPage();
    }

    @Override
    public boolean isRequestCancelled() {
        // Lets the API skip delivering results once the fragment is detached, matching the isAdded
        // checks in the callbacks.
        return !this.isAdded();
    }
}
