/*
 * Shows resources awaiting help review in two pull-to-refresh lists, a latest tab and a hot tab,
 * for one resource type. Each tab owns a PageState holding its loaded entries, next page number
 * and whether more pages exist, and a ReviewAdapter that renders straight from that same state
 * object. Refresh and load-more gestures go through loadData to loadLatest or loadHot. These fetch
 * pages of 20, drop entries ReviewStateManager reports as already reviewed, and keep fetching
 * until enough rows are collected or the server runs out. Tapping a row opens a map or skin detail
 * activity, and its verdict comes back through onActivityResult, which updates the stored entity
 * and removes it from both lists.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.resource.ResourceReviewEntity;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DateUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 助审源列
 */

public class ReviewListFragment extends BaseLoadingFragment {
    private PullToRefreshListView latestList;
    private PullToRefreshListView hotList;
    /**
     * Paging state for the latest tab; passing true makes its rows show the update date rather
     * than the file size.
     */
    private PageState latestState = new PageState(true);
    private PullToRefreshListView.MyListView latestListView;
    private PullToRefreshListView.MyListView hotListView;
    /**
     * Paging state for the hot tab; passing false makes its rows show the file size.
     */
    private PageState hotState = new PageState(false);
    private ReviewAdapter latestAdapter;
    private ReviewAdapter hotAdapter;
    private RadioGroup tabGroup;
    /**
     * Sent as a code with every list request and used to pick the icon size, the placeholder image
     * and the detail activity; it stays Map when the no-argument constructor is used.
     */
    private McResourceBaseTypeEnums resType = McResourceBaseTypeEnums.Map;
    private ImageView tipsImage;
    private RelativeLayout latestHeader;
    private RelativeLayout hotHeader;
    /**
     * Passed unchanged to both banner ad loads in addHeaders.
     */
    private int taskType = 109;
    /**
     * Entity whose detail screen was opened last, kept so that onActivityResult can apply the
     * returned verdict to it.
     */
    private ResourceReviewEntity selectedEntity;

    public ReviewListFragment() {

    }

    /**
     * A resType given here is lost when Android recreates the fragment through the no-argument
     * constructor, so onSaveInstanceState stores it and onActivityCreated reads it back.
     */
    public ReviewListFragment(McResourceBaseTypeEnums resType) {
        this.resType = resType;
    }

    /**
     * Creates an empty RelativeLayout per list, adds each as a list header and asks AdTaskLoader
     * to fill each with a banner. It is called from onActivityCreated after both list views are
     * looked up and before their adapters are set.
     */
    private void addHeaders() {
        latestHeader = new RelativeLayout(getActivity());
        hotHeader = new RelativeLayout(getActivity());
        hotListView.addHeaderView(latestHeader);
        latestListView.addHeaderView(hotHeader);
        new AdTaskLoader().loadBannerAd(this, getActivity(), taskType, latestHeader, 67, 10, 10, 10,
                0, 10.0F);

        new AdTaskLoader().loadBannerAd(this, getActivity(), taskType, hotHeader, 67, 10, 10, 10, 0, 10.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.review_list_layout, null);
    }

    /**
     * Records the entity for onActivityResult and marks it read before launching, so the row shows
     * the read colour when the list redraws.
     */
    private void openDetail(ResourceReviewEntity entity) {
        selectedEntity = entity;
        ReviewStateManager.getInstance().markRead(entity, resType);
        Intent intent;
        if (resType == McResourceBaseTypeEnums.Map) {
            intent = new Intent(getActivity(), MapDetailActivity.class);
        } else {
            intent = new Intent(getActivity(), SkinDetailActivity.class);
        }
        intent.putExtra("detailId", String.valueOf(entity.id));
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    /**
     * Shared entry point for refresh and load-more: with no network it only shows a toast, which
     * leaves any pending refresh or load-more indicator for the caller to reset.
     */
    private void loadData(boolean isLatest) {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            if (isLatest) {
                loadLatest();
            } else {
                loadHot();
            }
        } else {
            ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * Fetches latestState.page with a page size of 20. On success it appends unreviewed entries,
     * advances the page and may call itself again before touching the UI. Example: page 1 returns
     * 20 items of which 15 are already reviewed, so 5 are kept, size 5 is under 20 and hasMore is
     * true. Page 2 is then requested; if it returns 20 with 4 new items the list reaches 9 and
     * fetching continues.
     */
    private void loadLatest() {
        final ReviewListFragment fragment = this;
        ApiClient.getInstance().getLatestReviewList(resType.getCode(), 20, latestState.page, new ApiCallback2<ResourceReviewListEntity>() {
            @Override
            public boolean isCanceled() {
                // Reports the request as cancelled once the fragment is no longer added to its
                // activity.
                return !fragment.isAdded();
            }

            @Override
            public void onApiSuccess(ResourceReviewListEntity result) {
                // The callback can arrive after the fragment is detached, when getActivity and the
                // views can no longer be used.
                if (!fragment.isAdded()) {
                    return;
                }
                // More pages are assumed only when the server filled the whole page; a short,
                // empty or null result stops further loading.
                latestState.hasMore = result != null && result.dataItems != null && result.dataItems.size() == 20;
                if (result != null && result.dataItems != null && result.dataItems.size() > 0) {
                    // The list is created on first use; it is cleared only on page 1, so a
                    // pull-to-refresh replaces old rows while load-more pages append.
                    if (latestState.reviews == null) {
                        latestState.reviews = new ArrayList<ResourceReviewEntity>();
                    } else if (latestState.page == 1) {
                        latestState.reviews.clear();
                    }
                    // 过滤已审过的
                    int nCount = 0;
                    // Entries already reviewed by this user are skipped, and nCount counts how
                    // many of this page were kept.
                    for (ResourceReviewEntity entity : result.dataItems) {
                        if (!ReviewStateManager.getInstance().hasReviewed(entity)) {
                            latestState.reviews.add(entity);
                            nCount++;
                        }
                    }
                    latestState.page++;
                    // 不足一页或本页全被过滤时，若还有更多则继续请求下一页
                    if ((latestState.reviews.size() < 20 || nCount == 0) && latestState.hasMore) {
                        loadLatest();
                        return;
                    }
                }
                // Runs after the final page, or at once when the response held no items, in which
                // case page and list stay unchanged.
                latestAdapter.notifyDataSetChanged();
                latestList.onRefreshComplete();
                latestListView.resetLoadMore();
                // An empty tab swaps its list for the tips image, which the user can tap to retry.
                if (latestAdapter.getCount() == 0) {
                    tipsImage.setVisibility(View.VISIBLE);
                    latestList.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onApiFailure(int resultCode, String msg) {
                // page is not advanced on failure, so the next load-more asks for the same page
                // again.
                if (!fragment.isAdded()) {
                    return;
                }
                Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                latestAdapter.notifyDataSetChanged();
                latestList.onRefreshComplete();
                latestListView.resetLoadMore();
            }

        });

    }

    /**
     * Same flow as loadLatest against the hot list request, writing into hotState and hotAdapter;
     * the paging, filtering and repeat-request rules are identical.
     */
    private void loadHot() {
        final ReviewListFragment fragment = this;
        ApiClient.getInstance().getHotReviewList(resType.getCode(), 20, hotState.page, new ApiCallback2<ResourceReviewListEntity>() {
            @Override
            public boolean isCanceled() {
                return !fragment.isAdded();
            }

            @Override
            public void onApiSuccess(ResourceReviewListEntity result) {
                if (!fragment.isAdded()) {
                    return;
                }
                hotState.hasMore = result != null && result.dataItems != null && result.dataItems.size() == 20;
                if (result != null && result.dataItems != null && result.dataItems.size() > 0) {
                    if (hotState.reviews == null) {
                        hotState.reviews = new ArrayList<ResourceReviewEntity>();
                    } else if (hotState.page == 1) {
                        hotState.reviews.clear();
                    }
                    // 过滤已审过的
                    int nCount = 0;
                    for (ResourceReviewEntity entity : result.dataItems) {
                        if (!ReviewStateManager.getInstance().hasReviewed(entity)) {
                            hotState.reviews.add(entity);
                            nCount++;
                        }
                    }
                    hotState.page++;
                    // 不足一页或本页全被过滤时，若还有更多则继续请求下一页
                    if ((hotState.reviews.size() < 20 || nCount == 0) && hotState.hasMore) {
                        loadHot();
                        return;
                    }
                }
                hotAdapter.notifyDataSetChanged();
                hotList.onRefreshComplete();
                hotListView.resetLoadMore();
                // When the hot tab ends up empty it is hidden and the tips image is shown in its
                // place.
                if (hotAdapter.getCount() == 0) {
                    tipsImage.setVisibility(View.VISIBLE);
                    hotList.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onApiFailure(int resultCode, String msg) {
                if (!fragment.isAdded()) {
                    return;
                }
                Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                hotAdapter.notifyDataSetChanged();
                hotList.onRefreshComplete();
                hotListView.resetLoadMore();
            }
        });

    }

    /**
     * Wires up both tabs: restores the resource type, sets up tab switching and the tips retry,
     * configures each list's look, refresh, load-more and click handling, then adds headers and
     * adapters and starts loading the latest tab.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ReviewListFragment fragment = this;
        // Restores the type saved by onSaveInstanceState after a recreation.
        if (savedInstanceState != null) {
            resType = (McResourceBaseTypeEnums) savedInstanceState.getSerializable("resType");
        }
        tipsImage = (ImageView) getView().findViewById(R.id.review_tips);
        tabGroup = (RadioGroup) getView().findViewById(R.id.tab_group);
        // Switching tabs hides the tips and the other list and starts a refresh only if the chosen
        // tab has nothing loaded yet, so data already fetched is kept.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.latest_btn) {
                    tipsImage.setVisibility(View.INVISIBLE);
                    hotList.setVisibility(View.INVISIBLE);
                    latestList.setVisibility(View.VISIBLE);
                    if (latestState.reviews == null || latestState.reviews.size() == 0) {
                        latestList.setRefreshing();
                    }
                } else {
                    tipsImage.setVisibility(View.INVISIBLE);
                    latestList.setVisibility(View.INVISIBLE);
                    hotList.setVisibility(View.VISIBLE);
                    if (hotState.reviews == null || hotState.reviews.size() == 0) {
                        hotList.setRefreshing();
                    }
                }
            }
        });
        // Tapping the tips image repeats the tab-switch logic for the checked tab, which works as
        // a retry for an empty list.
        tipsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabGroup.getCheckedRadioButtonId() == R.id.latest_btn) {
                    tipsImage.setVisibility(View.INVISIBLE);
                    hotList.setVisibility(View.INVISIBLE);
                    latestList.setVisibility(View.VISIBLE);
                    if (latestState.reviews == null || latestState.reviews.size() == 0) {
                        latestList.setRefreshing();
                    }
                } else {
                    tipsImage.setVisibility(View.INVISIBLE);
                    latestList.setVisibility(View.INVISIBLE);
                    hotList.setVisibility(View.VISIBLE);
                    if (hotState.reviews == null || hotState.reviews.size() == 0) {
                        hotList.setRefreshing();
                    }
                }
            }
        });
        latestList = (PullToRefreshListView) getView().findViewById(R.id.latest_list);
        latestListView = latestList.getrefreshableView();
        latestListView.setDivider(getResources().getDrawable(R.color.post_list_div_color));
        latestListView.setDividerHeight(UiUtil.dpToPx(getActivity(), 1.0F));
        latestListView.setHeaderDividersEnabled(false);
        latestListView.setFooterDividersEnabled(false);
        latestListView.setSelector(R.color.post_selector_bg_color);

        // Resets the page to 1 and hasMore to true, so the first response clears the old rows in
        // loadLatest.
        latestList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetToolUtil.isNetworkAvailable(getActivity())) {
                    latestState.page = 1;
                    latestState.hasMore = true;
                    loadData(true);
                } else {
                    latestList.onRefreshComplete();
                    ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
                }
            }
        });
        // Load-more is refused with a toast once a short page has cleared hasMore; resetLoadMore
        // is called on each path that does not reach loadLatest.
        latestListView.setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (NetToolUtil.isNetworkAvailable(getActivity())) {
                    if (latestState.hasMore) {
                        loadData(true);
                    } else {
                        latestListView.resetLoadMore();
                        ToastUtil.showToast(getActivity().getApplicationContext(), "没有更多助审资源了");
                    }
                } else {
                    latestListView.resetLoadMore();
                    ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
                }
            }
        });

        latestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views; subtracting the header count maps to
                // adapter positions, and getItem returns null for a header, so header taps are
                // ignored.
                ResourceReviewEntity entity = (ResourceReviewEntity) latestAdapter.getItem(position - latestListView.getHeaderViewsCount());
                if (entity != null) {
                    TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
                    if (txtTitle != null) {
                        // Recolours the title at once, matching what getView shows for read items.
                        txtTitle.setTextColor(fragment.getResources().getColor(R.color.commend_text));
                    }
                    openDetail(entity);
                }
            }

        });
        // The adapter holds the same PageState object that loadLatest fills, so
        // notifyDataSetChanged picks up new rows with no copying.
        latestAdapter = new ReviewAdapter(latestState);

        hotList = (PullToRefreshListView) getView().findViewById(R.id.hot_list);
        hotListView = hotList.getrefreshableView();
        hotListView.setDivider(getResources().getDrawable(R.color.post_list_div_color));
        hotListView.setDividerHeight(UiUtil.dpToPx(getActivity(), 1.0F));
        hotListView.setHeaderDividersEnabled(false);
        hotListView.setFooterDividersEnabled(false);
        hotListView.setSelector(R.color.post_selector_bg_color);

        hotList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetToolUtil.isNetworkAvailable(getActivity())) {
                    hotState.page = 1;
                    hotState.hasMore = true;
                    loadData(false);
                } else {
                    hotList.onRefreshComplete();
                    ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
                }
            }
        });
        hotListView.setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (NetToolUtil.isNetworkAvailable(getActivity())) {
                    if (hotState.hasMore) {
                        loadData(false);
                    } else {
                        hotListView.resetLoadMore();
                        ToastUtil.showToast(getActivity(), "没有更多助审资源了");
                    }
                } else {
                    hotListView.resetLoadMore();
                    ToastUtil.showToast(getActivity().getApplicationContext(), R.string.connect_net);
                }
            }
        });

        hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResourceReviewEntity entity = (ResourceReviewEntity) hotAdapter.getItem(position - hotListView.getHeaderViewsCount());
                if (entity != null) {
                    TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
                    if (txtTitle != null) {
                        txtTitle.setTextColor(fragment.getResources().getColor(R.color.commend_text));
                    }
                    openDetail(entity);
                }
            }

        });
        hotAdapter = new ReviewAdapter(hotState);
        // Headers are added before setAdapter, which older ListView versions require.
        addHeaders();
        hotListView.setAdapter(hotAdapter);
        latestListView.setAdapter(latestAdapter);
        // The hot tab starts hidden and loads when first selected; the latest tab starts
        // refreshing.
        hotList.setVisibility(View.INVISIBLE);
        latestList.setRefreshing();
    }

    /**
     * Handles the verdict from the detail screen opened by openDetail: the boolean extra verify
     * becomes 1 or 0, the matching counter is raised and the entity is removed from both tabs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == getActivity().RESULT_OK) {
            if (data != null && data.hasExtra("verify")) {
                // Results without the verify extra are ignored, so backing out of the detail
                // screen changes nothing.
                int verify = data.getBooleanExtra("verify", false) ? 1 : 0;
                if (selectedEntity != null) {
                    selectedEntity.verify = verify;
                    if (verify != 0) {
                        selectedEntity.approvedCounts++;
                    } else {
                        selectedEntity.unapprovedCounts++;
                    }
                    if (latestAdapter != null) {
                        // Removal matches by id, so a copy of the same resource in the other tab's
                        // list is removed as well.
                        latestAdapter.removeEntity(selectedEntity);
                        latestAdapter.notifyDataSetChanged();
                        // Only the tab currently on screen switches to the tips image when it
                        // becomes empty.
                        if (latestList.getVisibility() == View.VISIBLE && latestAdapter.getCount() == 0) {
                            tipsImage.setVisibility(View.VISIBLE);
                            latestList.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (hotAdapter != null) {
                        hotAdapter.removeEntity(selectedEntity);
                        hotAdapter.notifyDataSetChanged();
                        if (hotList.getVisibility() == View.VISIBLE && hotAdapter.getCount() == 0) {
                            tipsImage.setVisibility(View.VISIBLE);
                            hotList.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that onActivityCreated can restore the type after Android recreates the
        // fragment.
        outState.putSerializable("resType", resType);
        super.onSaveInstanceState(outState);
    }

    /**
     * Per-tab paging data shared between the loader methods and the tab's adapter.
     */
    private class PageState {
        private List<ResourceReviewEntity> reviews;
        /**
         * Number of the next page to request; it is 0 until a refresh sets it to 1, and each
         * successful non-empty response adds one.
         */
        private int page;
        /**
         * True only while the last response held exactly 20 items, or after a refresh resets it.
         */
        private boolean hasMore;
        private boolean showDate;

        public PageState(boolean showDate) {
            this.showDate = showDate;
        }
    }

    /**
     * Renders rows from a PageState, reading its list on each call, so it reflects whatever the
     * loaders or onActivityResult last changed.
     */
    private class ReviewAdapter extends BaseAdapter {
        private PageState state;

        public ReviewAdapter(PageState state) {
            this.state = state;
        }

        /**
         * Removes the first entry with the same id; the loop breaks right after removing, so
         * iteration does not continue over the changed list.
         */
        public void removeEntity(ResourceReviewEntity resourceReviewEntity) {
            if (state != null && state.reviews != null && state.reviews.size() > 0) {
                for (ResourceReviewEntity r : state.reviews) {
                    if (r.id == resourceReviewEntity.id) {
                        state.reviews.remove(r);
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // A tab that has never received data has a null list and counts as empty.
            return null == state.reviews ? 0 : state.reviews.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions, such as the negative ones left after subtracting headers,
            // return null instead of throwing.
            if (state.reviews != null && position >= 0 && position < state.reviews.size()) {
                return state.reviews.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view is reused only if its tag is a ViewHolder; any other view is
            // replaced by a freshly inflated row.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.review_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
                viewHolder.title = (TextView) convertView.findViewById(R.id.txt_title);
                viewHolder.type = (TextView) convertView.findViewById(R.id.txt_type);
                viewHolder.review = (TextView) convertView.findViewById(R.id.txt_review);
                viewHolder.size = (TextView) convertView.findViewById(R.id.txt_size);
                viewHolder.pass = (TextView) convertView.findViewById(R.id.txt_pass);
                viewHolder.nopass = (TextView) convertView.findViewById(R.id.txt_nopass);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Map covers get a 110 by 65 dp box and other types a 70 by 70 dp square, set on every
            // bind because rows are recycled.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.icon.getLayoutParams();
            if (resType == McResourceBaseTypeEnums.Map) {
                layoutParams.width = DensityUtil.dpToPx(getActivity(), 110.0F);
                layoutParams.height = DensityUtil.dpToPx(getActivity(), 65.0F);
            } else {
                layoutParams.width = DensityUtil.dpToPx(getActivity(), 70.0F);
                layoutParams.height = DensityUtil.dpToPx(getActivity(), 70.0F);
            }
            viewHolder.icon.setLayoutParams(layoutParams);

            ResourceReviewEntity review = (ResourceReviewEntity) getItem(position);
            if (review != null) {
                if (!StringUtil.isBlank(review.coverImage)) {
                    // Cover paths starting with a slash are relative and get a fixed image host
                    // prepended; other values are loaded as given.
                    if (review.coverImage.startsWith("/")) {
                        ImageLoader.loadImage(getActivity(), "http://img.cdn.example" + review.coverImage, viewHolder.icon);
                    } else {
                        ImageLoader.loadImage(getActivity(), review.coverImage, viewHolder.icon);
                    }
                } else {
                    // Without a cover image a type-specific placeholder is shown.
                    if (resType == McResourceBaseTypeEnums.Map) {
                        viewHolder.icon.setImageResource(R.drawable.review_resource_map);
                    } else {
                        viewHolder.icon.setImageResource(R.drawable.review_resource_skin);
                    }
                }
                viewHolder.title.setText(review.title);
                // Titles of items opened before use the read colour, and others are black; both
                // branches set it because recycled rows keep the old colour.
                if (ReviewStateManager.getInstance().isRead(review, resType)) {
                    viewHolder.title.setTextColor(getResources().getColor(R.color.commend_text));
                } else {
                    viewHolder.title.setTextColor(getResources().getColor(R.color.black));
                }
                viewHolder.type.setText(review.mcType == null ? "" : review.mcType.getTypeName());
                // The same text view shows the update date for the latest tab and the file size
                // for the hot tab, chosen by the tab's showDate flag.
                if (state.showDate) {
                    viewHolder.size.setText(DateUtil.monthDay.format(review.updateTime));
                } else {
                    viewHolder.size.setText(FileSizeUtil.formatFileSize(getActivity(), review.objectSize));
                }
                // Approval and rejection counts are shown through GameUtils.formatNumber, and
                // onActivityResult raises one of them locally.
                viewHolder.pass.setText(GameUtils.formatNumber(review.approvedCounts, "%s"));
                viewHolder.nopass.setText(GameUtils.formatNumber(review.unapprovedCounts, "%s"));
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views as the row's tag so that getView can skip findViewById when rows
     * are reused.
     */
    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView type;
        TextView review;
        TextView size;
        TextView pass;
        TextView nopass;
    }
}
