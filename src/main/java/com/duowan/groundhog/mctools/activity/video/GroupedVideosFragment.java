/*
 * Shows one video group's related videos in three sections, each hidden until its bind method
 * supplies data: a horizontal "gather" list that pages in more items from the server, a six-column
 * grid of selected items sorted by orderNum, and a horizontal "index" list. onCreateView builds
 * the views and adapters, so the public bind methods must run after it; they also return early
 * when the fragment is not added. The gather list calls loadPage when scrolled to either end. A
 * generation counter lets replies from an earlier bind be ignored. selectedArticleId marks the
 * current video in all three sections, and clicks and data changes go to a host activity that
 * implements GroupedVideoCallback.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.video.GatherGroupedVideo;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupedVideosFragment extends BaseLoadingFragment {
    View gatherContainer;
    RecyclerView gatherList;

    View selectContainer;
    RecyclerView selectGrid;

    View indexContainer;
    RecyclerView indexList;

    TextView gatherTitle;
    TextView selectTitle;

    GatherVideoAdapter gatherAdapter;
    SelectVideoAdapter selectAdapter;
    IndexVideoAdapter indexAdapter;

    /**
     * Group of the gather section, set from videos.group by bindGatherVideos; null while that
     * section is hidden. loadPage and gather clicks read its id.
     */
    VideoGroupInfo group;
    ArrayList<VideoGroupItemInfo> selectedItems;
    /**
     * Shared by the gather adapter, its item decoration and its scroll listener. It is cleared and
     * refilled in place, so the adapter never needs a new reference; dispatchGatherData hands this
     * same live list to the host.
     */
    final ArrayList<VideoGroupItemInfo> gatherItems = new ArrayList<>();
    ArrayList<VideoGroupItemInfo> indexItems;

    /**
     * Compared with article.id by all three adapters and by the scroll-to-selected searches; 0
     * until setSelectedArticleId is called.
     */
    long selectedArticleId = 0;

    GroupedVideoCallback callback;

    /**
     * Pixel width of one grid cell, computed in setupSelectGrid and used by bindSelectVideos to
     * size the grid's height.
     */
    int itemWidth;

    /**
     * Page range of the gather list. firstPage is 0 when the bind had no page info; then the first
     * batch counts as page 1, up to lastPage.
     */
    private int pageSize, firstPage, lastPage;
    /**
     * Server paging info from the last bind. When it is non-null, pageCount limits forward loading
     * and noMoreData is never set.
     */
    private VideoDetail.Page page;
    /**
     * Allows one page request at a time; loadPage sets it and the request's callbacks clear it.
     */
    boolean loading = false;
    /**
     * Only read together with page == null, and only set while page is null.
     */
    private boolean noMoreData = false;
    /**
     * Raised by each bindGatherVideos. Each request captures it, and replies whose captured value
     * differs are dropped, so pages of an old group never reach the new list.
     */
    private int gatherGeneration;

    /**
     * Sorts the list in place in ascending orderNum order. The explicit comparison returns -1, 0
     * or 1 for any values. Collections.sort is stable, so items with equal orderNum keep their
     * incoming order.
     */
    private static void sortByItemId(ArrayList<VideoGroupItemInfo> items) {
        Collections.sort(items, new Comparator<VideoGroupItemInfo>() {
            @Override
            public int compare(VideoGroupItemInfo lhs, VideoGroupItemInfo rhs) {
                if (lhs.orderNum < rhs.orderNum) {
                    return -1;
                } else if (lhs.orderNum > rhs.orderNum) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    void setupGatherList() {
        gatherList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        gatherList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // The first item gets no left gap and the last no right gap, and every inner side
                // gets 5dp, so neighbours sit 10dp apart; all items get 10dp above and below. The
                // last-item test reads the current size of gatherItems.
                if (position == 0) {
                    outRect.set(DensityUtil.dip2px(getActivity(), 0), DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 5), DensityUtil.dip2px(getActivity(), 10));
                } else if (position == gatherItems.size() - 1) {
                    outRect.set(DensityUtil.dip2px(getActivity(), 5), DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 0), DensityUtil.dip2px(getActivity(), 10));
                } else {
                    outRect.set(DensityUtil.dip2px(getActivity(), 5), DensityUtil.dip2px(getActivity(), 10), DensityUtil.dip2px(getActivity(), 5), DensityUtil.dip2px(getActivity(), 10));
                }
            }
        });
        gatherAdapter = new GatherVideoAdapter();
        gatherList.setAdapter(gatherAdapter);
        gatherList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) gatherList.getLayoutManager();
                // Reaching the last index loads the next page when there is no page info or
                // lastPage is below pageCount; for example, pageCount 5 and lastPage 3 request
                // page 4. The loading flag in loadPage absorbs the burst of scroll events that
                // follows.
                if (layoutManager.findLastVisibleItemPosition() >= gatherItems.size() - 1) {
                    if (page == null || page != null && lastPage < page.pageCount) {
                        loadPage(false);
                    }
                } else if (layoutManager.findFirstVisibleItemPosition() == 0 && firstPage > 1) {
                    loadPage(true);
                }
            }
        });
    }

    public void setSelectedArticleId(long id) {
        selectedArticleId = id;
    }

    /**
     * Replaces the gather data and resets all paging state. The example with pageData.pageIndex 3
     * sets firstPage and lastPage to 3. If the selected video then sits at index 0 or 1, or is
     * absent, page 2 is requested at once so the list has content before it.
     */
    public void bindGatherVideos(GatherGroupedVideo videos, VideoDetail.Page pageData) {
        if (!isAdded()) {
            return;
        }
        group = null;
        page = null;
        noMoreData = false;
        firstPage = 0;
        // Raised before the list is cleared, so any request still in flight is ignored when it
        // returns.
        gatherGeneration++;
        // Cleared even if an older request is pending; that request's reply is dropped by the
        // generation check, so a new load can start now.
        loading = false;
        gatherItems.clear();
        int scrollIndex = -1;
        // Any missing piece hides the section. The state is still reset and the adapter notified,
        // so the list empties.
        if (videos == null || videos.group == null ||
                videos.items == null || videos.items.isEmpty()) {
            gatherContainer.setVisibility(View.GONE);
        } else {
            gatherContainer.setVisibility(View.VISIBLE);
            group = videos.group;
            if (pageData != null) {
                page = pageData;
                pageSize = pageData.pageSize;
                firstPage = pageData.pageIndex;
                lastPage = firstPage;
            } else {
                // Without page info, the first batch defines the page size and counts as page 1.
                // firstPage stays 0, as reset above.
                pageSize = videos.items.size();
                lastPage = 1;
            }
            gatherItems.addAll(videos.items);
            // The group name is followed by the group's total videoCounts, which can exceed the
            // number of items loaded so far.
            gatherTitle.setText(String.format("%s（共%d个）", group.name, group.videoCounts));
        }
        gatherAdapter.notifyDataSetChanged();
        for (int i = 0; i < gatherItems.size(); i++) {
            VideoGroupItemInfo info = gatherItems.get(i);
            if (info != null && info.article != null && info.article.id == selectedArticleId) {
                scrollIndex = i;
                break;
            }
        }
        if (scrollIndex != -1) {
            gatherList.scrollToPosition(scrollIndex);
        }
        // scrollIndex -1 (not found) also passes this test. firstPage > 1 can only hold when
        // pageData was given, because otherwise firstPage stays 0.
        if (scrollIndex < 2 && firstPage > 1) {
            loadPage(true);
        }
    }

    /**
     * Keeps the caller's list and sorts that same list in place. The RecyclerView is given a fixed
     * height that fits every row, and a null info falls back to a string resource for the title.
     */
    public void bindSelectVideos(VideoGroupInfo info, ArrayList<VideoGroupItemInfo> items) {
        if (!isAdded()) {
            return;
        }
        selectedItems = items;
        if (selectedItems == null || selectedItems.isEmpty()) {
            selectContainer.setVisibility(View.GONE);
        } else {
            sortByItemId(selectedItems);
            selectContainer.setVisibility(View.VISIBLE);
            // Rounds up to whole rows of six: 7 items give 2 rows, 12 give 2 and 13 give 3.
            int lines = (items.size() + 5) / 6;
            // A cell's height is its width over 1.72 plus the 5dp top and bottom decoration. At
            // density 3 with itemWidth 148px this is (int)(86.05 + 30) = 116px.
            int itemHeight = (int) (itemWidth / 1.72f + 2 * DensityUtil.dip2px(getActivity(), 5));
            ViewGroup.LayoutParams layoutParams = selectGrid.getLayoutParams();
            layoutParams.height = itemHeight * lines;
            selectGrid.setLayoutParams(layoutParams);

            if (info != null) {
                selectTitle.setText(info.name);
            } else {
                selectTitle.setText(R.string.label_selected_group_videos);
            }
        }
        // Runs even when the section is hidden, so the adapter's count follows the new list.
        selectAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards to the host only while one is attached; otherwise the click is dropped.
     */
    void notifyVideoSelected(VideoSimpleInfo info) {
        if (callback != null) {
            callback.onVideoSelected(info);
        }
    }

    /**
     * Like notifyVideoSelected, but also passes the group id, so the host knows the item came from
     * the gather list.
     */
    void notifyVideoSelectedInGroup(VideoSimpleInfo info, long groupId) {
        if (callback != null) {
            callback.onVideoSelectedInGroup(info, groupId);
        }
    }

    /**
     * Keeps the caller's list as-is, unsorted, shows or hides the section, then scrolls to the
     * selected video if it is present.
     */
    public void bindIndexVideos(ArrayList<VideoGroupItemInfo> items) {
        if (!isAdded()) {
            return;
        }
        indexItems = items;
        if (indexItems == null || indexItems.isEmpty()) {
            indexContainer.setVisibility(View.GONE);
        } else {
            indexContainer.setVisibility(View.VISIBLE);
        }
        indexAdapter.notifyDataSetChanged();

        int scrollIndex = -1;
        if (indexItems != null) {
            for (int i = 0; i < indexItems.size(); i++) {
                VideoGroupItemInfo info = indexItems.get(i);
                if (info != null && info.article != null && info.article.id == selectedArticleId) {
                    scrollIndex = i;
                    break;
                }
            }
            if (scrollIndex != -1) {
                indexList.scrollToPosition(scrollIndex);
            }
        }
    }

    // Loads the page before the first loaded one (upOrDown) or after the last loaded one.
    void loadPage(final boolean upOrDown) {

        // With page info this check never stops a load, because the callers enforce the page
        // bounds. Without page info, a short, empty or failed reply sets noMoreData, which blocks
        // loads in both directions until the next bind.
        if (noMoreData && page == null) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        final int requestPage;
        if (upOrDown) {
            // The page counter moves before the request is sent and moves back only if the
            // request fails. firstPage and lastPage therefore mark the outermost pages
            // requested, not only those received.
            requestPage = --firstPage;
        } else {
            // Moving forward from lastPage 2 requests page 3 and leaves lastPage at 3.
            requestPage = ++lastPage;
        }
        final int generation = gatherGeneration;
        // Asks for one page of the current group at the stored page size.
        ApiClient.getInstance().getGroupVideos(group.id, requestPage, pageSize, 0L, new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>() {
            @Override
            public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>> response) {
                // Returns without clearing loading, because a rebind has already reset it and a
                // detached fragment loads nothing more.
                if (!isAdded() || generation != gatherGeneration) {
                    return;
                }
                loading = false;
                if (response.items != null && !response.items.isEmpty()) {
                    final int positionStart;
                    positionStart = gatherItems.size();
                    // Without page info, a short page marks the end: with pageSize 10, a reply of
                    // 4 items sets noMoreData.
                    if (page == null && response.items.size() < pageSize) {
                        noMoreData = true;
                    }
                    // Earlier pages go in at the front. Later pages are appended, and the host
                    // receives only the new items through onIndexVideosChanged before the adapter
                    // is told of the insert.
                    if (upOrDown) {
                        gatherItems.addAll(0, response.items);
                        gatherAdapter.notifyItemRangeInserted(0, response.items.size());
                    } else {
                        gatherItems.addAll(response.items);
                        if (callback != null) {
                            callback.onIndexVideosChanged(response.items);
                        }
                        gatherAdapter.notifyItemRangeInserted(positionStart, response.items.size());
                    }
                } else {
                    // The page counter is not rolled back on an empty reply. With page info, the
                    // next scroll therefore asks for the page after this one.
                    if (page == null) {
                        noMoreData = true;
                    }
                }
            }

            @Override
            public void onApiFailure(int errorNo, String msg) {
                if (!isAdded() || generation != gatherGeneration) {
                    return;
                }
                loading = false;
                // Rolls the counter back so the next attempt asks for the same page. Without page
                // info, noMoreData also stops all further loads until the next bind.
                if (upOrDown) {
                    firstPage++;
                } else {
                    lastPage--;
                }
                if (page == null) {
                    noMoreData = true;
                }
            }

            @Override
            public boolean isCanceled() {
                // Reports the request as canceled once the fragment is no longer added to its
                // activity.
                return !isAdded();
            }
        });
    }

    void setupSelectGrid() {
        final int spanCount = 6;
        // Subtracts 14dp of side padding on each side and 3dp of decoration on each side of the 6
        // columns, then divides by 6. At 1080px wide and density 3 this gives (1080 - 84 - 108) /
        // 6 = 148px.
        itemWidth = (DensityUtil.getScreenWidth(getActivity()) - 2 * DensityUtil.dip2px(getActivity(), 14) - 2 * 6 * DensityUtil.dip2px(getActivity(), 3)) / spanCount;
        // This literal 6, spanCount and the divisor in bindSelectVideos must stay equal, or the
        // computed width and height stop matching the grid.
        selectGrid.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        selectGrid.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(DensityUtil.dip2px(getActivity(), 3), DensityUtil.dip2px(getActivity(), 5), DensityUtil.dip2px(getActivity(), 3), DensityUtil.dip2px(getActivity(), 5));
            }
        });
        selectAdapter = new SelectVideoAdapter();
        selectGrid.setAdapter(selectAdapter);
    }

    void setupIndexList() {
        indexList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        indexList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each index item gets 3dp on each side, so neighbours sit 6dp apart, and 5dp
                // above and below.
                outRect.set(DensityUtil.dip2px(getActivity(), 3), DensityUtil.dip2px(getActivity(), 5), DensityUtil.dip2px(getActivity(), 3), DensityUtil.dip2px(getActivity(), 5));
            }
        });
        indexAdapter = new IndexVideoAdapter();
        indexList.setAdapter(indexAdapter);
    }

    /**
     * Reports lastPage as the current page only when the list starts at page 1 or has no page
     * info; for example, firstPage 3 and lastPage 4 report -1. The live gatherItems list is
     * passed, not a copy.
     */
    void dispatchGatherData() {
        if (callback != null) {
            if (firstPage <= 1) {
                callback.onGatherDataChanged(group, pageSize, gatherItems, lastPage);
            } else {
                callback.onGatherDataChanged(group, pageSize, gatherItems, -1);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves callback null, so selections and
        // data changes are dropped.
        if (activity instanceof GroupedVideoCallback) {
            callback = (GroupedVideoCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_collection, container, false);
        gatherContainer = rootView.findViewById(R.id.gather_group_videos_container);
        selectContainer = rootView.findViewById(R.id.select_group_videos_container);
        indexContainer = rootView.findViewById(R.id.index_group_videos_container);
        gatherList = (RecyclerView) rootView.findViewById(R.id.list_gather_group_videos);
        selectGrid = (RecyclerView) rootView.findViewById(R.id.grid_selected_group_videos);
        indexList = (RecyclerView) rootView.findViewById(R.id.list_index_group_videos);
        gatherTitle = (TextView) rootView.findViewById(R.id.txt_gather_grouped_videos_title);
        selectTitle = (TextView) rootView.findViewById(R.id.txt_select_group_videos_title);
        // The "more videos" action hands the gather data to the host.
        rootView.findViewById(R.id.txt_view_more_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchGatherData();
            }
        });

        // Must run before any bind method, because they call notifyDataSetChanged on these
        // adapters. setupSelectGrid also computes itemWidth, which bindSelectVideos needs.
        setupGatherList();
        setupSelectGrid();
        setupIndexList();

        // Every section starts hidden and appears only when its bind method receives a non-empty
        // list.
        gatherContainer.setVisibility(View.GONE);
        selectContainer.setVisibility(View.GONE);
        indexContainer.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no notification reaches an activity the fragment has left.
        callback = null;
    }

    class SelectVideoViewHolder extends RecyclerView.ViewHolder {
        TextView indexText;

        public SelectVideoViewHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.txt_index);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the item is being removed or its layout is pending, so the
                    // click is ignored rather than indexing a stale position.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    VideoGroupItemInfo info = selectedItems.get(position);
                    if (info != null && info.article != null) {
                        StatisticsUtil.onEvent(getActivity(), "click_select_grouped_videos_item", "");
                        notifyVideoSelected(info.article);
                    }
                }
            });
        }
    }

    /**
     * Raw adapter that casts holders to SelectVideoViewHolder. Each cell shows the item's orderNum
     * and highlights the selected article.
     */
    class SelectVideoAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSelectViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSelectViewHolder((SelectVideoViewHolder) holder, position);
        }

        public SelectVideoViewHolder createSelectViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            return new SelectVideoViewHolder(li.inflate(R.layout.item_grid_selected_group_video, parent, false));
        }

        public void bindSelectViewHolder(SelectVideoViewHolder holder, int position) {
            VideoGroupItemInfo info = selectedItems.get(position);
            if (info != null && info.article != null) {
                holder.indexText.setText(String.valueOf(info.orderNum));
                // The highlight is set only when a cell is bound. setSelectedArticleId does not
                // notify, so the new selection appears only after the next bind call refreshes the
                // adapter.
                holder.itemView.setSelected(info.article.id == selectedArticleId);
            }
        }

        @Override
        public int getItemCount() {
            return selectedItems != null ? selectedItems.size() : 0;
        }
    }

    class GatherVideoViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;
        View currentFlag;

        public GatherVideoViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.img_video_cover);
            titleText = (TextView) itemView.findViewById(R.id.txt_video_title);
            currentFlag = itemView.findViewById(R.id.img_current_video_flag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    VideoGroupItemInfo info = gatherItems.get(position);
                    if (info != null && info.article != null) {
                        StatisticsUtil.onEvent(getActivity(), "click_gather_grouped_videos_item", "");
                        // Passes the gather group's id along with the article so the host can keep
                        // playback within that group.
                        notifyVideoSelectedInGroup(info.article, group.id);
                    }
                }
            });
        }
    }

    class GatherVideoAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGatherViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGatherViewHolder((GatherVideoViewHolder) holder, position);
        }

        public GatherVideoViewHolder createGatherViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            return new GatherVideoViewHolder(li.inflate(R.layout.item_list_gather_group_video, parent, false));
        }

        /**
         * A non-empty aliasName takes precedence over the article title. A missing cover is
         * replaced with transparency so a recycled view does not keep the previous video's image.
         * The current-video flag uses INVISIBLE, which keeps its layout space.
         */
        public void bindGatherViewHolder(GatherVideoViewHolder holder, int position) {
            VideoGroupItemInfo info = gatherItems.get(position);
            VideoSimpleInfo article = info.article;
            if (info != null && article != null) {
                holder.titleText.setText(!TextUtils.isEmpty(info.aliasName) ? info.aliasName : article.title);
                if (!TextUtils.isEmpty(article.coverImage)) {
                    ImageLoader.displayImage(getActivity(), article.coverImage, holder.coverImage, true);
                } else {
                    holder.coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                boolean currentVideo = article.id == selectedArticleId;
                holder.itemView.setSelected(currentVideo);
                holder.currentFlag.setVisibility(currentVideo ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return gatherItems != null ? gatherItems.size() : 0;
        }
    }

    class IndexVideoViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleText;
        View currentFlag;

        public IndexVideoViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.img_video_cover);
            titleText = (TextView) itemView.findViewById(R.id.txt_video_title);
            currentFlag = itemView.findViewById(R.id.img_current_video_flag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Index clicks report the article without a group id, the same way grid clicks
                    // do.
                    VideoGroupItemInfo info = indexItems.get(position);
                    if (info != null && info.article != null) {
                        StatisticsUtil.onEvent(getActivity(), "click_index_grouped_videos_item", "");
                        notifyVideoSelected(info.article);
                    }
                }
            });
        }
    }

    class IndexVideoAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createIndexViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIndexViewHolder((IndexVideoViewHolder) holder, position);
        }

        public IndexVideoViewHolder createIndexViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            return new IndexVideoViewHolder(li.inflate(R.layout.item_list_index_group_video, parent, false));
        }

        /**
         * Binds index items like gather items: alias or title, cover or transparency, and a flag
         * plus selected state for the current article.
         */
        public void bindIndexViewHolder(IndexVideoViewHolder holder, int position) {
            VideoGroupItemInfo info = indexItems.get(position);
            VideoSimpleInfo article = info.article;
            if (info != null && article != null) {
                holder.titleText.setText(!TextUtils.isEmpty(info.aliasName) ? info.aliasName : article.title);
                if (!TextUtils.isEmpty(article.coverImage)) {
                    ImageLoader.displayImage(getActivity(), article.coverImage, holder.coverImage, true);
                } else {
                    holder.coverImage.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                holder.currentFlag.setVisibility(article.id == selectedArticleId ? View.VISIBLE : View.INVISIBLE);
                holder.itemView.setSelected(article.id == selectedArticleId);
            }
        }

        @Override
        public int getItemCount() {
            return indexItems != null ? indexItems.size() : 0;
        }
    }

    /**
     * Host interface, resolved in onAttach and cleared in onDetach. Every call comes from the main
     * thread's click and network-callback paths shown here.
     */
    public interface GroupedVideoCallback {
        void onVideoSelected(VideoSimpleInfo info);

        void onVideoSelectedInGroup(VideoSimpleInfo info, long groupId);

        /**
         * Receives only the items just appended by a forward page load, not the whole list.
         */
        void onIndexVideosChanged(ArrayList<VideoGroupItemInfo> additional);

        /**
         * items is the fragment's live gather list. currentPage is lastPage, or -1 when the list
         * does not start at page 1.
         */
        void onGatherDataChanged(VideoGroupInfo group, int pageSize, ArrayList<VideoGroupItemInfo> items, int currentPage);
    }

}
