/*
 * Shows script resources as a paged list of date groups in a pull-to-refresh expandable list.
 * Above the list it can show a banner carousel, a grid of ad links, a recommendation strip and a
 * version/type filter header. refreshResources starts every load: it requests page pageIndex and,
 * on page 1, also loads banner ads, grid ads and recommendations. onResult folds each page into
 * resourceGroups and splices list ads into the first group. The tab title picks the endpoint and
 * ad slots. A broadcast receiver, registered only between onResume and onPause, passes download
 * results to downloadHandler, which toasts and redraws both lists.
 */
package com.duowan.groundhog.mctools.activity.plug;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.AdItemHolder;
import com.duowan.groundhog.mctools.activity.brocast.ResourceDownloadBrocast;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.item.VersionItem;
import com.selbezo.util.ScreenUtil;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyController;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletBuyableFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.GrapeListview;
import com.selbezo.app.widget.VersionChooseDialog;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.McResourceClassifyEntity;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.VersionItemsEntity;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own refresh, load-more, filter-dialog and list-API listener, so every page request
 * passes this and its outcome lands in onResult or onError.
 */
public class PluginResourceFragment extends MyWalletBuyableFragment implements ResourceCallback,
        VersionChooseDialog.VersionSelectListener, PullToRefreshBase.OnLoadMoreListener,
        PullToRefreshBase.OnRefreshListener, ApiCallback2<MapReflashResourceRespones> {

    PullToRefreshExpandableListView pullRefreshList;
    private PullToRefreshExpandableListView.MyExpandableListView expandableList;
    LinearLayout connectLayout;
    TextView connectDescText;

    GroupAdapter groupAdapter;
    /**
     * Date groups in load order. They are cleared when a fresh first page arrives and extended by
     * later pages. Group 0 also receives inserted ad entries.
     */
    List<MapReflashResource> resourceGroups = new ArrayList<MapReflashResource>();
    /**
     * Set false by onError, a null response or an empty page; refreshResources then stops
     * requesting until a refresh, retry or filter change sets it back.
     */
    boolean hasMore = true;
    /**
     * Next page to request. It starts at 1, is reset to 1 on refresh, retry or filter change, and
     * is incremented only when a response arrives, so it reads 2 right after the first page.
     */
    int pageIndex = 1;

    ResourceDownloadBrocast downloadReceiver;
    Activity activity;
    McResourcesDao dataStore;

    private LayoutInflater inflater;

    /**
     * Set in setUserVisibleHint; download-success toasts and registration run only while this is
     * true.
     */
    private boolean visibleToUser;
    /**
     * An empty string means no type filter. The type dialog sets it, and only general list
     * requests send it.
     */
    private String categoryId = "";

    // 广告，显示不同类型
    private ResourceAdDetailEntity pendingAd;
    /**
     * Filled from the comma-separated js_opened preference in onResume, then handed to every row
     * holder and to addIfSupported after a download.
     */
    private ArrayList<String> openedJsItems = new ArrayList<String>();

    // fragment显示的tab标题，不同的tab广告不同
    String tabTitle;

    // 广告的id
    private int listAdId = 91;
    /**
     * A slot id of 0 or less disables that slot: loadBannerAds and loadGridAds return early and
     * onResult skips list ads. applyTabConfig overwrites these defaults for two tab titles.
     */
    private int bannerAdId = 34;
    private int gridAdId = 37;

    // 头部的扩展包更新时间和类型
    private View headerView;
    private Button checkVersionButton;
    private Button typeRankButton;
    private VersionChooseDialog versionDialog;
    /**
     * Each list holds a checked default 全部 entry at index 0, then one entry per static source
     * item, so dialog index n maps to source index n-1.
     */
    private ArrayList<VersionItem> versionItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> extraItems = new ArrayList<VersionItem>();
    private ArrayList<VersionItem> typeItems = new ArrayList<VersionItem>();

    /**
     * Null means no version filter; otherwise it holds the attribute id of the chosen version,
     * sent only with general list requests.
     */
    private String selectedVersionId = null;

    // 推荐
    private RelativeLayout recommendContainer;
    /**
     * Backs RecommendAdapter; replaced wholesale on each non-empty recommendation result.
     */
    private List<ResourceDetailEntity> recommendItems = new ArrayList<ResourceDetailEntity>();
    private RecommendAdapter recommendAdapter;
    private RelativeLayout bottomContainer;

    // 顶部的广告banner
    private View bannerView;
    /**
     * topFlipper pages the banner ads, bottomFlipper shows the grid ads in one row, and
     * adDotLayout holds one dot per banner ad.
     */
    private AutoScrollViewPager topFlipper;
    private GridView bottomFlipper;
    private LinearLayout adDotLayout;
    /**
     * First list header. Whichever ad load succeeds first attaches bannerView to it, and the
     * child-count checks keep it from being attached twice.
     */
    private RelativeLayout headerContainer;

    private BannerPagerAdapter bannerAdapter;
    private AdGridAdapter adGridAdapter;
    private String pageName;
    /**
     * Notified on every touch of the list; comes from the constructor or from setCallback.
     */
    ActivityCallback listClickListener;

    /**
     * Receives download results from the receiver registered in onResume. arg1 1 means success and
     * -1 means failure; every message, whatever its arg1, also redraws both adapters.
     */
    Handler downloadHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            // Messages can arrive after the activity finishes, so they are dropped before any
            // resource or toast is touched.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (msg.arg1 == 1) {
                if (visibleToUser) {
                    // The payload is id;fileName;path. For example, 42;a.js;p gives id 42,
                    // fileName a.js and path p; a missing part leaves its value null.
                    String mapName = msg.obj != null ? msg.obj.toString() : "";
                    String[] vals = mapName.split(";");
                    Long id = null;
                    String path = null;
                    String fileName = null;
                    if (vals != null && vals.length > 0) {
                        id = StringUtil.parseLongOrDefault(vals[0], null);
                        fileName = vals.length > 1 ? vals[1] : null;
                        path = vals.length > 2 ? vals[2] : null;
                    }
                    // Only a complete triple is registered, but the success toast below still
                    // shows without one.
                    if (id != null && fileName != null && path != null) {
                        PluginVersionManager.getInstance().addIfSupported(activity, id, fileName, openedJsItems, path);
                    }
                    ToastUtil.showToast(activity, getResources().getString(R.string.toast_download_success));
                }
            } else if (msg.arg1 == -1) {
                ToastUtil.showToast(activity, getResources().getString(R.string.toast_download_faild));
            }
            // Redraw so rows pick up the new download state.
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Sets tab-specific ad slots and header flags at construction. The no-argument constructor
     * keeps the defaults until onActivityCreated restores the title from saved state.
     */
    public PluginResourceFragment(String tabTitle, ActivityCallback listClickListener) {
        this.tabTitle = tabTitle;
        this.listClickListener = listClickListener;
        applyTabConfig();
    }

    /**
     * Used when the framework recreates the fragment; tabTitle then comes from the saved bundle in
     * onActivityCreated.
     */
    public PluginResourceFragment() {

    }

    /**
     * Paints every dot gray, then the dot at cur orange. Any exception, such as an out-of-range
     * cur, is printed and ignored.
     */
    private void updateDots(int cur) {
        try {
            if (adDotLayout != null) {
                int num = adDotLayout.getChildCount();
                if (num > 0) {
                    for (int i = 0; i < num; i++) {
                        ImageView dot = (ImageView) adDotLayout.getChildAt(i);
                        dot.setImageResource(R.drawable.dot_gray);
                    }
                    ImageView dot = (ImageView) adDotLayout.getChildAt(cur);
                    dot.setImageResource(R.drawable.dot_orange);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bridges the banner adapter's page callback to updateDots by parsing the first argument, a
     * zero-based ad index, from its string form.
     */
    class BannerIndexCallback implements Callback {
        @Override
        public void invoke(Object... args) {
            if (args != null) {
                Integer index = Integer.valueOf(args[0].toString());
                if (index != null) {
                    updateDots(index);
                }
            }
        }
    }

    /**
     * Type 1 is the version filter and type 7 the type filter. A list holding only its default
     * entry is refilled in place first, so the dialog gets the same list object, now with any
     * static items loaded since the header was built.
     */
    private void showVersionDialog(ArrayList<VersionItem> items, int type) {
        if (type == 1 && versionItems.size() < 2) {
            loadVersionItems();
        } else if (type == 7 && typeItems.size() < 2) {
            loadTypeItems();
        }
        // A new dialog is built on each call; onVersionSelected dismisses the newest one.
        versionDialog = new VersionChooseDialog(activity, R.style.version_dialog, items, type);
        versionDialog.setOnVersionSelectedListener(this);
        versionDialog.show();

    }

    /**
     * Rebuilds the dot row for a non-empty list. One ad leaves the row empty; three ads give three
     * dots, the first orange, each padded 4 dp on both sides.
     */
    private void addAdDots(List<AdInfo> ads) {
        if (adDotLayout != null && ads != null && ads.size() > 0) {
            adDotLayout.removeAllViews();
            if (ads.size() > 1) {
                for (int j = 0; j < ads.size(); j++) {
                    ImageView dot = new ImageView(activity);
                    if (j == 0) {
                        dot.setImageResource(R.drawable.dot_orange);
                    } else {
                        dot.setImageResource(R.drawable.dot_gray);
                    }
                    int padding = ScreenUtil.dpToPx(activity, 4.0F);
                    dot.setPadding(padding, 0, padding, 0);
                    adDotLayout.addView(dot);
                }
            }
        }
    }

    /**
     * Endless banner carousel. The pages are the ads with a copy of the last ad in front and a
     * copy of the first ad at the end, and onPageSelected jumps from either copy to the matching
     * real page without animation.
     */
    class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private ViewPager pager;
        private LinkedList<View> pageViews = new LinkedList<View>();
        private Activity activity;
        private Callback pageCallback;
        private String pageName;
        private List<AdInfo> ads = new ArrayList<AdInfo>();

        public BannerPagerAdapter(Activity activity, String pageName, ViewPager view, Callback cb) {
            this.activity = activity;
            this.pager = view;
            this.pageCallback = cb;
            this.pageName = pageName;
            view.setOnPageChangeListener(this);
        }

        /**
         * For ads A, B, C the pages become C, A, B, C, A, so getCount is 5. An empty ad list keeps
         * the old pages but still notifies.
         */
        private void rebuildPages() {
            int len = ads.size();
            if (len > 0) {
                pageViews.clear();
                addPageView(ads.get(len - 1));
                for (AdInfo ad : ads) {
                    addPageView(ad);
                }
                addPageView(ads.get(0));
            }
            notifyDataSetChanged();
        }

        /**
         * Positions from 1 map to the ads index minus one because of the leading copy; with A, B,
         * C, position 2 gives B. Any lookup failure returns null, so that click is ignored.
         */
        public AdInfo getAdAt(int index) {
            try {
                if (index == 0) {
                    return ads.get(index);
                } else {
                    return ads.get(index - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The view id is the ad id, and the image loads into a view that stretches to fill the
         * page.
         */
        public void addPageView(AdInfo ad) {
            String url = ad.getImgUrl();
            int pageId = ad.getId();
            ImageView v = new ImageView(activity);
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setId(pageId);
            ImageLoader.loadImage(activity, url, v);
            pageViews.add(v);
        }

        /**
         * Null or empty input is ignored, keeping the current pages.
         */
        public void setAds(List<AdInfo> pageList) {
            if (pageList != null && pageList.size() > 0) {
                ads.clear();
                ads.addAll(pageList);
                rebuildPages();
            }
        }

        /**
         * Views live in pageViews and are reused across instantiations, so here they are only
         * detached from the pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager viewPager = ((ViewPager) container);
            viewPager.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * The click listener is rebound on each instantiation with the current position. Ads
         * without an original URL do nothing on click; the rest are counted, reported, then
         * opened.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View v = pageViews.get(position);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    AdInfo ad = getAdAt(position);
                    if (ad == null) {
                        return;
                    }
                    if (!StringUtil.isBlank(ad.getOrgUrl())) {
                        StatisticsUtil.onEvent(activity, "plugin_hot_list_ad_image_link/" + ad.getName(),
                                "plugin_hot_list_ad_image_link");
                        GameUtils.setMcResourceStart(activity, 2, ad.getId(), 300, 1);

                        UiUtil.openUrl(activity, ad.getOrgUrl());
                    }
                }
            });
            ((ViewPager) container).addView(v, 0);

            return v;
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
         * With A, B, C (five pages), landing on 0 jumps to 3 and landing on 4 jumps to 1. The
         * callback then gets pos minus one, so page 3 lights dot 2. The length check skips
         * wrapping when there are no pages.
         */
        @Override
        public void onPageSelected(int pos) {
            int len = pageViews.size();
            if (len > 1) {
                if (pos < 1) {
                    pos = ads.size();
                    pager.setCurrentItem(pos, false);
                } else if (pos > ads.size()) {
                    pos = 1;
                    pager.setCurrentItem(pos, false);
                }
            }
            if (pageCallback != null && pos >= 1) {
                pageCallback.invoke(pos - 1);
            }
        }
    }

    /**
     * 九宫格广告的Adapter
     * 
     */

    class AdGridAdapter extends BaseAdapter {

        private Activity activity;
        private List<AdInfo> ads;

        public AdGridAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Keeps the caller's list by reference; a null list counts as empty in getCount and
         * getItem.
         */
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
        public long getItemId(int id) {
            return id;
        }

        /**
         * ViewHolder pattern: the holder is made once per inflated cell and read back from the tag
         * on reuse. Binding errors are printed and the cell returned as is.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            AdGridViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_top_grid_view, null);
                holder = new AdGridViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.tag_image);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (AdGridViewHolder) convertView.getTag();
            }
            try {
                AdInfo ad = (AdInfo) getItem(pos);
                if (ad != null) {
                    ImageLoader.loadImage(activity, ad.getImgUrl(), holder.iconView);
                    holder.titleView.setText(ad.getName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }

        class AdGridViewHolder {
            ImageView iconView;
            TextView titleView;

            AdGridViewHolder() {
            }
        }
    }

    /**
     * Presents resourceGroups as date groups whose children are resource items or ad entries
     * spliced into group 0.
     */
    class GroupAdapter extends BaseExpandableListAdapter {
        public MapReflashResource getResourceGroup(int groupPos) {
            return resourceGroups == null ? null : resourceGroups.get(groupPos);
        }

        /**
         * No bounds or null checks: callers must pass positions inside getGroupCount and
         * getChildrenCount.
         */
        public ResourceDetailEntity getResourceItem(int groupPos, int childPos) {
            return resourceGroups.get(groupPos).getDataItems().get(childPos);
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            return getResourceItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        /**
         * Ad entries report their own showType, 0 for the large image layout and 1 for the
         * picture-and-text layout; ordinary resources are type 2.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            if (getResourceItem(groupPosition, childPosition) instanceof ResourceAdDetailEntity) {
                return ((ResourceAdDetailEntity) getResourceItem(groupPosition, childPosition)).showType;
            } else {
                return 2;
            }
        }

        /**
         * Must cover every value getChildType returns, because recycled views are handed back per
         * type; here those are 0, 1 and 2.
         */
        @Override
        public int getChildTypeCount() {
            return 3;

        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
                View convertView, final ViewGroup parent) {
            // Each branch builds or reuses a view of its own layout, so a recycled convertView
            // always carries the holder its branch casts to.
            switch (getChildType(groupPosition, childPosition)) {
            case 0:
                convertView = buildDetailWithAdBig(convertView, parent, groupPosition, childPosition);
                break;
            case 1:
                convertView = buildDetailWithAdSmall(convertView, parent, groupPosition, childPosition);
                break;
            case 2:
            default:
                ResourceDetailPlugin holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.plugin_download_item, null);
                    holder = new ResourceDetailPlugin();
                    holder.statusImage = (ImageView) convertView.findViewById(R.id.check_icon);
                    holder.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
                    holder.typeText = (TextView) convertView.findViewById(R.id.modtxt);
                    holder.initViews(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ResourceDetailPlugin) convertView.getTag();
                }
                try {
                    ResourceDetailEntity item = (ResourceDetailEntity) getChild(groupPosition, childPosition);
                    // The holder handles row state, downloads and purchase state. It gets the
                    // shared opened list, the resource store and refreshHandler so it can redraw
                    // both lists.
                    holder.init(activity, PluginResourceFragment.this, false, item, null, false, openedJsItems,
                            dataStore, refreshHandler);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            return convertView;
        }

        /**
         * showType 为 1 的图文广告项
         * 
         * @param convertView
         * @param parent
         * @param groupPos
         * @param childPos
         * @return
         */
        private View buildDetailWithAdSmall(View convertView, ViewGroup parent, int groupPos, int childPos) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
                AdItemHolder holder = new AdItemHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.briefView = (TextView) convertView.findViewById(R.id.brief);
                holder.actionView = convertView.findViewById(R.id.sprend_action);
                convertView.setTag(holder);
            }
            // The click listener is rebound on every bind so it reports and opens the entry now
            // shown, not one bound earlier to this recycled view.
            final ResourceAdDetailEntity item = (ResourceAdDetailEntity) getResourceItem(groupPos, childPos);
            AdItemHolder holder = (AdItemHolder) convertView.getTag();
            holder.titleView.setText(item.getTitle());
            holder.briefView.setText(item.brief);
            ImageLoader.loadImageWithOption(activity, item.imgUrl, holder.iconView, true);
            holder.actionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    // The click is reported with the ad code before the link opens.
                    GameUtils.reportUserStat(activity, 2, item.adCode, 300, 1, null);
                    UiUtil.openUrl(activity, item.linkUrl);
                }
            });
            return convertView;
        }

        /**
         * showType 为 0 的大图广告项
         * 
         * @param convertView
         * @param parent
         * @param groupPos
         * @param childPos
         * @return
         */
        private View buildDetailWithAdBig(View convertView, ViewGroup parent, int groupPos, int childPos) {
            // The container and ad view are created once per recycled view; later binds only
            // change the image and click target.
            if (convertView == null) {
                AdBannerHolder holder = new AdBannerHolder();
                RelativeLayout container = new RelativeLayout(activity);
                holder.adView = AdViewFactory.createAdView(activity, container, 85, 10, 10, 10, 10);
                convertView = container;
                convertView.setTag(holder);
            }
            final ResourceAdDetailEntity item = (ResourceAdDetailEntity) getResourceItem(groupPos, childPos);
            AdBannerHolder holder = (AdBannerHolder) convertView.getTag();
            // The image loads on every bind because the same container can show a different ad
            // after recycling.
            holder.adView.loadAd(activity, item.imgUrl, 15.0F);
            holder.adView.setAdIvOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    GameUtils.reportUserStat(activity, 2, item.adCode, 300, 1, null);
                    UiUtil.openUrl(activity, item.linkUrl);
                }
            });
            return convertView;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            // Any failure while reading a group counts as zero children so layout continues.
            try {
                return (getResourceGroup(groupPosition) == null || getResourceGroup(groupPosition).getDataItems() == null) ? 0
                        : getResourceGroup(groupPosition).getDataItems().size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return getResourceGroup(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return resourceGroups == null ? 0 : resourceGroups.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        /**
         * Shows the group timestamp, with the check box mirroring expansion. Groups are opened by
         * expandAllGroups, and taps can't collapse them because the group click listener consumes
         * taps.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_resource_list_item, null);
                GroupViewHolder holder = new GroupViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                holder.spreadCheck = (CheckBox) convertView.findViewById(R.id.spread_group);
                convertView.setTag(holder);
            }
            final MapReflashResource item = getResourceGroup(groupPosition);
            GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
            if (item != null) {
                holder.dateText.setText(item.getTimestamp());
            }
            holder.spreadCheck.setChecked(isExpanded);
            return convertView;
        }

        /**
         * Ids are positions, which shift when ads are inserted or pages merged, so they are
         * declared unstable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            return false;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        class GroupViewHolder {

            CheckBox spreadCheck;
            TextView dateText;

        }
    }

    // 模组列表加载失败
    @Override
    public void onError(int errCode, String errMsg) {
        // After detach nothing is touched. Otherwise the message is toasted, loading ends, paging
        // stops by clearing hasMore, and both the load-more footer and pull-to-refresh complete.
        if (!isAdded()) {
            return;
        }
        if (isAdded() && errMsg != null) {
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
        }
        hideLoading();
        hasMore = false;
        expandableList.hideFooter();
        expandableList.finishLoadMore();
        pullRefreshList.onRefreshComplete();
    }

    /**
     * A null array throws. An empty array or a first element that isn't an ActivityCallback is
     * printed and leaves the listener unchanged.
     */
    @Override
    public void setCallback(Object... args) {
        if (args == null) {
            throw new RuntimeException("Invalid arguments!");
        }
        try {
            listClickListener = (ActivityCallback) args[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inflater is kept for addVersionHeader, which runs later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.resources_group_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // After recreation only the no-argument constructor ran, so the tab config is rebuilt from
        // the saved title before anything depends on it.
        if (savedInstanceState != null) {
            this.tabTitle = savedInstanceState.getString("mTabTitle");
            applyTabConfig();
        }

        activity = getActivity();
        pullRefreshList = (PullToRefreshExpandableListView) getView().findViewById(R.id.item_list);
        expandableList = pullRefreshList.getrefreshableView();
        connectDescText = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        groupAdapter = new GroupAdapter();
        // Consuming group taps keeps every group expanded.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        pullRefreshList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is forwarded first; returning false lets the list still scroll and
                // refresh.
                if (listClickListener != null) {
                    listClickListener.onCallback();
                }
                return false;
            }
        });
        pullRefreshList.setOnRefreshListener(this);
        expandableList.setOnLoadMoreListener(this);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // The retry button restarts at page 1 with paging re-enabled.
                pageIndex = 1;
                hasMore = true;
                refreshResources();
            }
        });
        dataStore = new McResourcesDao(activity);
        // 添加头部广告
        createBannerView();

        // The banner is built by createBannerView above but not attached; ad loads attach it here
        // when data arrives. Headers show in the order they are added: banner, recommendations,
        // the more header, then the filter header, all before setAdapter.
        headerContainer = new RelativeLayout(activity);
        expandableList.addHeaderView(headerContainer);

        // 推荐列表
        recommendContainer = new RelativeLayout(activity);
        expandableList.addHeaderView(recommendContainer);
        bottomContainer = new RelativeLayout(activity);
        expandableList.addHeaderView(bottomContainer);

        // Tabs that set typeHeaderEnabled in applyTabConfig get no filter header, so headerView
        // stays null and refreshResources skips it.
        if (!typeHeaderEnabled) {
            addVersionHeader();
        }

        expandableList.setAdapter(groupAdapter);

        // 刷新数据
        PluginVersionManager.getInstance().refreshVersion(activity);
    }

    /**
     * Called after each result so new groups open; needs groupAdapter, which exists only after
     * onActivityCreated.
     */
    public void expandAllGroups() {
        for (int i = 0; i < groupAdapter.getGroupCount(); i++) {
            expandableList.expandGroup(i);
        }
    }

    /**
     * Unregistering again is a no-op when onPause already cleared the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
    }

    /**
     * Reports pageIndex - 1 as the number of pages loaded, but only for the 精品 and 推荐 tabs: two
     * successful pages leave pageIndex at 3, so 2 is reported.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (tabTitle == null || getActivity() == null) {
                return;
            }
            // 离开时上报浏览到的页数
            if (tabTitle.equals("精品")) {
                StatisticsUtil.onEventValue(getActivity(), "res_mod_end_page", "res_mod_boutique",
                        String.valueOf(pageIndex - 1));
            } else if (tabTitle.equals("推荐")) {
                StatisticsUtil.onEventValue(getActivity(), "res_mod_end_page", "res_mod_recommend",
                        String.valueOf(pageIndex - 1));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nulls the field after unregistering, so repeated calls from onPause and onDestroy unregister
     * only once.
     */
    public void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Stops the banner auto-scroll with the receiver. topFlipper exists only after
     * onActivityCreated, so errors are printed and ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterDownloadReceiver();
        try {
            topFlipper.stopAutoScroll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts auto-scroll and reloads opened entries from preferences, except for the game type
     * matching the ChinaGame code. The plugin switch is then set by whether any entry was parsed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            topFlipper.startAutoScroll();
            SharedPreferences prefs = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
            String openJsString = null;
            if (prefs != null) {
                openJsString = prefs.getString("js_opened", null);
            }
            if (!StringUtil.isBlank(openJsString)
                    && GameWorldManager.getGameType() != InstallGameTypeEnums.ChinaGame.getCode()) {
                // The list is replaced only when the preference holds text; a blank value keeps
                // the earlier entries.
                openedJsItems.clear();
                String[] jsArray = openJsString.split(",");
                for (String js : jsArray) {
                    openedJsItems.add(js);
                }
                if (openedJsItems.size() > 0) {
                    SettingsStore.setPluginEnable(activity, true);
                } else {
                    SettingsStore.setPluginEnable(activity, false);
                }
            }

            // Registered here and removed in onPause, so download broadcasts reach downloadHandler
            // only while resumed; the null check prevents double registration.
            if (downloadReceiver == null) {
                downloadReceiver = new ResourceDownloadBrocast(downloadHandler);
                activity.registerReceiver(downloadReceiver, new IntentFilter("PROGRESS_DOWNLOAD_JS"));
            }
            // Redraws rows so changes made while paused, such as the opened entries, show.
            if (groupAdapter != null) {
                groupAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the tab title is saved; paging, filters and lists reload after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mTabTitle", this.tabTitle);
    }

    /**
     * Skips when there is no pending ad, no group, or the ad is already in group 0, so repeated
     * calls insert it at most once. With position 5, an eight-item group gets it at index 5. A
     * three-item group gets it appended only when later groups exist; otherwise it stays pending
     * for the next result.
     */
    private void insertAdIntoList() {
        if (pendingAd == null || resourceGroups.size() <= 0
                || resourceGroups.get(0).getDataItems().contains(pendingAd)) {
            return;
        }
        if (resourceGroups.get(0).getDataItems().size() > pendingAd.position) {
            resourceGroups.get(0).getDataItems().add(pendingAd.position, pendingAd);
        } else {
            if (resourceGroups.size() > 1) {
                resourceGroups.get(0).getDataItems().add(pendingAd);
            } else {
                return;
            }
        }
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Needs at least one group, because the loader receives group 0's item list; onResult checks
     * this before calling. The callback ignores results after detach; otherwise the ad becomes
     * pendingAd and is inserted.
     */
    private void loadAdDetail(int adid) {
        new AdTaskLoader(1).loadResourceAd(this, adid, groupAdapter,
                resourceGroups.get(0).getDataItems(), new AdTaskLoader.AdCallback() {
                    @Override
                    public void onAdReady(Object item) {
                        if (!isAdded()) {
                            return;
                        }
                        pendingAd = (ResourceAdDetailEntity) item;
                        insertAdIntoList();
                    }
                });
    }

    /**
     * Tracks visibility for download toasts and records a statistics event each time the 推荐 tab
     * becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            if (tabTitle != null && tabTitle.equals("推荐")) {
                StatisticsUtil.onEventMap(getActivity(), "res_mod_recommend", null);
            }
        }
    }

    /**
     * Both flags are set together by applyTabConfig for the 推荐 and 拓展包 tabs. skipRecommend stops
     * loadRecommendResources, and typeHeaderEnabled suppresses the filter header.
     */
    private boolean skipRecommend;
    private boolean typeHeaderEnabled;

    /**
     * 推荐 turns off list ads and uses banner 124 and grid 127. 拓展包 sets every slot to 0, so no ads
     * load. Other titles return early, keeping 91, 34 and 37 and both flags false.
     */
    private void applyTabConfig() {
        if (tabTitle != null && tabTitle.equals("推荐")) {
            listAdId = 0;
            bannerAdId = 124;
            gridAdId = 127;
        } else if (tabTitle != null && tabTitle.equals("拓展包")) {
            listAdId = 0;
            bannerAdId = 0;
            gridAdId = 0;
        } else {
            return;
        }
        skipRecommend = true;
        typeHeaderEnabled = true;
    }

    /**
     * Inflates the filter header with the rank row hidden and the type row shown. The version
     * button opens dialog type 1 and the type button type 7. Both lists are filled now from static
     * data and refilled when a dialog opens if still empty.
     */
    private void addVersionHeader() {
        // 框框头
        headerView = this.inflater.inflate(R.layout.inflate_res_header_view, null);
        expandableList.addHeaderView(headerView);
        headerView.findViewById(R.id.rank_layout).setVisibility(View.GONE);
        checkVersionButton = (Button) headerView.findViewById(R.id.check_version);
        checkVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionDialog(versionItems, 1);
            }
        });
        headerView.findViewById(R.id.type_layout).setVisibility(View.VISIBLE);
        typeRankButton = (Button) headerView.findViewById(R.id.type_rank);
        typeRankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVersionDialog(typeItems, 7);
            }
        });
        loadVersionItems();
        loadTypeItems();
    }

    // 顶部广告视图
    private View createBannerView() {
        // Banner height is a sixth of the screen height; a 1920 px screen gives 320 px.
        int H = activity.getResources().getDisplayMetrics().heightPixels / 6;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, H);
        bannerView = LayoutInflater.from(activity).inflate(R.layout.community_top_banner_item_layout, null);
        bannerView.setVisibility(View.GONE);
        topFlipper = (AutoScrollViewPager) bannerView.findViewById(R.id.top_flipper);
        adDotLayout = (LinearLayout) bannerView.findViewById(R.id.ad_dot);
        bottomFlipper = (GridView) bannerView.findViewById(R.id.bottom_flipper);

        adGridAdapter = new AdGridAdapter(activity);
        bottomFlipper.setAdapter(adGridAdapter);// 底部的九宫格View
        // Grid clicks match banner clicks: items without an original URL are ignored, and the rest
        // are counted, reported, then opened.
        bottomFlipper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdInfo item = (AdInfo) adGridAdapter.getItem(position);
                if (item != null && !StringUtil.isBlank(item.getOrgUrl())) {
                    StatisticsUtil.onEvent(activity, "plugin_hot_list_ad_txt_link/" + item.getName(),
                            "plugin_hot_list_ad_txt_link");
                    GameUtils.setMcResourceStart(activity, 2, item.getId(), 300, 1);

                    UiUtil.openUrl(activity, item.getOrgUrl());
                }

            }
        });

        bannerAdapter = new BannerPagerAdapter(activity, pageName, topFlipper, new BannerIndexCallback());
        topFlipper.setLayoutParams(rlp);
        topFlipper.setAdapter(bannerAdapter);
        // Auto-scroll every 4000 ms, cycling past the last page and pausing while touched.
        long timeInterval = 4 * 1000L;
        topFlipper.setInterval(timeInterval);
        topFlipper.setCycle(true);
        topFlipper.setBorderAnimation(true);
        topFlipper.setStopScrollWhenTouch(true);
        topFlipper.setSlideBorderMode(1);

        return bannerView;
    }

    /**
     * The 推荐 and 拓展包 tabs call their own endpoints with only the page. Every other tab calls the
     * general list with categoryId and selectedVersionId, so the filters apply only there. Results
     * arrive in onResult or onError.
     */
    private void requestResources() {
        if (tabTitle != null && tabTitle.equals("推荐")) {
            ApiClient.getResourceApi().loadRecommendList(McResourceBaseTypeEnums.Script.getCode(), pageIndex, this);
        } else if (tabTitle != null && tabTitle.equals("拓展包")) {
            ApiClient.getResourceApi().loadExpansionList(McResourceBaseTypeEnums.Script.getCode(), pageIndex, this);
        } else {
            ApiClient.getResourceApi().loadResourceList(pageIndex, McResourceBaseTypeEnums.Script.getCode(), categoryId,
                    selectedVersionId, this);
        }
    }

    // 推荐列表View
    private View createRecommendView() {
        // Each call creates a fresh adapter and replaces recommendAdapter; it reads the shared
        // recommendItems list.
        View view = LayoutInflater.from(activity).inflate(R.layout.map_resource_recommend_layout, null);
        GrapeListview grapeListView = (GrapeListview) view.findViewById(R.id.item_list);
        recommendAdapter = new RecommendAdapter();
        grapeListView.setAdapter(recommendAdapter);
        return view;
    }

    /**
     * 推荐的适配器，底部recommend
     * 
     */
    class RecommendAdapter extends BaseAdapter {
        /**
         * No bounds check; positions come from getCount.
         */
        public ResourceDetailEntity getItemAt(int position) {
            return recommendItems == null ? null : recommendItems.get(position);
        }

        @Override
        public int getCount() {
            return recommendItems == null ? 0 : recommendItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Reuses the holder stored in the tag, then binds the item at pos.
         */
        @Override
        public View getView(final int pos, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = LayoutInflater.from(activity).inflate(R.layout.plugin_download_recommend_item, null);
                ResourceDetailPlugin holder = new ResourceDetailPlugin();
                holder.initViews(contentView);
                holder.statusImage = (ImageView) contentView.findViewById(R.id.check_icon);
                holder.cornerIcon = (ImageView) contentView.findViewById(R.id.corner_icon);
                holder.typeText = (TextView) contentView.findViewById(R.id.modtxt);
                contentView.setTag(holder);
            }

            final ResourceDetailEntity mapItem = getItemAt(pos);
            ResourceDetailPlugin holder = (ResourceDetailPlugin) contentView.getTag();
            // Icon size depends on type: skins get 70 by 70 dp, all others 110 by 65 dp, converted
            // to pixels for the screen density.
            RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
            if (mapItem.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
                layoutParams.width = DensityUtil.dip2px(getActivity(), 70.0F);
                layoutParams.height = DensityUtil.dip2px(getActivity(), 70.0F);
            } else {
                layoutParams.width = DensityUtil.dip2px(getActivity(), 110.0F);
                layoutParams.height = DensityUtil.dip2px(getActivity(), 65.0F);
            }
            try {
                // The shared opened list, resource store and refreshHandler let the holder redraw
                // both lists after an action; pos is passed along with the item.
                holder.initWithOptions(activity, PluginResourceFragment.this, false, mapItem, null, true,
                        openedJsItems, dataStore, refreshHandler, pos, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return contentView;
        }
    }

    /**
     * If the page's first group has the last shown group's timestamp, the shown items are moved
     * into that group and the shown group is removed, so the caller's addAll appends one combined
     * group. Shown d(3) with page d(2), e gives page d(5), e. The same item list is kept, so an ad
     * in it survives. An empty page throws inside and is caught.
     */
    public void mergeResourceGroups(List<MapReflashResource> outgroups) {
        try {
            if (resourceGroups != null && resourceGroups.size() > 0) {
                String afterDate = resourceGroups.get(resourceGroups.size() - 1).getTimestamp();
                if (afterDate.equals(outgroups.get(0).getTimestamp())) {
                    List<ResourceDetailEntity> afterGroup = resourceGroups.get(resourceGroups.size() - 1).getDataItems();
                    afterGroup.addAll(outgroups.get(0).getDataItems());
                    outgroups.remove(0);
                    resourceGroups.remove(resourceGroups.size() - 1);
                    MapReflashResource mrr = new MapReflashResource();
                    mrr.setTimestamp(afterDate);
                    mrr.setDataItems(afterGroup);
                    outgroups.add(0, mrr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 加载模组列表数据
    @Override
    public void onResult(MapReflashResourceRespones data) {
        // pageIndex is incremented first, so pageIndex 2 marks the first page of a fresh load: old
        // groups are cleared and pull-to-refresh completes. An empty page clears hasMore.
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (data != null) {
            pageIndex++;
            if (pageIndex == 2) {
                resourceGroups.clear();
                pullRefreshList.onRefreshComplete();
            }
            if (data.getAllData().size() > 0) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            mergeResourceGroups(data.getAllData());//合并逻辑 
            resourceGroups.addAll(data.getAllData());
            // List ads are requested only on a fresh first page with a positive listAdId, after
            // checking that group 0 and its item list exist, as loadAdDetail requires.
            if (pageIndex == 2 && resourceGroups.size() > 0 && resourceGroups.get(0) != null
                    && resourceGroups.get(0).getDataItems() != null && listAdId > 0) {

                loadAdDetail(listAdId); // 插入广告位

                // A second slot with a fixed id is requested; both results go through pendingAd,
                // so it holds whichever finished last.
                loadAdDetail(187); // 插入广告位

            }
            // Retries a pending ad that couldn't be placed before, such as when group 0 was too
            // short.
            insertAdIntoList();
            groupAdapter.notifyDataSetChanged();
            expandAllGroups();
        } else {
            hasMore = false;
        }
        // Runs for null data too, so the footer always stops.
        expandableList.hideFooter();
        expandableList.finishLoadMore();
    }

    /**
     * Loads recommendations. A non-empty result rebuilds the recommendation view from scratch and
     * swaps in the new items. Errors are ignored, keeping any earlier view.
     */
    public void loadRecommendResources() {
        if (skipRecommend) {
            return;
        }
        ApiClient.getResourceApi().loadRecommendResource(McResourceBaseTypeEnums.Script.getCode(), 1,
                new ApiCallback2<MapReflashResource>() {

                    @Override
                    public void onError(int errCode, String errMsg) {
                    }

                    @Override
                    public void onResult(MapReflashResource data) {
                        if (!isAdded()) {
                            return;
                        }
                        if (data != null && data.getDataItems() != null && data.getDataItems().size() > 0) {
                            if (recommendContainer.getChildCount() > 0) {
                                recommendContainer.removeAllViews();
                            }
                            // addView
                            View view = createRecommendView();
                            recommendContainer.addView(view);
                            // The more header is added once, and only while hasResources() holds
                            // at the time of a result.
                            if (bottomContainer.getChildCount() == 0 && hasResources()) {
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
                                bottomContainer.addView(createMoreHeader(), lp);
                            }
                            recommendItems.clear();
                            recommendItems.addAll(data.getDataItems());
                            recommendAdapter.notifyDataSetChanged();
                        }
                    }

                    // Cancellation follows isAdded, like the other callbacks in this class.
                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }
                });
    }

    /**
     * Skipped when gridAdId is 0 or less. On success the grid gets one column per ad, so four ads
     * make one row of four. The banner view is attached and shown even when only the grid has
     * content.
     */
    public void loadGridAds() {
        if (gridAdId <= 0) {
            return;
        }
        ApiClient.getAdApi().loadAds(gridAdId, new ApiCallback<AdResult>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                // Failure hides only the grid; the banner view stays under loadBannerAds' control.
                bottomFlipper.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (!isAdded()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().getData() != null
                        && adGridAdapter != null
                        && (response.getResult().getData().size() > 0)) {
                    if (headerContainer.getChildCount() == 0) {
                        headerContainer.addView(bannerView);
                    }
                    bannerView.setVisibility(View.VISIBLE);
                    bottomFlipper.setVisibility(View.VISIBLE);
                    adGridAdapter.setAds(response.getResult().getData());
                    bottomFlipper.setNumColumns(adGridAdapter.getCount());
                    adGridAdapter.notifyDataSetChanged();
                } else {
                    bottomFlipper.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean isFinished() {
                return !isAdded();
            }
        });

    }

    /**
     * Skipped when bannerAdId is 0 or less. On success the ads are handed to the carousel, the
     * banner view is attached and shown, and the dots are rebuilt.
     */
    public void loadBannerAds() {
        if (bannerAdId <= 0) {
            return;
        }
        ApiClient.getAdApi().loadAds(bannerAdId, new ApiCallback<AdResult>() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                bannerView.setVisibility(View.GONE);
                bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (!isAdded()) {
                    return;
                }
                // A missing result hides the whole banner view, including a grid that grid ads
                // made visible, and its carousel section.
                if (response == null || response.getResult() == null || response.getResult().getData() == null) {
                    bannerView.setVisibility(View.GONE);
                    bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                } else {
                    bannerAdapter.setAds(response.getResult().getData());
                    if (topFlipper != null && response.getResult().getData() != null
                            && response.getResult().getData().size() > 0) {
                        // With more than one ad the pager starts at position 1, the first real ad
                        // after the leading copy of the last one.
                        if (response.getResult().getData().size() > 1) {
                            topFlipper.setCurrentItem(1);
                        }
                        if (headerContainer.getChildCount() == 0) {
                            headerContainer.addView(bannerView);
                        }
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                        addAdDots(response.getResult().getData());
                    } else {
                        bannerView.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean isFinished() {
                return !isAdded();
            }
        });
    }

    /**
     * Entry point for every page load. With hasMore false it only finishes the footer and shows
     * the no-more-data toast.
     */
    public void refreshResources() {
        if (!hasMore) {
            showToast(R.string.no_more_data);
            expandableList.hideFooter();
            expandableList.finishLoadMore();
            showToast(R.string.no_more_data);
            return;
        }
        connectLayout.setVisibility(View.GONE);
        // When NetToolUtil.isNetworkAvailable(activity) is false, both lists are emptied and the connect layout is
        // shown. Its button retries from page 1.
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            recommendItems.clear();
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
            resourceGroups.clear();
            groupAdapter.notifyDataSetChanged();
            pullRefreshList.onRefreshComplete();
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescText != null) {
                connectDescText.setText(activity.getResources().getString(R.string.no_wifi_map));
            }

        } else {
            // Page 1 also loads banner ads, grid ads and recommendations, and shows the filter
            // header again if the offline path hid it.
            requestResources();
            if (pageIndex == 1) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                loadBannerAds(); // 顶部广告
                loadGridAds(); // 九宫格广告
                loadRecommendResources(); // 推荐列表
            }
        }
    }

    /**
     * When no refresh is needed it shows the loading state and loads the next page; it always
     * reports the hint as handled.
     */
    @Override
    public boolean onLoadHint(boolean needRefresh) {
        if (!needRefresh) {
            showLoading();
            refreshResources();
        }
        return true;
    }

    /**
     * Loads page pageIndex; hasMore ends paging once an empty page or error arrives.
     */
    @Override
    public void onLoadMore() {
        refreshResources();
    }

    /**
     * Resets paging and drops the pending ad. Old groups stay visible until onResult clears them
     * when the first page arrives.
     */
    @Override
    public void onRefresh() {
        pageIndex = 1;
        pendingAd = null;
        hasMore = true;
        refreshResources();
    }

    /**
     * Rebuilds the same list object in place, also clearing old check marks: a checked 全部 entry,
     * then one unchecked entry per classification, so index n maps to classifyEntities n-1.
     */
    private void loadTypeItems() {
        typeItems.clear();
        VersionItem defaultItem = new VersionItem("全部", true);
        typeItems.add(defaultItem);
        List<McResourceClassifyEntity> items = PluginManagerActivity.classifyEntities;
        if (items != null) {
            for (McResourceClassifyEntity classifiedEntity : items) {
                VersionItem item = new VersionItem(classifiedEntity.getTypeName(), false);
                typeItems.add(item);
            }
        }
    }

    /**
     * Rebuilds the same list object in place: a checked 全部 entry, then one entry per script
     * attribute, so index n maps to scriptItems n-1.
     */
    private void loadVersionItems() {
        versionItems.clear();
        VersionItem defaultItem = new VersionItem("全部", true);
        versionItems.add(defaultItem);
        if(PluginManagerActivity.scriptItems != null){
            for (VersionItemsEntity versionItemsEntity : PluginManagerActivity.scriptItems) {
                VersionItem item = new VersionItem(versionItemsEntity.getAttributeName(), false);
                versionItems.add(item);
            }
        }
    }

    /**
     * Given to row holders; any message redraws both lists whatever it holds. groupAdapter must
     * already exist.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            groupAdapter.notifyDataSetChanged();
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Index 0 clears the filter and resets the button label. Index n uses source item n-1; version
     * index 2 picks scriptItems 1 and its attribute id. When the static source is empty, only the
     * check marks and label change and nothing reloads.
     */
    @Override
    public void onVersionSelected(int type, int index, String name) {
        if (!isAdded()) {
            return;
        }
        if (type == 1) {
            for (VersionItem versionItem : versionItems) {
                versionItem.checked = false;
            }
            versionItems.get(index).checked = true;
            if (index == 0) {
                selectedVersionId = null;
                checkVersionButton.setText("版本");
            } else {
                checkVersionButton.setText(name);
                if (PluginManagerActivity.scriptItems != null && PluginManagerActivity.scriptItems.size() != 0) {
                    selectedVersionId = String.valueOf(PluginManagerActivity.scriptItems.get(index - 1).getAttributeId());
                } else {
                    return;
                }
            }
            
        } else if (type == 7) {
            for (VersionItem versionItem : typeItems) {
                versionItem.checked = false;
            }
            typeItems.get(index).checked = true;
            if (index == 0) {
                categoryId = "";
                typeRankButton.setText("类型");
            } else {
                typeRankButton.setText(name);
                if (PluginManagerActivity.classifyEntities != null && PluginManagerActivity.classifyEntities.size() != 0) {
                    categoryId = String.valueOf(PluginManagerActivity.classifyEntities.get(index - 1).getId());
                } else {
                    return;
                }

            }
        }
        // A changed filter restarts at page 1, clears the groups at once and requests directly,
        // without reloading banner, grid or recommendations.
        pageIndex = 1;
        pendingAd = null;
        hasMore = true;
        connectLayout.setVisibility(View.GONE);
        resourceGroups.clear();
        groupAdapter.notifyDataSetChanged();
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            hideLoading();
            showConnectNetToast();
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescText != null) {
                connectDescText.setText(activity.getResources().getString(R.string.no_wifi_map));
            }
        } else {
            requestResources();
            showLoading();
        }

        // Dismisses only the dialog most recently built by showVersionDialog.
        if (versionDialog != null) {
            versionDialog.dismiss();
        }
    }

    /**
     * Called by the purchase controller; redraws both lists so the new purchase state shows in
     * rows.
     */
    @Override
    public void onRefreshUi(MyWalletBuyController controller) {
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Cancellation hook for list requests: true once detached, alongside the isAdded checks in
     * onResult and onError.
     */
    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

}
