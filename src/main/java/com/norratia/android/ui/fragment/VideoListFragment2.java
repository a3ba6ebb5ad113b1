/*
 * Shows one video feed as a paged grid with pull-to-refresh. The same videos list is given to the
 * adapter and to every VideoFeedTask. The fragment starts each task with the current nextPage
 * cursor and hears back through onFeedSuccess or onFeedFailure. reloadVideos fetches the first
 * page when the list is empty; otherwise it redraws what onCreateView restored from the saved
 * bundle. Scrolling to the end asks for the next page unless a load is running or the feed is
 * finished. A null cursor or a failure marks the feed finished until a refresh. A footer shows a
 * spinner while more pages may come, or a message.
 */
package com.norratia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.feed.ScrollTranslationListener;
import com.norratia.android.ui.feed.VideoAdapter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.PullToRefreshGridView;

import app.media.util.MediaUtils;
import lib.ui.base.fragment.ContentFragment;

import java.util.ArrayList;
import java.util.List;

public final class VideoListFragment2 extends ContentFragment implements VideoFeedTask.FeedListener, PullToRefreshGridView.PullToRefreshListener {
    /**
     * Shared by reference with the adapter and with each feed task. onCreateView may swap it for a
     * list restored from JSON before the adapter is built.
     */
    List<VideoModel> videos;
    VideoFeedTask feedTask;
    PullToRefreshGridView listView;
    VideoAdapter adapter;
    private FrameLayout footerView;
    private TextView errorView;
    /**
     * True from the start of a page request until it succeeds. It stays set through a pause so
     * onResume can restart the request.
     */
    boolean loading;
    /**
     * Stops loading at the end of scroll. Set when a page comes back with no cursor or a request
     * fails; cleared by a refresh.
     */
    boolean allVideosLoaded;
    private boolean showNoVideosMessage;
    /**
     * Cursor for the next page. It is null before the first page and after the last.
     */
    String nextPage;
    private FeedType feedType;
    private FeedInfoModel feedInfo;
    private ScrollTranslationListener scrollListener;
    private int pullBarTopMargin;
    /**
     * Grid position to restore. Saved on pause and in the bundle, and reset to 0 when the first
     * page is fetched.
     */
    private int firstVisiblePosition;

    public VideoListFragment2() {
        this.feedType = FeedType.TRENDING;
        this.feedInfo = null;
        this.pullBarTopMargin = 0;
        this.videos = new ArrayList<VideoModel>();
        this.loading = false;
        this.allVideosLoaded = false;
        this.showNoVideosMessage = false;
        this.nextPage = null;
        this.firstVisiblePosition = 0;
    }

    /**
     * Starts from the same defaults as the empty constructor, then takes the arguments.
     * showNoVideosMessage decides whether a finished, empty feed shows a message.
     */
    public VideoListFragment2(final FeedType feedType, final FeedInfoModel feedInfo, final boolean showNoVideosMessage) {
        this.feedType = FeedType.TRENDING;
        this.feedInfo = null;
        this.pullBarTopMargin = 0;
        this.videos = new ArrayList<VideoModel>();
        this.loading = false;
        this.allVideosLoaded = false;
        this.showNoVideosMessage = false;
        this.nextPage = null;
        this.firstVisiblePosition = 0;
        this.feedType = feedType;
        this.feedInfo = feedInfo;
        this.showNoVideosMessage = showNoVideosMessage;
    }

    private void reloadVideos() {
        // Removes the old spinner footer before deciding whether a new one is needed.
        this.listView.removeFooterView(this.footerView);
        // An empty list means nothing was restored, so the first page is fetched. nextPage is set
        // to null inside the call so the request starts from the beginning.
        if (this.videos.size() == 0) {
            this.footerView = new FrameLayout(this.getActivity());
            this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            this.footerView.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
            UrlBuilder.showLoading(this.footerView);
            this.listView.addFooterView(this.footerView);
            this.videos.clear();
            this.loading = true;
            // Only one task runs at a time; an older one is cancelled before the new one starts.
            if (this.feedTask != null) {
                this.feedTask.cancel(true);
            }
            this.feedTask = new VideoFeedTask(this.videos, this, VideoFeedTask.FeedType.GAME, null, this.feedType, this.feedInfo, this.nextPage = null);
            this.feedTask.execute(new Void[0]);
            this.firstVisiblePosition = 0;
        }
        else {
            // Restored items are shown without a request. A spinner footer appears only if a
            // cursor says more pages exist, and the next page then comes from scrolling.
            if (this.nextPage != null) {
                this.footerView = new FrameLayout(this.getActivity());
                this.footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                this.footerView.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
                UrlBuilder.showLoading(this.footerView);
                this.listView.addFooterView(this.footerView);
            }
            // Refresh is allowed once there is content.
            this.listView.setRefreshable(true);
            this.adapter.notifyDataSetChanged();
        }
        // Scrolls back to the saved position, or to the top after a fresh load.
        this.listView.setSelection(this.firstVisiblePosition);
    }

    @SuppressLint({ "ClickableViewAccessibility" })
    private void setupListView() {
        final VideoListFragment2 fragment = this;

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // Skip the cells taken by header rows of the grid.
                final VideoModel video = fragment.adapter.getVideo(position - fragment.listView.getHeaderViewCount() * fragment.listView.getNumColumns());
                // Example: one header row in a 2-column grid fills cells 0 and 1, so a tap at
                // position 5 maps to video 3. If the adapter returns no video for a tap, nothing
                // happens.
                if (video != null) {
                    final ArrayList<VideoModel> list = new ArrayList<VideoModel>();
                    list.add(video);
                    // The detail screen gets a one-item list that holds only the tapped video.
                    final VideoDetailFragment detailFragment = new VideoDetailFragment(list, false);
                    UrlBuilder.showFragment(fragment.getHostActivity(), detailFragment);
                }
            }
        });
        // A new adapter over the shared videos list. onRefresh calls this method again, so the
        // adapter and listeners are rebuilt each time.
        this.adapter = new VideoAdapter(this.getActivity(), this.videos, false, null, null);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Scroll events are passed on first, so the tab hider moves even while pages are
                // loading.
                if (VideoListFragment2.this.scrollListener != null) {
                    VideoListFragment2.this.scrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                // Fires when the last row is visible: with first 10, visible 6 and total 16, 10 +
                // 6 = 16 starts the next page. The loading flag blocks repeat requests from later
                // scroll events until the answer arrives.
                if (!VideoListFragment2.this.loading && firstVisibleItem + visibleItemCount == totalItemCount && !VideoListFragment2.this.allVideosLoaded) {
                    VideoListFragment2.this.loading = true;
                    if (VideoListFragment2.this.feedTask != null) {
                        VideoListFragment2.this.feedTask.cancel(true);
                    }
                    VideoListFragment2.this.feedTask = new VideoFeedTask(VideoListFragment2.this.videos, VideoListFragment2.this, VideoFeedTask.FeedType.GAME, null, VideoListFragment2.this.feedType, VideoListFragment2.this.feedInfo, VideoListFragment2.this.nextPage);
                    VideoListFragment2.this.feedTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                if (VideoListFragment2.this.scrollListener != null) {
                    VideoListFragment2.this.scrollListener.onScrollStateChanged(absListView, scrollState);
                }
            }
        });
        this.listView.setPullToRefreshListener(this);
        // Stays off until a page arrives or a failure is shown, so a pull cannot start a second
        // first-page load.
        this.listView.setRefreshable(false);
        this.listView.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll"));
        // Zero keeps the grid's own margin; FeedTabsFragment passes the tab bar height here.
        if (this.pullBarTopMargin > 0) {
            this.listView.setPullBarTopMargin(this.pullBarTopMargin);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_video_list"), viewGroup, false);
        UrlBuilder.showLoading((ViewGroup) inflate);
        if (bundle != null) {
            // The keys match onSaveInstanceState. Each one is read only if present, so a partial
            // bundle keeps the defaults.
            if (bundle.containsKey("videoList")) {
                // The TypeToken carries the element type Gson needs to build VideoModel objects
                // rather than generic maps.
                this.videos = (List<VideoModel>)new Gson().fromJson(bundle.getString("videoList"), new TypeToken<List<VideoModel>>() {}.getType());
            }
            if (bundle.containsKey("nextPage")) {
                this.nextPage = bundle.getString("nextPage");
            }
            if (bundle.containsKey("firstVisiblePosition")) {
                this.firstVisiblePosition = bundle.getInt("firstVisiblePosition");
            }
            if (bundle.containsKey("loadedAllVideos")) {
                this.allVideosLoaded = bundle.getBoolean("loadedAllVideos");
            }
        }
        this.listView = (PullToRefreshGridView)inflate.findViewById(MediaUtils.getResourceId("id", "list"));
        // The adapter must exist before reloadVideos calls notifyDataSetChanged on it.
        this.setupListView();
        this.reloadVideos();
        return inflate;
    }

    public final void setScrollListener(final ScrollTranslationListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public final void onFeedFailure(final VideoFeedTask feedPageTask, final StatusModel statusModel) {
        Norratia.NorratiaLogger.log("Something went wrong when trying to fetch feed page.");
        if (statusModel != null) {
            Norratia.NorratiaLogger.log("  code: " + statusModel.status_code);
            Norratia.NorratiaLogger.log("  reason: " + statusModel.status_reason);
        }
        // Marking the feed finished stops scrolling from retrying on every scroll event. Pull to
        // refresh, enabled below, is the way to try again.
        this.allVideosLoaded = true;
        this.listView.removeFooterView(this.footerView);
        // Both footers are removed first, so repeated failures leave a single message.
        this.listView.removeFooterView(this.errorView);
        this.listView.setRefreshable(true);
        (this.errorView = new TextView(this.getActivity())).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.errorView.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
        this.errorView.setGravity(Gravity.CENTER);
        this.errorView.setText(MediaUtils.getStringResource("norratiaErrorRetrievingFeed"));
        this.errorView.setTextColor(Color.BLACK);
        this.listView.addFooterView(this.errorView);
    }

    @Override
    public final void onFeedSuccess(final VideoFeedTask feedPageTask, final String nextPage, final int totalVideos) {
        this.adapter.notifyDataSetChanged();
        this.listView.setRefreshable(true);
        this.loading = false;
        // The cursor from the response drives the next request started by scrolling.
        this.nextPage = nextPage;
        // A null cursor marks the end of the feed. The spinner is removed, and if the fragment was
        // created with showNoVideosMessage and has no items, a message footer takes its place.
        if (this.nextPage == null) {
            this.allVideosLoaded = true;
            this.listView.removeFooterView(this.footerView);
            this.nextPage = null;
            if (this.videos.size() == 0 && this.showNoVideosMessage) {
                this.listView.removeFooterView(this.errorView);
                (this.errorView = new TextView(this.getActivity())).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                this.errorView.setPadding(MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"), MediaUtils.getDimenResource("norratiaWatchPadding"));
                this.errorView.setGravity(Gravity.CENTER);
                this.errorView.setText(MediaUtils.getStringResource("norratiaNoVideosLiked"));
                this.errorView.setTextColor(Color.BLACK);
                this.listView.addFooterView(this.errorView);
            }
        }
    }

    public final void setPullBarTopMargin(final int pullBarTopMargin) {
        this.pullBarTopMargin = pullBarTopMargin;
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // The whole list is stored as JSON so onCreateView can show it again without a request.
        bundle.putString("videoList", new Gson().toJson(this.videos));
        bundle.putString("nextPage", this.nextPage);
        bundle.putBoolean("loadedAllVideos", this.allVideosLoaded);
        // Needs listView, so it assumes the view has been created.
        bundle.putInt("firstVisiblePosition", this.listView.getFirstVisiblePosition());
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.feedTask != null) {
            // loading is left true so onResume can see the interrupted request.
            this.feedTask.cancel(true);
        }
        // Saved so reloadVideos can scroll back here when the view is rebuilt.
        this.firstVisiblePosition = this.listView.getFirstVisiblePosition();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A page load cancelled by onPause is started again from the same cursor.
        if (this.loading && !this.allVideosLoaded && this.feedTask != null && this.feedTask.isCancelled()) {
            this.feedTask = new VideoFeedTask(this.videos, this, VideoFeedTask.FeedType.GAME, null, this.feedType, this.feedInfo, this.nextPage);
            this.feedTask.execute(new Void[0]);
        }
    }

    @Override
    public final void onRefresh(final PullToRefreshGridView pullToRefreshGridView) {
        // Disabled until the new first page answers.
        this.listView.setRefreshable(false);
        this.videos.clear();
        this.adapter.notifyDataSetChanged();
        this.allVideosLoaded = false;
        this.listView.removeFooterView(this.footerView);
        this.listView.removeFooterView(this.errorView);
        // Rebuilds the adapter and listeners. reloadVideos then sees the now empty list and starts
        // again from the first page at position 0.
        this.setupListView();
        this.reloadVideos();
    }


}
