/*
 * Shows video collections in a two-column grid, loaded from the video API one page at a time as
 * the user scrolls to the last item. onCreate sets up the grid, its spacing and a scroll listener,
 * then asks for the first page. loadNextPage is guarded by the loading and noMoreItems flags, and
 * its callback appends each page to videoGroups, the list the adapter reads. The view holder shows
 * each collection's cover, counts, episode tag and played state, and opens the collection when
 * tapped. onDestroy clears activityContext so callbacks that arrive later return without changing
 * anything.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;

public class VideoCollectionListActivity extends BaseActionBarActivity {
    Context activityContext;
    RecyclerView recyclerView;
    VideoCollectionAdapter adapter;
    /**
     * The adapter reads this list, and the next page number is computed from its size.
     */
    final ArrayList<VideoGroupInfo> videoGroups = new ArrayList<>();
    /**
     * Stops a second request from starting while one is in flight.
     */
    boolean loading = false;
    /**
     * Set once a short or empty page arrives and never cleared, which ends paging for this
     * activity.
     */
    boolean noMoreItems = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_collection_list);

        activityContext = this;
        setTitleText("合辑");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new VideoCollectionAdapter();
        recyclerView.setAdapter(adapter);

        final int spacing = DensityUtil.dip2px(this, 10);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // With two columns, even positions are the left column. Each side facing the other
                // column gets spacing/2, so the gap between columns totals one spacing and the
                // outer edges get none. Rows are split the same way through top and bottom halves.
                if (position % 2 == 0) {
                    outRect.set(0, spacing / 2, spacing / 2, spacing / 2);
                } else {
                    outRect.set(spacing / 2, spacing / 2, 0, spacing / 2);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                GridLayoutManager layoutManager = (GridLayoutManager) VideoCollectionListActivity.this.recyclerView.getLayoutManager();
                int last = layoutManager.findLastVisibleItemPosition();
                // This fires on every scroll event while the last item is visible. The repeated
                // calls are absorbed by the guard in loadNextPage.
                if (last == videoGroups.size() - 1) {
                    loadNextPage();
                }
            }
        });

        loadNextPage();
    }

    // Requests the next page of 12 collections; a short or empty page ends paging.
    void loadNextPage() {
        if (loading || noMoreItems) {
            return;
        }

        loading = true;
        // Page numbers start at 1 and rely on every earlier page holding 12 items. For example, 24
        // loaded items gives 24/12+1 = 3. A short page stops paging, so the division stays exact.
        ApiClient.getVideoApi().loadVideoCollections(videoGroups.size() / 12 + 1, 12, 0L, new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>() {
            @Override
            public boolean isCanceled() {
                return VideoCollectionListActivity.this.isFinishing();
            }

            @Override
            public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoGroupInfo>> arrayListVideoApiResultWrapper) {
                // After onDestroy the callback returns here without clearing loading, so no more
                // pages are requested.
                if (activityContext == null) {
                    return;
                }

                loading = false;
                if (arrayListVideoApiResultWrapper.items != null && !arrayListVideoApiResultWrapper.items.isEmpty()) {
                    // The old size is taken before addAll so the inserted range starts at the
                    // first new item. With 12 existing and 12 new, the range is position 12, count
                    // 12.
                    int offset = videoGroups.size();
                    videoGroups.addAll(arrayListVideoApiResultWrapper.items);
                    adapter.notifyItemRangeInserted(offset, arrayListVideoApiResultWrapper.items.size());
                    // A page with fewer than 12 items is treated as the last one.
                    if (arrayListVideoApiResultWrapper.items.size() < 12) {
                        noMoreItems = true;
                    }
                } else {
                    noMoreItems = true;
                }
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (activityContext == null) {
                    return;
                }

                // Only the flag is cleared. The list size is unchanged, so the next scroll to the
                // end asks for the same page again.
                loading = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells pending API callbacks that the activity is gone.
        activityContext = null;
    }

    class VideoCollectionAdapter extends RecyclerView.Adapter<VideoCollectionViewHolder> {
        @Override
        public VideoCollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(VideoCollectionListActivity.this).inflate(R.layout.item_grid_video_headline, parent, false);
            return new VideoCollectionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(VideoCollectionViewHolder holder, int position) {
            holder.bind(videoGroups.get(position));
        }

        @Override
        public int getItemCount() {
            return videoGroups.size();
        }
    }

    class VideoCollectionViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView titleView;
        TextView viewersView;
        TextView commentsView;
        TextView tagView;

        public VideoCollectionViewHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.img_video_cover);
            titleView = (TextView) view.findViewById(R.id.txt_video_title);
            viewersView = (TextView) view.findViewById(R.id.txt_video_viewers);
            commentsView = (TextView) view.findViewById(R.id.txt_video_comments);
            tagView = (TextView) view.findViewById(R.id.txt_video_tag);
            // The tag starts visible with the collection background, and bind hides it when there
            // are no episodes.
            tagView.setVisibility(View.VISIBLE);
            tagView.setBackgroundResource(R.drawable.video_collection_tag_bg);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from the position lookup, statistics or navigation is
                    // swallowed, so a failed tap does nothing.
                    try {
                        VideoGroupInfo video = videoGroups.get(getAdapterPosition());
                        // The collection id is appended to the event name so each tapped
                        // collection is counted separately.
                        StatisticsUtil.onEvent(VideoCollectionListActivity.this, "click_video_collections_item|" + video.id, "");
                        HeadlineNavigator.getInstance().openProject(VideoCollectionListActivity.this, video.name, video.id);
                    } catch (Throwable e) {
                    }
                }
            });
        }

        public void bind(VideoGroupInfo video) {
            if (!TextUtils.isEmpty(video.coverImage)) {
                ImageLoader.loadImage(VideoCollectionListActivity.this, video.coverImage, coverImage, true);
            } else {
                // A transparent drawable replaces any cover left over from the item this recycled
                // holder showed before.
                coverImage.setImageDrawable(new ColorDrawable(0));
            }
            titleView.setText(video.name);
            // The counts are cast to int before formatting.
            viewersView.setText(GameUtils.formatNumber((int) video.pvCounts, "%s"));
            commentsView.setText(GameUtils.formatNumber((int) video.commentCounts, "%s"));
            if (video.videoCounts > 0) {
                // Shows the episode count, so 5 becomes "共5集".
                tagView.setText(String.format("共%d集", video.videoCounts));
                tagView.setVisibility(View.VISIBLE);
            } else {
                tagView.setVisibility(View.GONE);
            }
            // Both branches set the color because recycled holders keep the previous item's color.
            // Collections recorded as played get the read color.
            if (VideoPlayRecordCache.getInstance().isPlayed(video.id)) {
                titleView.setTextColor(getResources().getColor(R.color.headline_list_item_title_color_marked_read));
            } else {
                titleView.setTextColor(getResources().getColor(R.color.headline_list_item_title_color));
            }
        }
    }
}
