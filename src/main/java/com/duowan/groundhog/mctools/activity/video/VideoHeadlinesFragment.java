/*
 * Shows a scrolling video headline page: a banner row, a recommended-video row, one row per video
 * category and, once a second ad arrives, a footer ad row. loadData fetches the headline result,
 * stores it in headlineResult and refreshes HeadlineAdapter, which works out its rows from
 * headlineResult and footerAd each time it is asked. A successful load then calls loadAds, which
 * fills recommendAd and footerAd and notifies only the rows they affect. The category and
 * recommend rows each wrap a two-column grid in a VideoListHolder that sets its RecyclerView tall
 * enough to show every card. The banner row fetches its own items when its holder is created,
 * using the URL given to newInstance.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.BannerPagerAdapter;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoScrollViewPager;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshRecyclerView;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.ArticalSubTypeItemsEntity;
import com.selbezo.model.entity.McResourceRecommendItems;
import com.selbezo.model.entity.McResourceRecommendResult;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.result.AdResult;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.model.result.VideoHeadlineListResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.Callback;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频列表Fragment
 */

public class VideoHeadlinesFragment extends BaseLoadingFragment implements PullToRefreshBase.OnRefreshListener{

    /**
     * The pull-to-refresh wrapper. Its inner RecyclerView is kept in recyclerView, and the wrapper
     * is hidden while the no-network view is shown.
     */
    PullToRefreshRecyclerView refreshView;
    PullToRefreshRecyclerView.MyRecyclerView recyclerView;
    View noNetworkView;
    TextView connectDesc;
    Button retryButton;

    /**
     * Last headline result, or null before the first success or after a null response.
     * getItemCount reads it to decide how many category rows exist.
     */
    VideoHeadlineListResult headlineResult;
    /**
     * The first and second ads from loadAds. recommendAd is drawn inside the recommend row, and
     * footerAd, once set, adds one more row at the end of the list.
     */
    AdInfo footerAd, recommendAd;

    HeadlineAdapter adapter;
    /**
     * loading blocks overlapping headline requests: loadData sets it and only its two callbacks
     * clear it.
     */
    boolean loading = false, connected = false;

    /**
     * Puts the banner URL in the arguments bundle, and BannerViewHolder reads it back through
     * getBannerUrl.
     */
    public static VideoHeadlinesFragment newInstance(String bannerUrl){
        VideoHeadlinesFragment f = new VideoHeadlinesFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_BANNER_URL", bannerUrl);
        f.setArguments(args);
        return f;
    }

    public String getBannerUrl(){
        // Falls back to an empty string when the key is missing.
        return getArguments().getString("EXTRA_BANNER_URL", "");
    }

    /**
     * Inflates the layout, gives the list a vertical layout manager, registers this fragment as
     * the pull listener and wires the retry button. The retry button calls loadData(false), so no
     * pull indicator is completed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_headlines, container, false);
        refreshView = (PullToRefreshRecyclerView) v.findViewById(R.id.video_headline_list_view);
        recyclerView = refreshView.getrefreshableView();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        refreshView.setOnRefreshListener(this);

        noNetworkView = v.findViewById(R.id.connect);
        connectDesc = (TextView)v.findViewById(R.id.connect_desc);
        retryButton = (Button)v.findViewById(R.id.btn_connect);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(false);
            }
        });

        // An adapter is attached here so the list has a banner row before any data arrives.
        // onActivityCreated replaces it with a fresh one.
        initAdapter();
        return v;
    }

    /**
     * Records connectivity, attaches a new HeadlineAdapter and starts the first headline load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        connected = NetToolUtil.isNetworkAvailable(getActivity());
        initAdapter();
        loadData(false);
    }

    /**
     * Reloads each time the page becomes visible, but only once the fragment is attached, its
     * views exist and no request is pending. Errors from the load are swallowed here so they do
     * not reach the caller.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            try{
                if(isAdded() && refreshView != null && !loading){
                    loadData(false);
                }
            }catch(Throwable t){}
        }
    }

    /**
     * fromRefresh is true only when the pull gesture started the load. In that case the offline
     * path and both callbacks call onRefreshComplete to stop the pull indicator.
     */
    void loadData(final boolean fromRefresh){
        // The network check runs before the loading guard. So even with a request in flight, an
        // offline call swaps the list for the no-network view.
        if(!NetToolUtil.isNetworkAvailable(getActivity())){
            showConnectNetToast();
            hideLoading();
            if(fromRefresh)
                refreshView.onRefreshComplete();
            refreshView.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            if(connectDesc != null)
                connectDesc.setText(getResources().getString(R.string.no_wifi_map));
            return;
        }
        // A second call while a request is pending returns here without touching the UI.
        if(loading)
            return;
        loading = true;
        ApiCallback2<VideoHeadlineListResult> apiCallback = new ApiCallback2<VideoHeadlineListResult>() {
            @Override
            public boolean isCanceled() {
                // Reports the request as canceled once the fragment is detached. The callbacks
                // also check isAdded themselves before touching any view.
                return !isAdded();
            }

            @Override
            public void onApiSuccess(VideoHeadlineListResult result) {
                // A null result is still stored. That shrinks the list to the banner row, plus the
                // footer if one was already set.
                if(!isAdded()) return;
                if(result != null){
                    // Empty lists replace missing ones so getItemCount and the category binding
                    // can call size() and get() without null checks.
                    if(result.types == null)result.types = new ArrayList<VideoHeadlineListResult.ClassifiedVideos>();
                    if(result.global == null)result.global = new ArrayList<VideoSimpleInfo>();
                }
                refreshView.setVisibility(View.VISIBLE);
                noNetworkView.setVisibility(View.GONE);
                headlineResult = result;
                adapter.notifyDataSetChanged();
                // Ads are requested only after headlines arrive, because loadAds skips its update
                // while headlineResult is null and places the footer by the category count.
                loadAds();
                loading = false;
                if(fromRefresh)
                    refreshView.onRefreshComplete();
            }

            @Override
            public void onApiFailure(int code, String msg) {
                // A failure leaves whatever list or no-network view was showing. Only the loading
                // flag and the pull indicator are reset.
                if(!isAdded()) return;
                loading = false;
                if(fromRefresh)
                    refreshView.onRefreshComplete();
            }
        };
        ApiClient.getVideoApi().loadHeadlines(apiCallback);
    }

    /**
     * Replaces the recommended videos in the stored result and rebinds every row. It is called
     * from the recommend row's refresh callback with a non-empty list.
     */
    void updateGlobalRecommend(ArrayList<VideoSimpleInfo> items){
        headlineResult.global = items;
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests ads with fixed arguments. The first ad goes to the recommend row and the second, if
     * present, to the footer row.
     */
    void loadAds(){
        //广告
        ApiCallback<AdResult> adsCallback = new ApiCallback<AdResult>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(ApiResponse<AdResult> result) {
                try{
                    if(!isAdded()) return;
                    if(headlineResult != null && result != null && result.getResult() != null){
                        List<AdInfo> ads = result.getResult().getData();
                        if(ads != null && !ads.isEmpty()){
                            recommendAd = ads.get(0);
                            // While headlineResult is set, position 1 is always the recommend row:
                            // with a footer the count is at least 3, so position 1 is never the
                            // last one. Rebinding it shows or hides the ad area.
                            adapter.notifyItemChanged(1);
                            if(ads.size() >= 2){
                                // Whether a footer row already existed decides between a change
                                // and an insert. Sending the wrong one would leave RecyclerView's
                                // item count out of step with getItemCount.
                                boolean hadFooter = footerAd != null;
                                footerAd = ads.get(1);
                                // The footer goes after the banner, the recommend row and every
                                // category row, so it lands at 2 + types.size(). With 3 categories
                                // that is position 5, the last row.
                                if(hadFooter)
                                    adapter.notifyItemChanged(2 + headlineResult.types.size());
                                else
                                    adapter.notifyItemInserted(2 + headlineResult.types.size());
                            }
                        }
                    }
                }catch(Throwable t){}
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if(!isAdded()) return;
            }
        };
        ApiClient.getAdApi().loadAds(49, 2, adsCallback);
    }

    /**
     * Creates a fresh HeadlineAdapter and attaches it. The adapter reads the fragment's current
     * fields, so a new one at once shows whatever headlineResult and ads are already loaded.
     */
    void initAdapter(){
        adapter = new HeadlineAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Opens the list for one category, passing its id as an int along with the category itself.
     * openGlobalList passes 0 and openNewestVideos passes -1, both with no category.
     */
    void openClassifiedList(ArticalSubTypeItemsEntity category){
        NewestVideosActivity.start(getActivity(), category.getId().intValue(), category);
    }

    void openGlobalList(){
        NewestVideosActivity.start(getActivity(), 0, null);
    }

    void openNewestVideos(){
        NewestVideosActivity.start(getActivity(), -1, null);
    }

    /**
     * Ignores an ad that is null or has a null or empty target URL. Otherwise it records the click
     * with fixed arguments and then opens the URL. Callers wrap it in try/catch because it
     * declares Throwable.
     */
    void onAdClick(AdInfo ad) throws Throwable{
        if(ad == null || ad.getOrgUrl() == null || ad.getOrgUrl().equals("")){
            return;
        }
        GameUtils.setMcResourceStart(getActivity(), 2, ad.getId(), 300,1);
        UiUtil.openUrl(getActivity(), ad.getOrgUrl());
    }

    /**
     * A non-zero videoFlag opens the native detail screen by id. Zero opens a web detail page,
     * which takes the id narrowed to int along with the title, cover and type id.
     */
    void onVideoClick(VideoSimpleInfo video) throws Throwable{
        if(video.videoFlag != 0){
            VideoDetailActivity.start(getActivity(), video.id);
        }else{
            HeadlineNavigator.getInstance().openWebDetail(getActivity(), (int)video.id, video.title, video.coverImage, video.typeId);
        }
    }

    /**
     * Pull-to-refresh entry point. Passing true makes loadData complete the pull indicator when it
     * finishes.
     */
    @Override
    public void onRefresh() {
        loadData(true);
    }

    /**
     * Builds its rows from the fragment's fields rather than its own copy, so every change to
     * headlineResult, recommendAd or footerAd must be followed by a notify call. View types are 0
     * for the banner, 1 for recommend, 2 for a category and 3 for the footer ad.
     */
    class HeadlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView;
            // Type 3 and any unexpected type both produce a footer holder.
            switch (viewType){
                case 0:
                    itemView = inflater.inflate(R.layout.item_list_video_headline_header, parent, false);
                    return new BannerViewHolder(itemView);
                case 1:
                    itemView = inflater.inflate(R.layout.item_list_recommend_video_headline, parent, false);
                    return new GlobalRecommendViewHolder(itemView);
                case 2:
                    itemView = inflater.inflate(R.layout.item_list_classified_video_headline, parent, false);
                    return new ClassifiedViewHolder(itemView);
                case 3:
                default:
                    itemView = inflater.inflate(R.layout.item_list_vide_headline_footer, parent, false);
                    return new FooterAdViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Any error while binding is swallowed, leaving that row with whatever it showed
            // before.
            try{
                switch (getItemViewType(position)){
                    // The banner row binds nothing; it is set up entirely in its holder's
                    // constructor.
                    case 0:
                        break;
                    case 1:
                        ((GlobalRecommendViewHolder)holder).bind(headlineResult.global);
                        break;
                    // Category rows start at position 2, so position 2 binds types[0]. With three
                    // categories, positions 2 to 4 map to indexes 0 to 2.
                    case 2:
                        ((ClassifiedViewHolder)holder).bind(headlineResult.types.get(position - 2));
                        break;
                    case 3:
                        ((FooterAdViewHolder)holder).bind();
                        break;
                }
            }catch(Throwable t){}
        }

        /**
         * Before any result there is only the banner row. Otherwise there is the banner, the
         * recommend row and one row per category, and a set footerAd adds one more: with 3
         * categories and a footer, 1 + 1 + 3 + 1 = 6.
         */
        @Override
        public int getItemCount() {
            int cnt = headlineResult == null ? 1 :
                    (1 + 1 + headlineResult.types.size());
            return footerAd == null ? cnt : cnt + 1;
        }

        /**
         * The footer test runs before the position-1 test, so the last position is the footer
         * whenever footerAd is set. With 6 rows, position 5 gives 3, positions 2 to 4 give 2, and
         * position 1 gives 1.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0)
                return 0;
            if(footerAd != null && position == getItemCount() - 1)
                return 3;
            if(position == 1)
                return 1;
            return 2;
        }
    }

    //头部广告
    class BannerViewHolder extends RecyclerView.ViewHolder{
        
        /**
         * The banner pager, its adapter, and the row of indicator dots that BannerIndexListener
         * keeps in step with the current page.
         */
        AutoScrollViewPager bannerPager;
        BannerPagerAdapter bannerAdapter;
        LinearLayout dotContainer;

        /**
         * Sets up the pager, requests banner items from the URL given to newInstance, links
         * auto-scroll to the pager's window attachment, and wires the three shortcut buttons. The
         * banner request is made when the holder is created; binding does nothing.
         */
        public BannerViewHolder(View itemView) {
            super(itemView);

            bannerPager = (AutoScrollViewPager)itemView.findViewById(R.id.top_flipper);
            dotContainer = (LinearLayout) itemView.findViewById(R.id.ad_dot);
            bannerAdapter = new VideoRecommendBannerAdapter(getActivity(), "sp", bannerPager, new BannerIndexListener());
            bannerPager.setAdapter(bannerAdapter);
            bannerPager.setInterval(4000);
            bannerPager.setCycle(true);
            bannerPager.setBorderAnimation(true);
            bannerPager.setStopScrollWhenTouch(true);
            bannerPager.setSlideBorderMode(1);

            ApiCallback2<McResourceRecommendResult> bannerCallback = new ApiCallback2<McResourceRecommendResult>() {
                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(McResourceRecommendResult result) {
                    try{
                        if(!isAdded()) return;
                        // Only a non-empty item list replaces the banner contents. An empty or
                        // failed response leaves the pager as it was.
                        if (bannerAdapter != null && result != null){
                            if(result.getItems() != null && !result.getItems().isEmpty()){
                                bannerAdapter.setItems(result.getItems());
                                // With a single item the pager is not moved, and buildDots adds no
                                // dots.
                                if (bannerPager != null && result.getItems().size() > 1) {
                                    bannerPager.setCurrentItem(1);
                                }
                                buildDots(result.getItems());
                            }
                        }
                    }catch(Throwable t){}
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if(!isAdded()) return;
                }
            };
            ApiClient.getResourceApi().loadRecommendBanner(getBannerUrl(), bannerCallback);

            // Auto-scroll runs only while the pager is attached to a window. It stops when the row
            // leaves the window and starts again when it returns.
            bannerPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    bannerPager.startAutoScroll();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    bannerPager.stopAutoScroll();
                }
            });

            //最新视频
            itemView.findViewById(R.id.btn_newest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNewestVideos();
                    StatisticsUtil.onEvent(getActivity(), "click_newest_video_headline", "");
                }
            });
            //合集专区
            itemView.findViewById(R.id.btn_group_videos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(getActivity(), "click_video_collection_list", "");
                    startActivity(new Intent(getActivity(), VideoCollectionListActivity.class));
                }
            });
            //播放记录
            itemView.findViewById(R.id.btn_video_play_records).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(getActivity(), "click_video_play_records", "");
                    startActivity(new Intent(getActivity(), VideoPlayRecordsActivity.class));
                }
            });
        }

        /**
         * Resets every dot to the plain image, then marks the dot at index as current. When the
         * container has no dots, as with a single banner item, nothing changes.
         */
        void updateDots(int index) {
            try {
                if (dotContainer != null) {
                    int count = dotContainer.getChildCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            ((ImageView) dotContainer.getChildAt(i))
                                    .setImageResource(R.drawable.ic_banner_indicator_dot);
                        }
                        ((ImageView) dotContainer.getChildAt(index))
                                .setImageResource(R.drawable.ic_banner_indicator_dot_current);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Rebuilds the dots from scratch for a list of at least one item. A single item only
         * clears the container. Two or more items get one dot each, the first marked current, with
         * 4 dp of padding on each side.
         */
        void buildDots(List<McResourceRecommendItems> coll) {
            if (dotContainer != null && coll != null && coll.size() > 0) {
                dotContainer.removeAllViews();
                if (coll.size() > 1) {
                    for (int i = 0; i < coll.size(); i++) {
                        ImageView v = new ImageView(getActivity());
                        if (i == 0)
                            v.setImageResource(R.drawable.ic_banner_indicator_dot_current);
                        else
                            v.setImageResource(R.drawable.ic_banner_indicator_dot);
                        v.setPadding(DensityUtil.dip2px(getActivity(), 4f), 0, DensityUtil.dip2px(getActivity(), 4f), 0);
                        dotContainer.addView(v);
                    }
                }
            }
        }

        /**
         * Handed to the banner adapter. When invoked, it reads the first parameter's string form
         * as an integer page index and forwards it to updateDots.
         */
        class BannerIndexListener implements Callback{

            @Override
            public void invoke(Object... params) {
                if(params == null)
                    return;
                Integer pos = Integer.valueOf(params[0].toString());
                if(pos == null)
                    return;
                updateDots(pos);
            }
        }
    }

    //分类推荐
    class ClassifiedViewHolder extends RecyclerView.ViewHolder{

        /**
         * classifiedVideos is the category last bound. The more buttons and the refresh control
         * read it at click time, so they act on whatever the row currently shows.
         */
        TextView typeName;
        VideoListHolder videoList;
        VideoHeadlineListResult.ClassifiedVideos classifiedVideos;

        /**
         * Sends taps on the header and the more button to the category list. It then builds a
         * refresh control in code and adds it to the row's root view group.
         */
        public ClassifiedViewHolder(final View itemView) {
            super(itemView);

            typeName = (TextView) itemView.findViewById(R.id.txt_type_name);
            videoList = new VideoListHolder((RecyclerView)itemView.findViewById(R.id.videos_area), "click_classified_recommend_item");

            itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(getActivity(), "click_classified_recommend_more|" +
                            classifiedVideos.videoType.getName(), "");
                    openClassifiedList(classifiedVideos.videoType);
                }
            });
            itemView.findViewById(R.id.txt_type_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(getActivity(), "click_classified_recommend_more|" +
                            classifiedVideos.videoType.getName(), "");
                    openClassifiedList(classifiedVideos.videoType);
                }
            });
            // The control is built inside its own try block. If any step fails, the row is shown
            // without it.
            try{
                ViewGroup container = (ViewGroup) itemView;
                Context context = itemView.getContext();
                float density = context.getResources().getDisplayMetrics().density;
                // Sizes are converted from dp with rounding. At density 3, 166 dp gives (int)(498
                // + 0.5) = 498 px and 21 dp gives 63 px; at density 2.75, 21 dp gives (int)(57.75
                // + 0.5) = 58 px.
                int refreshW = (int)(166*density+0.5f);
                int refreshH = (int)(21*density+0.5f);
                int refreshV = (int)(12*density+0.5f);
                int refreshHPadding = (int)(4*density+0.5f);

                // A tinted frame centres a horizontal row that holds a text label and a refresh
                // icon.
                FrameLayout bg = new FrameLayout(context);
                bg.setBackgroundColor(0xfff7e3c3);
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setGravity(Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams fllP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                fllP.gravity = Gravity.CENTER;
                bg.addView(ll, fllP);

                TextView tv = new TextView(context);
                tv.setText("换一批视频");
                tv.setTextSize(12);
                tv.setTextColor(0xffa08161);
                tv.setGravity(Gravity.CENTER);
                ll.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                final ImageView img = new ImageView(context);
                try{
                    img.setImageResource(R.drawable.refresh_video_list);
                }catch(Throwable t){}
                LinearLayout.LayoutParams imgP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imgP.leftMargin = refreshHPadding;
                ll.addView(img, imgP);

                // The control is 166 by 21 dp, centred horizontally, with 12 dp of margin above
                // and below.
                LinearLayout.LayoutParams bgP = new LinearLayout.LayoutParams(refreshW, refreshH);
                bgP.gravity = Gravity.CENTER_HORIZONTAL;
                bgP.topMargin = refreshV;
                bgP.bottomMargin = refreshV;
                container.addView(bg, bgP);
                // Starts a spin that repeats without end and fetches the next batch for the bound
                // category id through RuleApiBridge. It stops the spin 600 ms later whether or not
                // the fetch worked.
                bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ObjectAnimator animator = null;
                        try{
                            animator = ObjectAnimator.ofFloat(img, "rotation", 0f ,360f);
                            animator.setDuration(500);
                            // -1 is ValueAnimator.INFINITE, so the spin lasts until the delayed
                            // cancel.
                            animator.setRepeatCount(-1);
                            animator.start();
                        }catch(Throwable t){}
                        final ObjectAnimator oa = animator;
                        try{
                            if(classifiedVideos != null && classifiedVideos.videoType != null && classifiedVideos.videoType.getId() != null){
                                // The call returns a string directly inside the click handler, so
                                // the row is updated before the handler returns.
                                String result = RuleApiBridge.videoSectionNextBatch(classifiedVideos.videoType.getId());
                                if(result != null && result.length() > 0){
                                    // A leading marker is stripped before parsing; a response
                                    // without it is parsed as it is.
                                    if(result.startsWith("bridge:json:")){
                                        result = result.substring("bridge:json:".length());
                                    }
                                    JSONObject root = new JSONObject(result);
                                    JSONObject jResult = root.optJSONObject("result");
                                    if(jResult != null){
                                        JSONArray jItems = jResult.optJSONArray("items");
                                        if(jItems != null && jItems.length() > 0){
                                            Gson gson = new Gson();
                                            // The JSON array under result.items is turned back
                                            // into a string, and Gson parses it into
                                            // VideoSimpleInfo objects.
                                            ArrayList<VideoSimpleInfo> newItems = gson.fromJson(jItems.toString(), new TypeToken<ArrayList<VideoSimpleInfo>>(){}.getType());
                                            if(newItems != null && newItems.size() > 0){
                                                // classifiedVideos is the same object stored in
                                                // headlineResult.types, so the new batch is kept
                                                // when this row is bound again. An empty batch keeps
                                                // the old videos.
                                                classifiedVideos.items = newItems;
                                                videoList.setVideos(classifiedVideos.items);
                                            }
                                        }
                                    }
                                }
                            }
                        }catch(Throwable t){
                            t.printStackTrace();
                        }finally {
                            // The reset is posted 600 ms later, just past one 500 ms turn. It
                            // cancels the animator if one was created and sets the rotation back
                            // to 0.
                            img.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        if(oa != null){
                                            oa.cancel();
                                        }
                                        img.setRotation(0);
                                    }catch(Throwable t){}
                                }
                            }, 600);
                        }
                    }
                });
            }catch(Throwable t){}
        }

        /**
         * Remembers the category for the click handlers, shows its name and resizes the grid to
         * fit its videos.
         */
        public void bind(VideoHeadlineListResult.ClassifiedVideos classifiedVideos){
            this.classifiedVideos = classifiedVideos;
            typeName.setText(classifiedVideos.videoType.getName());
            videoList.setVideos(classifiedVideos.items);
        }
    }

    //推荐视频
    class GlobalRecommendViewHolder extends RecyclerView.ViewHolder{

        /**
         * videoList drives the grid. adContainer wraps adImage and is hidden when there is no
         * recommendAd, and refreshIcon is the view that spins during a reload.
         */
        VideoListHolder videoList;
        ImageView adImage;
        View refreshIcon, adContainer;

        /**
         * Wires the spin-and-reload button, the two more buttons and the ad image. The ad image
         * reads recommendAd at click time, so it opens whichever ad was loaded last.
         */
        public GlobalRecommendViewHolder(final View itemView) {
            super(itemView);

            videoList = new VideoListHolder((RecyclerView)itemView.findViewById(R.id.videos_area), "click_global_recommend_item");
            adImage = (ImageView) itemView.findViewById(R.id.ad_image);
            adContainer = itemView.findViewById(R.id.ad_container);
            refreshIcon = itemView.findViewById(R.id.img_refresh);

            itemView.findViewById(R.id.btn_refresh_recommend_list).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // refreshing blocks repeat taps until refreshRecommend's callback clears it.
                    if(refreshing)return;
                    refreshing = true;
                    refreshAnimator = ObjectAnimator.ofFloat(refreshIcon, "rotation", 0f ,360f);
                    refreshAnimator.setDuration(500);
                    refreshAnimator.setRepeatCount(-1);
                    refreshAnimator.start();
                    refreshRecommend();
                }
            });
            itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(getActivity(), "click_global_recommend_more", "");
                    openGlobalList();
                }
            });
            itemView.findViewById(R.id.txt_type_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(getActivity(), "click_global_recommend_more", "");
                    openGlobalList();
                }
            });
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        onAdClick(recommendAd);
                    }catch(Throwable t){}
                }
            });
        }

        /**
         * The running spin and the in-flight flag for refreshRecommend. Each recommend holder has
         * its own.
         */
        ObjectAnimator refreshAnimator;
        boolean refreshing = false;
        /**
         * Requests a new global recommendation list. A non-empty result replaces
         * headlineResult.global and rebinds all rows. Either outcome stops the spin, resets the
         * rotation and clears the flag, unless the fragment was detached first, in which case
         * refreshing stays true.
         */
        void refreshRecommend(){
            ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback
                    = new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>>() {
                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoSimpleInfo>> result) {
                    if(!isAdded()) return;
                    if(result != null && result.items != null && result.items.size() > 0){
                        updateGlobalRecommend(result.items);
                    }
                    refreshing = false;
                    refreshIcon.clearAnimation();
                    refreshIcon.setRotation(0);
                    if(refreshAnimator != null){
                        refreshAnimator.end();
                        refreshAnimator = null;
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if(!isAdded()) return;
                    refreshing = false;
                    refreshIcon.clearAnimation();
                    refreshIcon.setRotation(0);
                    if(refreshAnimator != null){
                        refreshAnimator.end();
                        refreshAnimator = null;
                    }
                }
            };
            ApiClient.getVideoApi().loadGlobalRecommend(callback);
        }

        /**
         * Shows the videos. When recommendAd is set, it reports a user stat with fixed arguments
         * on every bind and loads the ad image if the ad has one; with no ad, the ad area is
         * hidden.
         */
        public void bind(ArrayList<VideoSimpleInfo> list){
            videoList.setVideos(list);
            if(recommendAd == null){
                adContainer.setVisibility(View.GONE);
            }else{
                GameUtils.reportUserStat(getActivity(), 1, recommendAd.getId(), 300, 1, null);
                adContainer.setVisibility(View.VISIBLE);
                if(recommendAd != null && !TextUtils.isEmpty(recommendAd.getImgUrl()))
                    ImageLoader.loadImage(getActivity(), recommendAd.getImgUrl(), adImage, true);
            }
        }
    }
    
    //广告
    class FooterAdViewHolder extends RecyclerView.ViewHolder{
        /**
         * The footer's ad image. bind fills it from footerAd, and a tap opens footerAd's URL.
         */
        ImageView img;

        public FooterAdViewHolder(View itemView) {
            super(itemView);
            img = (ImageView)itemView.findViewById(R.id.ad_image);
            // footerAd is read on each bind. This holder is only bound for view type 3, which
            // requires footerAd to be non-null.
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        onAdClick(footerAd);
                    }catch(Throwable t){}
                }
            });
        }

        /**
         * Loads the ad image, or sets a fully transparent drawable when the URL is empty.
         */
        void bind(){
            if(!TextUtils.isEmpty(footerAd.getImgUrl()))
                ImageLoader.loadImage(getActivity(), footerAd.getImgUrl(), img, true);
            else
                img.setImageDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Wraps a two-column grid RecyclerView placed inside a list row. It sets the grid's height to
     * fit all of its cards and reports clickEvent on each card tap.
     */
    class VideoListHolder{

        RecyclerView recycler;
        VideoGridAdapter gridAdapter;
        ArrayList<VideoSimpleInfo> videos;
        String clickEvent;
        /**
         * Pixel height of one card, computed once in the constructor from the screen width.
         */
        int itemHeight;

        public VideoListHolder(RecyclerView recyclerView, String clickEvent) {
            this.recycler = recyclerView;
            this.clickEvent = clickEvent;
            recycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            gridAdapter = new VideoGridAdapter();
            recycler.setAdapter(gridAdapter);

            // sw is the 10 dp gap between cards, in pixels. Each neighbour takes half of it.
            final int sw = DensityUtil.dp2px(getActivity(), 10);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int index = parent.getChildAdapterPosition(view);
                    int lineIndex = index / 2;
                    int maxLine = (parent.getAdapter().getItemCount() + 1) / 2;
                    int top = lineIndex == 0 ? 0 : sw / 2;
                    int bottom = lineIndex == maxLine - 1 ? 0 : sw / 2;
                    if(index % 2 == 0){
                        outRect.set(0, top, sw / 2, bottom);
                    }else{
                        outRect.set(sw / 2, top, 0, bottom);
                    }
                }
            });
            //计算itemHeight
            int cardW = ((DensityUtil.getScreenWidth(getActivity()) - DensityUtil.dp2px(getActivity(), 14) * 2) - sw) / 2;//两侧边距14*2 中间10
            // Cards share the screen width minus two 14 dp margins and one 10 dp gap. Each card is
            // its cover at width / 1.6 plus 61 dp for text. On a 1080 px screen where 14 dp is 42
            // px, 10 dp is 30 px and 61 dp is 183 px: cardW = (1080 - 84 - 30) / 2 = 483, the
            // cover is 301.875, and the total of 484.875 rounds to 485.
            int titleH = DensityUtil.dp2px(getActivity(), 61);//文字高度和padding
            float coverH = cardW / 1.6f;
            float itemH = titleH + coverH;
            itemHeight = (int) (itemH + 0.5f);
        }

        /**
         * Sets the grid's height before swapping in the list. The number of lines is (count + 1) /
         * 2, so 5 videos give 3 lines and 4 give 2. Height is lines times itemHeight, plus one 10
         * dp gap between each pair of lines, plus 5 px; a null or empty list gives 0 lines and a
         * height of 5 px.
         */
        public void setVideos(ArrayList<VideoSimpleInfo> list){
            int itemCount = list == null ? 0 : list.size();
            //+1 向上取整为行数
            itemCount += 1;
            int _lineCount = itemCount / 2;
            int totalH = itemHeight * _lineCount +
                    DensityUtil.dp2px(getActivity(), 10) * Math.max(0, _lineCount - 1) + 5;
            ViewGroup.LayoutParams params = recycler.getLayoutParams();
            params.height = totalH;
            recycler.setLayoutParams(params);
            // The list is kept by reference, and the grid adapter reads it on every bind.
            videos = list;
            gridAdapter.notifyDataSetChanged();
        }

        class VideoGridAdapter extends RecyclerView.Adapter<VideoItemViewHolder>{

            @Override
            public VideoItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_video_headline, parent, false);
                return new VideoItemViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(VideoItemViewHolder holder, int position) {
                // videos is non-null here, because getItemCount returns 0 while it is null.
                holder.bind(videos.get(position));
            }

            @Override
            public int getItemCount() {
                return videos != null ? videos.size() : 0;
            }
        }

        class VideoItemViewHolder extends RecyclerView.ViewHolder{

            ImageView coverView;
            TextView titleView, viewersView, commentsView;

            public VideoItemViewHolder(View itemView) {
                super(itemView);

                coverView = (ImageView) itemView.findViewById(R.id.img_video_cover);
                titleView = (TextView) itemView.findViewById(R.id.txt_video_title);
                viewersView = (TextView) itemView.findViewById(R.id.txt_video_viewers);
                commentsView = (TextView)itemView.findViewById(R.id.txt_video_comments);

                // Reports clickEvent first, then opens the video at the holder's current adapter
                // position. If that lookup throws, the click is dropped, but the event has already
                // been sent.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatisticsUtil.onEvent(getActivity(), clickEvent, "");
                        try{
                            onVideoClick(videos.get(getAdapterPosition()));
                        }catch(Throwable t){}
                    }
                });
            }

            /**
             * A null entry leaves the holder as it was last bound. A missing statPv shows as 0,
             * and both counts are narrowed to int before formatting. Titles of videos found in the
             * play record cache get the marked-read colour.
             */
            public void bind(VideoSimpleInfo video){
                if(video == null)
                    return;
                if(!TextUtils.isEmpty(video.coverImage)){
                    ImageLoader.loadImage(getActivity(), video.coverImage, coverView, true);
                }else{
                    coverView.setImageDrawable(new ColorDrawable(0));
                }
                titleView.setText(video.title);
                long statPv = video.statPv == null ? 0 : video.statPv.totalCount;
                viewersView.setText(GameUtils.formatNumber((int)statPv, "%s"));
                commentsView.setText(GameUtils.formatNumber((int)video.commentCounts, "%s"));
                if(VideoPlayRecordCache.getInstance().isPlayed(video.id)){
                    titleView.setTextColor(getResources().getColor(R.color.headline_list_item_title_color_marked_read));
                }else{
                    titleView.setTextColor(getResources().getColor(R.color.headline_list_item_title_color));
                }
            }
        }
    }
}
