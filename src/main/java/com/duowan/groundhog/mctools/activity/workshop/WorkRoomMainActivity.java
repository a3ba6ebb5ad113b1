/*
 * Builds a workshop home screen with a looping top banner of image ads, a one-row grid of text ads
 * and three lists: hot studios, hot works and newest works. onCreate sets the shared context, then
 * builds every view and adapter through initViews and initBanner, and then calls refresh. refresh
 * checks the network and starts three separate server requests whose callbacks fill the adapters.
 * HotListAdapter reads the activity's hotStudioList field directly, while the two work lists
 * receive their lists through setItems. AdPagerAdapter pads the banner pages with wrap-around
 * copies and sends each selected ad index to DotIndicatorListener, which moves the dot highlight.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.util.DensityUtil;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.ScrollViewListView;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ResultCallback;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.workshop.WorkRoomMainPageResult;
import com.selbezo.model.entity.workshop.WorkRoomSimpleItems;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Also serves as the click listener for the three "more" entries registered in initViews, and
 * routes them by view id in onClick.
 */
public class WorkRoomMainActivity extends BaseActionBarActivity implements OnClickListener {
    private Button reloadButton;

    private View connectView;
    private View bannerLayout;

    /**
     * Filled only by a successful main-page response, and read by HotListAdapter on every count
     * and bind; it stays null until then, so the hot list shows no rows.
     */
    private List<WorkRoomSimpleItems> hotStudioList;

    private AutoScrollViewPager topFlipper;
    private GridView bottomGrid;
    private LinearLayout adDotLayout;
    /**
     * Shared by the adapters, the dot views and initBanner, so it must be set before initViews
     * runs.
     */
    private Context context;

    /**
     * Created once in initBanner; loadTopAds calls setAds on it without a null check, so
     * initBanner must run before any top-ad response arrives.
     */
    private AdPagerAdapter topPagerAdapter;
    private AdGridAdapter bottomAdapter;
    private String tag;
    private HotListAdapter hotListAdapter;
    private WorkListAdapter workListAdapter;
    private WorkListAdapter newListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workroom_main);
        setTitleText("盒子工作室");
        // Assigned before initViews because initBanner reads context.getResources() to size the
        // banner and would fail on a null context.
        context = this;
        // Views and adapters must exist before refresh, because the request callbacks write into
        // them.
        initViews();
        refresh();
    }

    /**
     * Sets up the search icon, attaches the three list adapters, the offline view, the retry
     * button and the "more" entries, and ends by building the banner area.
     */
    private void initViews() {
        setupSearch();

        hotListAdapter = new HotListAdapter();
        workListAdapter = new WorkListAdapter();
        newListAdapter = new WorkListAdapter();
        ((ScrollViewListView) findViewById(R.id.hot_list)).setAdapter(hotListAdapter);
        ((ScrollViewListView) findViewById(R.id.work_list)).setAdapter(workListAdapter);
        ((ScrollViewListView) findViewById(R.id.new_list)).setAdapter(newListAdapter);

        // The offline panel: refresh hides it when the network is up and shows it, with a toast,
        // when it is down.
        connectView = findViewById(R.id.connect_view);

        reloadButton = (Button) findViewById(R.id.reflash);
        // Retry just repeats the whole refresh, so all three requests are sent again.
        reloadButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });
        // All three entries share the activity's onClick, which tells them apart by id.
        findViewById(R.id.all_workroom).setOnClickListener(this);
        findViewById(R.id.more_work).setOnClickListener(this);
        findViewById(R.id.more_new_work).setOnClickListener(this);
        // 初始化Banner
        initBanner();
    }

    // 高亮当前页对应的指示点
    private void setCurrentDot(int position) {
        // Every dot is reset to gray before one is set to orange, so only the dot for position
        // stays highlighted. If position falls outside the children, the cast or lookup throws,
        // and the catch only logs it.
        try {
            if (adDotLayout != null) {
                int size = adDotLayout.getChildCount();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ((ImageView) adDotLayout.getChildAt(i)).setImageResource(R.drawable.dot_gray);
                    }
                    ((ImageView) adDotLayout.getChildAt(position)).setImageResource(R.drawable.dot_orange);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按广告数量创建指示点
    private void showDots(List<AdInfo> list) {
        // A null or empty list leaves the existing dots untouched.
        if (adDotLayout != null && list != null && list.size() > 0) {
            // Old dots are removed first so a reload does not append a second set.
            adDotLayout.removeAllViews();

            // A single ad gets no dots at all, which leaves setCurrentDot with zero children and
            // nothing to do.
            if (list.size() > 1) {
                for (int i = 0; i < list.size(); i++) {
                    ImageView view = new ImageView(context);
                    // The first dot starts orange to match the first real ad page, which
                    // loadTopAds selects.
                    view.setImageResource(i == 0 ? R.drawable.dot_orange : R.drawable.dot_gray);

                    // 4 dp of padding on each side, converted to pixels for the device density.
                    view.setPadding(DensityUtil.dip2px(context, 4), 0, DensityUtil.dip2px(context, 4), 0);
                    adDotLayout.addView(view);
                }
            }
        }
    }

    // 页面切换时更新指示点
    class DotIndicatorListener implements Callback {

        /**
         * Called by AdPagerAdapter.onPageSelected with the zero-based ad index. The index is
         * parsed from the text of obs[0], so an Integer 2 becomes "2" and highlights the third
         * dot.
         */
        @Override
        public void invoke(Object... obs) {
            if (obs == null)
                return;
            Integer index = Integer.valueOf(obs[0].toString());
            if (index == null)
                return;
            setCurrentDot(index);
        }
    }

    /**
     * Nothing is loaded while offline. Online, the loading indicator is shown and all three
     * requests start at once, with no fixed order between their replies.
     */
    private void refresh() {
        boolean networkAvailable = NetToolUtil.isNetworkAvailable(this);
        if (networkAvailable) {
            connectView.setVisibility(View.GONE);
            // Only the main-page callbacks hide this indicator; the ad callbacks leave it alone.
            showLoading();
            loadTopAds();
            loadBottomAds();
            loadMainPage();
        } else {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
            hideLoading();
            connectView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fetches the hot studios, hot works and newest works in one request and hands each list to
     * its adapter.
     */
    private void loadMainPage() {
        final WorkRoomMainActivity activity = this;
        ApiClient.getWorkshopApi().getWorkRoomMainPage(new ResultCallback<WorkRoomMainPageResult>() {

            // Reports the activity as finishing so the API client can treat the request as
            // cancelled once the screen is closing.
            @Override
            public boolean isCanceled() {
                return activity.isFinishing();
            }

            @Override
            public void onApiFailure(int errorCode, String errorMsg) {
                // The server's error text is shown as a toast, and the loading indicator is hidden
                // just as it is on success.
                ToastUtil.showToast(activity.context, errorMsg);
                hideLoading();
            }

            @Override
            public void onApiSuccess(WorkRoomMainPageResult data) {
                hideLoading();
                // A null result only hides the loading indicator and leaves the lists as they
                // were.
                if (data != null) {
                    // The hot list keeps no list of its own; its adapter reads this field, so
                    // assigning it and calling notifyDataSetChanged is enough to refresh it.
                    hotStudioList = data.hotStudio;
                    workListAdapter.setItems(data.hotResources);
                    newListAdapter.setItems(data.latestResources);
                    // hot list
                    hotListAdapter.notifyDataSetChanged();
                    // work list
                    workListAdapter.notifyDataSetChanged();
                    // new work list
                    newListAdapter.notifyDataSetChanged();

                }

            }
        });
    }


    /**
     * Binds hot studios from the activity's hotStudioList. A click on a row opens that studio's
     * home page, with the studio id passed as the "workshopId" extra.
     */
    class HotListAdapter extends BaseAdapter {

        public WorkRoomSimpleItems getItemAt(int index) {
            // Returns null while no data has arrived. With data, an index outside the list throws
            // from List.get.
            return hotStudioList == null ? null : hotStudioList.get(index);
        }

        public int getCount() {
            return hotStudioList == null ? 0 : hotStudioList.size();
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class HotViewHolder {

            TextView title;
            TextView number;
            TextView fansNum;
            TextView hotNum;
            ImageView icon;
            TextView brief;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotViewHolder holder = null;
            if (convertView == null) {
                // Rows are inflated once and then recycled with their holder stored in the tag, so
                // each bind must overwrite every field.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_workroom_main_hot_list, null);
                holder = new HotViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.fansNum = (TextView) convertView.findViewById(R.id.fans_num);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.hotNum = (TextView) convertView.findViewById(R.id.hot_num);
                holder.brief = (TextView) convertView.findViewById(R.id.brief);
                convertView.setTag(holder);
            } else {
                holder = (HotViewHolder) convertView.getTag();
            }
            final WorkRoomSimpleItems item = this.getItemAt(position);
            if (item != null) {
                // A blank icon URL clears the image, so a recycled row does not keep the previous
                // studio's icon.
                if (!StringUtil.isBlank(item.iconUrl)) {
                    ImageLoader.displayImage(context, ImageLoader.getImageUrl(item.iconUrl), holder.icon, true);
                } else {
                    holder.icon.setImageDrawable(null);
                }
                holder.title.setText(item.name);
                // Appending "" turns the number into text. TextView.setText(int) would instead
                // treat the number as a string resource id.
                holder.fansNum.setText(item.memberCounts + "");

                // The download count is boxed into a Long and passed to GameUtils.formatLongCount
                // with the "%1$s" pattern.
                holder.hotNum.setText(GameUtils.formatLongCount(Long.valueOf(item.dlCounts), "%1$s"));
                holder.brief.setText(item.brief);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is replaced on every bind, so a recycled row always opens
                        // the studio it shows now.
                        startActivity(new Intent(context, WorkshopHomePageActivity.class).putExtra("workshopId", item.id));
                    }
                });
            }
            return convertView;
        }

    }

    /**
     * Puts a search icon in the action bar that opens WorkRoomSearchActivity.
     */
    private void setupSearch() {
        final WorkRoomMainActivity activity = this;
        showRightIcon(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WorkRoomSearchActivity.class);
                activity.startActivity(intent);
            }
        });

    }

    /**
     * Loads text ads for list 43 into the bottom grid and hides the grid on failure or an empty
     * reply.
     */
    private void loadBottomAds() {
        final WorkRoomMainActivity activity = this;
        ApiClient.getAdApi().getAdList(43, new ApiCallback<AdResult>() {

            public boolean isCanceled() {
                return activity.isFinishing();
            }

            public void onApiSuccess(ApiResponse<AdResult> response) {
                // The grid is shown only when the reply holds at least one ad and the adapter
                // already exists.
                if (response != null && response.getResult() != null && response.getResult().getData() != null && bottomAdapter != null
                        && response.getResult().getData().size() > 0) {
                    // bannerLayout is the outer banner container that initBanner hides at first.
                    // Showing it here lets the grid appear even when the top ads fail.
                    bannerLayout.setVisibility(View.VISIBLE);
                    bottomGrid.setVisibility(View.VISIBLE);

                    bottomAdapter.setAds(response.getResult().getData());
                    // There are as many columns as ads, so every ad sits in one row. For example,
                    // 4 ads give 4 columns of one cell each.
                    bottomGrid.setNumColumns(bottomAdapter.getCount());
                    bottomAdapter.notifyDataSetChanged();
                } else {
                    bottomGrid.setVisibility(View.GONE);
                }

            }

            public void onApiFailure(int errorCode, String errorMsg) {
                bottomGrid.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads image ads for list 40 into the looping top pager and shows or hides the banner to
     * match.
     */
    private void loadTopAds() {
        final WorkRoomMainActivity activity = this;
        ApiClient.getAdApi().getAdList(40, new ApiCallback<AdResult>() {

            public boolean isCanceled() {
                return activity.isFinishing();
            }

            public void onApiSuccess(ApiResponse<AdResult> response) {
                if (response != null && response.getResult() != null && response.getResult().getData() != null) {
                    // setAds ignores an empty list, so an empty reply leaves the old pages in
                    // place while the code below hides the banner.
                    topPagerAdapter.setAds(response.getResult().getData());

                    if (topFlipper != null && response.getResult().getData() != null && response.getResult().getData().size() > 0) {
                        // With more than one ad, page 0 is the wrap-around copy of the last ad, so
                        // item 1 is the first real ad. A single ad stays on item 0.
                        if (response.getResult().getData().size() > 1) {
                            topFlipper.setCurrentItem(1);
                        }
                        // The outer and the inner banner containers both have to be visible for
                        // the pager to show.
                        bannerLayout.setVisibility(View.VISIBLE);
                        bannerLayout.findViewById(R.id.bannar_layout).setVisibility(View.VISIBLE);
                        showDots(response.getResult().getData());
                        // Returning here skips the hide steps below, which are reached only on a
                        // null or empty reply.
                        return;
                    }
                }
                bannerLayout.setVisibility(View.GONE);
                bannerLayout.findViewById(R.id.bannar_layout).setVisibility(View.GONE);

            }

            // On failure the whole banner container is hidden, including the bottom grid inside
            // it.
            public void onApiFailure(int errorCode, String errorMsg) {
                bannerLayout.setVisibility(View.GONE);
                bannerLayout.findViewById(R.id.bannar_layout).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the pages for an endless banner. With ads [A, B, C], the pages are [C, A, B, C, A],
     * so a swipe past either end lands on a copy, and onPageSelected then jumps without animation
     * to the matching real page.
     */
    class AdPagerAdapter extends PagerAdapter implements OnPageChangeListener {
        private Activity activity;
        // 页面视图，首尾各多一张用于循环滑动
        private LinkedList<View> pageViews = new LinkedList<View>();
        private List<AdInfo> ads = new ArrayList<AdInfo>();
        private ViewPager viewPager;
        private Callback listener;
        private String tag;

        /**
         * Registers itself as the pager's page-change listener, so onPageSelected receives every
         * page change and can wrap the position.
         */
        public AdPagerAdapter(Activity activity, String tag, ViewPager viewPager, Callback listener) {
            this.activity = activity;
            this.viewPager = viewPager;
            this.listener = listener;
            this.tag = tag;
            this.viewPager.setOnPageChangeListener(this);
        }

        // 重建页面视图：首部加最后一张，尾部加第一张
        private void refreshPages() {
            // An empty ads list builds no pages, yet the adapter is still notified. For example,
            // two ads [A, B] give 4 pages: [B, A, B, A].
            if (ads.size() > 0) {
                pageViews.clear();
                addPageView(ads.get(ads.size() - 1));
                for (AdInfo item : ads) {
                    addPageView(item);
                }
                addPageView(ads.get(0));
            }
            notifyDataSetChanged();
        }

        // 将页面位置换算为实际的广告
        public AdInfo getAdAt(int position) {
            // Page 0 holds the copy of the last ad, and page n holds ads[n-1]. A lookup that fails
            // is logged and returns null, so callers must check for null.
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
         * Each page is a new full-stretch ImageView that uses the ad id as its view id. The image
         * loads through ImageLoader, and the view is appended to pageViews in call order.
         */
        public void addPageView(AdInfo item) {
            String imgUrl = item.getImgUrl();
            int id = item.getId();
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setId(id);

            ImageLoader.displayImage(activity, imgUrl, imageView);
            pageViews.add(imageView);
        }

        public void setAds(List<AdInfo> ads) {
            // A null or empty list is ignored, so the pager keeps the pages it already had.
            if (ads != null && ads.size() > 0) {
                this.ads.clear();
                this.ads.addAll(ads);
                refreshPages();
            }
        }

        /**
         * Removes the page view that instantiateItem added. The views themselves stay in pageViews
         * for reuse.
         */
        @Override
        public void destroyItem(ViewGroup parent, int position, Object object) {
            ((ViewPager) parent).removeView((ImageView) object);
        }

        /**
         * The count includes the two wrap-around copies, so it is the ad count plus 2 when there
         * are ads, and 0 otherwise.
         */
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup parent, final int position) {
            // The page views are built in advance by refreshPages, so this only attaches a stored
            // view rather than creating one.
            View view = pageViews.get(position);
            final AdPagerAdapter pager = this;
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click maps the page position back to its ad. An ad with a blank original
                    // URL does nothing; otherwise the click is logged in statistics and the URL
                    // opens.
                    AdInfo item = pager.getAdAt(position);
                    if (item != null && !StringUtil.isBlank(item.getOrgUrl())) {
                        StatisticsUtil.reportEvent(pager.activity, "workroom_ad_image_link/" + item.getName(), "workroom_ad_image_link");
                        GameUtils.setMcResourceStart(pager.activity, 2, item.getId(), 300, 1);
                        UiUtil.openUrl((Context) pager.activity, item.getOrgUrl());
                    }
                }
            });

            ((ViewPager) parent).addView(view, 0);
            // The view itself is the key object, which is why isViewFromObject compares by equals.
            return view;
        }

        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The wrap jump runs only when there is more than one page. For ads [A, B, C]: landing
            // on page 0 jumps to page 3 (the real C), and landing on page 4 jumps to page 1 (the
            // real A), both without animation.
            if (pageViews.size() > 1) {
                if (position < 1) {
                    viewPager.setCurrentItem(ads.size(), false);
                    position = ads.size();
                } else if (position > (ads.size())) {
                    viewPager.setCurrentItem(1, false);
                    position = 1;
                }
            }
            // position - 1 converts the page number to a zero-based dot index. For example, page 3
            // reports 2, which highlights the third dot.
            if (listener != null && position >= 1)
                listener.invoke(position - 1);

        }
    }

    /**
     * Feeds the bottom grid. Each cell shows an ad image and name, and clicks are handled by the
     * item listener set in initBanner.
     */
    class AdGridAdapter extends BaseAdapter {
        private Activity activity;
        private List<AdInfo> ads;

        public AdGridAdapter(Activity activity) {
            this.activity = activity;
        }

        public void setAds(List<AdInfo> ads) {
            // The list is stored as it is given; the caller must call notifyDataSetChanged
            // afterwards.
            this.ads = ads;
        }

        public int getCount() {
            return ads == null ? 0 : ads.size();
        }

        public Object getItem(int position) {
            return ads == null ? null : ads.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class AdGridViewHolder {
            ImageView image;
            TextView title;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            AdGridViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_community_top_grid_view, null);
                holder = new AdGridViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.tag_image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (AdGridViewHolder) convertView.getTag();
            }
            // A failing bind is only logged, and the recycled cell keeps whatever it showed
            // before.
            try {
                AdInfo adInfo = (AdInfo) this.getItem(position);
                if (adInfo != null) {
                    ImageLoader.displayImage(activity, adInfo.getImgUrl(), holder.image);
                    holder.title.setText(adInfo.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Builds the banner area. It finds the containers, hides the outer one until an ad request
     * succeeds, wires the bottom grid and its clicks, and sets up the auto-scrolling top pager.
     */
    private View initBanner() {
        final WorkRoomMainActivity activity = this;
        // The pager height is one sixth of the screen height, so a 1920-pixel-tall screen gives
        // 320 pixels.
        RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, context.getResources()
                .getDisplayMetrics().heightPixels / 6);
        bannerLayout = findViewById(R.id.bannar_layout_out);
        bannerLayout.setVisibility(View.GONE);
        topFlipper = (AutoScrollViewPager) findViewById(R.id.top_flipper);

        adDotLayout = (LinearLayout) findViewById(R.id.ad_dot);
        bottomGrid = (GridView) findViewById(R.id.bottom_flipper);
        bottomAdapter = new AdGridAdapter(activity);
        bottomGrid.setAdapter(bottomAdapter);
        bottomGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes the ad list directly, because the grid has no
                // wrap-around copies.
                AdInfo item = (AdInfo) bottomAdapter.getItem(position);
                if (item != null && !StringUtil.isBlank(item.getOrgUrl())) {
                    StatisticsUtil.reportEvent(activity.context, "workroom_ad_txt_link/" + item.getName(), "workroom_ad_txt_link");
                    GameUtils.setMcResourceStart(activity.context, 2, item.getId(), 300, 1);
                    UiUtil.openUrl(activity.context, item.getOrgUrl());
                }
            }
        });

        // 创建顶部滚动页滚动
        topPagerAdapter = new AdPagerAdapter(activity, tag, topFlipper, new DotIndicatorListener());
        topFlipper.setLayoutParams(topLayoutParams);
        topFlipper.setAdapter(topPagerAdapter);
        // 设置自动轮播间隔
        topFlipper.setInterval(4000);
        // 开启循环
        topFlipper.setCycle(true);
        // 开启边界动画
        topFlipper.setBorderAnimation(true);
        // 设置当触点击时停止轮播
        topFlipper.setStopScrollWhenTouch(true);
        topFlipper.setSlideBorderMode(1);
        // Returns the outer banner container, which is also stored in bannerLayout.
        return bannerLayout;
    }

    // 作品列表
    class WorkListAdapter extends BaseAdapter {

        /**
         * Set by loadMainPage for the hot works and the newest works, since two instances of this
         * class are used. It stays null until then, which gives zero rows.
         */
        private List<PersonalWorksSummary> items;

        public PersonalWorksSummary getItemAt(int index) {
            return items == null ? null : items.get(index);
        }

        public void setItems(List<PersonalWorksSummary> items) {
            this.items = items;
        }

        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        class WorkViewHolder {

            ImageView icon;
            TextView title;
            TextView type;
            TextView commend;
            TextView downloadCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_workroom_work_list, null);
                holder = new WorkViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.commend = (TextView) convertView.findViewById(R.id.commend);
                holder.downloadCount = (TextView) convertView.findViewById(R.id.download_number);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            } else {
                holder = (WorkViewHolder) convertView.getTag();
            }
            final PersonalWorksSummary item = this.getItemAt(position);
            if (item != null) {
                // The icon size is set on every bind because recycled rows can switch between
                // skins and other types. Skins use a 70 by 70 dp square, and other types use 110
                // by 65 dp.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                if (item.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                    layoutParams.width = com.selbezo.util.DensityUtil.dip2px(context, 70);
                    layoutParams.height = com.selbezo.util.DensityUtil.dip2px(context, 70);
                } else {
                    layoutParams.width = com.selbezo.util.DensityUtil.dip2px(context, 110);
                    layoutParams.height = com.selbezo.util.DensityUtil.dip2px(context, 65);
                }

                if (!StringUtil.isBlank(item.coverImage)) {
                    ImageLoader.displayImage(context, item.coverImage, holder.icon, true);
                }

                holder.title.setText(item.title);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail screen with the item's base type, id and resource id,
                        // captured from the item bound at this point.
                        ResourceDetailActivity.launchDetailActivity(WorkRoomMainActivity.this, item.baseTypeId, item.id, item.resourcesId);
                    }
                });
                // A missing type or download stat clears its text, so a recycled row shows nothing
                // stale.
                if (item.mcType != null) {
                    holder.type.setText(item.mcType.getTypeName());
                } else {
                    holder.type.setText("");
                }
                holder.downloadCount.setText(item.statDl != null ? GameUtils.formatDownloadCount(item.statDl.getTotalCount()) : "");
                holder.commend.setText(item.briefDesc);
            }
            return convertView;
        }

    }

    /**
     * The three "more" entries each open a list screen. Hot works and newest works share one
     * activity, told apart by the "newest" extra, and "all studios" also logs a statistics event
     * first.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.more_work:
                intent = new Intent(context, WorkRoomWorkListActivity.class);
                intent.putExtra("newest", false);
                break;
            case R.id.more_new_work:
                intent = new Intent(context, WorkRoomWorkListActivity.class);
                intent.putExtra("newest", true);
                break;
            case R.id.all_workroom:
                StatisticsUtil.reportEvent(context, "workroom_all_hot_workroom_onclick", (String) null);
                intent = new Intent(context, WorkRoomListActivity.class);
                break;
            // Any other id returns without starting an activity.
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Auto-scroll stops while the screen is in the background, and onResume starts it
            // again. Any failure is only logged.
            topFlipper.stopAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Auto-scroll restarts every time the screen comes back, including the first resume
            // after onCreate.
            topFlipper.startAutoScroll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
