/*
 * Shows a paged grid of videos, and when the first video page comes back empty it switches to a
 * single-column list of recommended players with follow controls. The mode field decides which
 * list, adapter, click handler and scroll handler setupListView installs. reloadList then either
 * starts a first-page fetch behind a loading footer or re-shows data already held. The scroll
 * handlers report position to a ScrollTranslationListener and request the next page once the user
 * scrolls past the middle, sharing loading, loadedAll and nextPage with the success and failure
 * callbacks. Pull-to-refresh calls resetFeed, which clears both lists and starts over. Saved state
 * keeps the active list as Gson JSON together with the page token, the scroll position and the
 * loadedAll flag.
 */
package com.norratia.android.ui.fragment;

import lib.ui.base.fragment.ContentFragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.feed.FollowAdapter;
import com.norratia.android.ui.feed.ScrollTranslationListener;
import com.norratia.android.ui.feed.VideoAdapter;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.tasks.VideoFeedTask;
import com.norratia.android.ui.tasks.UserListTask;
import com.norratia.android.ui.tasks.FollowTask;
import com.norratia.android.ui.views.PullToRefreshGridView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VideoListFragment extends ContentFragment implements UserListTask.UserListListener, FollowTask.FollowListener, VideoFeedTask.FeedListener, PullToRefreshGridView.PullToRefreshListener {
    /**
     * Created only when the recommended mode is set up; onLoadSuccess notifies it.
     */
    private FollowAdapter recommendedAdapter;
    /**
     * The most recent video request. Feed callbacks compare the reporting task against this field
     * by identity and ignore results from any other task.
     */
    VideoFeedTask feedTask;
    UserListTask recommendedTask;
    VideoAdapter videoAdapter;
    /**
     * While this is null, both scroll handlers skip all their work, including the next-page fetch.
     */
    ScrollTranslationListener listener;
    PullToRefreshGridView gridView;
    /**
     * The same list object is handed to the adapter and to each VideoFeedTask, so clearing or
     * replacing it changes what both see.
     */
    List<VideoModel> videos = new ArrayList<>();
    List<UserModel> recommendedUsers = new ArrayList<>();
    /**
     * Set true when a fetch starts and reset to false on success; it blocks scroll-triggered
     * fetches in between. The failure callbacks leave it unchanged and set loadedAll instead.
     */
    boolean loading = false;
    /**
     * True once the last page has arrived or a load has failed; it stops scroll paging until
     * resetFeed clears it.
     */
    boolean loadedAll = false;
    /**
     * Page token for the next fetch. It is null for a first-page request and is cleared once
     * everything is loaded.
     */
    String nextPage = null;
    /**
     * Reapplied through setSelection at the end of reloadList. It is zeroed when a first page is
     * requested, taken from the grid in onPause, and restored from saved state.
     */
    private int scrollPosition = 0;
    /**
     * The grid's own margins and spacing from the layout, captured in onCreateView so the video
     * mode can restore them after the recommended mode has replaced them with 8dp values.
     */
    private ListMargins margins;
    /**
     * Applied to the grid only when positive; 0 leaves the grid's own default.
     */
    private int pullBarTopMargin = 0;
    private TextView headerView;
    private FrameLayout footerLoadingView;
    private TextView footerErrorView;
    /**
     * Position reports go to the listener only for CUSTOM or FOLLOWING; this type is also passed
     * to every VideoFeedTask.
     */
    FeedType feedType = FeedType.CUSTOM;
    FeedInfoModel feedInfo = null;
    /**
     * Chooses which of the two lists, adapters and scroll handlers is active.
     */
    private FeedMode mode = FeedMode.VIDEOS;

    static final class ListMargins {
        public int leftMargin;
        public int rightMargin;
        public int verticalSpacing;

        private ListMargins() {
        }
    }

    enum FeedMode {
        VIDEOS,
        RECOMMENDED
    }

    public VideoListFragment() {
    }

    public VideoListFragment(FeedInfoModel info) {
        this.feedInfo = info;
    }

    /**
     * Always takes the loading footer off first, so at most one is attached after this call. An
     * empty list for the current mode starts a first-page fetch; a non-empty list, such as one
     * restored from saved state, is shown again with refresh enabled.
     */
    private void reloadList() {
        this.gridView.removeFooterView(this.footerLoadingView);
        switch (this.mode) {
            case VIDEOS:
                if (this.videos.size() == 0) {
                    // A new footer view is built on each call; the field keeps the latest one,
                    // which is the one later removed.
                    this.footerLoadingView = new FrameLayout(getHostActivity());
                    this.footerLoadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    this.footerLoadingView.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
                    UrlBuilder.hideHeader(this.footerLoadingView);
                    this.gridView.addFooterView(this.footerLoadingView);
                    this.videos.clear();
                    this.loading = true;
                    this.loadedAll = false;
                    if (this.feedTask != null) {
                        this.feedTask.cancel(true);
                    }
                    // A null token makes this a first-page request, and the position is reset to
                    // the top below.
                    this.nextPage = null;
                    // The task fills videos, and its outcome arrives in onFeedSuccess or
                    // onFeedFailure; the task's nested GAME type is separate from this fragment's
                    // feedType, and both are passed.
                    this.feedTask = new VideoFeedTask(this.videos, this, VideoFeedTask.FeedType.GAME, null, this.feedType, this.feedInfo, this.nextPage);
                    this.feedTask.execute(new Void[0]);
                    this.scrollPosition = 0;
                    break;
                } else {
                    // When more pages remain, the loading footer is shown again so the user can
                    // see paging will continue.
                    if (this.nextPage != null) {
                        this.footerLoadingView = new FrameLayout(getHostActivity());
                        this.footerLoadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        this.footerLoadingView.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
                        UrlBuilder.hideHeader(this.footerLoadingView);
                        this.gridView.addFooterView(this.footerLoadingView);
                    }
                    this.gridView.setRefreshable(true);
                    this.videoAdapter.notifyDataSetChanged();
                    break;
                }
            case RECOMMENDED:
                // Unlike the video branch, loadedAll is not reset here; resetFeed clears it before
                // the recommended mode reaches this point.
                if (this.recommendedUsers.size() == 0) {
                    this.footerLoadingView = new FrameLayout(getHostActivity());
                    this.footerLoadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    this.footerLoadingView.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
                    UrlBuilder.hideHeader(this.footerLoadingView);
                    this.gridView.addFooterView(this.footerLoadingView);
                    this.recommendedUsers.clear();
                    this.loading = true;
                    if (this.recommendedTask != null) {
                        this.recommendedTask.cancel(true);
                    }
                    this.nextPage = null;
                    // Results arrive in onLoadSuccess or onLoadFailure.
                    this.recommendedTask = new UserListTask(this.recommendedUsers, this, UserListTask.UserListType.RECOMMENDED, this.nextPage);
                    this.recommendedTask.execute(new String[0]);
                    this.scrollPosition = 0;
                    break;
                } else {
                    if (this.nextPage != null) {
                        this.footerLoadingView = new FrameLayout(getHostActivity());
                        this.footerLoadingView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        this.footerLoadingView.setPadding(0, MediaUtils.getDimenResource("norratiaWatchPadding"), 0, MediaUtils.getDimenResource("norratiaWatchPadding"));
                        UrlBuilder.hideHeader(this.footerLoadingView);
                        this.gridView.addFooterView(this.footerLoadingView);
                    }
                    this.gridView.setRefreshable(true);
                    this.recommendedAdapter.notifyDataSetChanged();
                    break;
                }
            default:
                break;
        }
        // Restores the saved or paused position; after a first-page request this is 0.
        this.gridView.setSelection(this.scrollPosition);
    }

    /**
     * Emptying both lists first guarantees that reloadList takes its first-page branch. Headers
     * and footers are removed because setupListView and reloadList add fresh ones for the new
     * mode.
     */
    private void resetFeed() {
        this.videos.clear();
        this.recommendedUsers.clear();
        this.videoAdapter.notifyDataSetChanged();
        this.loadedAll = false;
        this.gridView.removeHeaderView(this.headerView);
        this.gridView.removeFooterView(this.footerLoadingView);
        this.gridView.removeFooterView(this.footerErrorView);
        // Rebuilds the adapter, click and scroll handlers for whatever mode is set now, which may
        // just have changed.
        setupListView();
        reloadList();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void setupListView() {
        switch (this.mode) {
            case VIDEOS:
                // Restores the layout's own margins, spacing and column count, undoing the
                // recommended mode's single 8dp column.
                if (this.margins != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.gridView.getLayoutParams();
                    lp.leftMargin = this.margins.leftMargin;
                    lp.rightMargin = this.margins.rightMargin;
                    this.gridView.setLayoutParams(lp);
                    this.gridView.setNumColumns(MediaUtils.getIntegerResource("norratiaVideoFeedColumns"));
                    this.gridView.setVerticalSpacing(this.margins.verticalSpacing);
                }
                this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Object item = VideoListFragment.this.gridView.getItemAtPosition(position);
                        // Header and footer rows do not return a VideoModel, so taps on them are
                        // ignored.
                        if (item != null && (item instanceof VideoModel)) {
                            VideoModel selectedVideo = (VideoModel) item;
                            // Opens the detail screen with a one-element list holding only the
                            // tapped video.
                            UrlBuilder.showFragment(VideoListFragment.this.getHostActivity(), new VideoDetailFragment(new ArrayList<VideoModel>(Collections.singletonList(selectedVideo)), false));
                        }
                    }
                });
                // A fresh adapter is bound on each setup to whatever videos list object is
                // current.
                this.videoAdapter = new VideoAdapter(getHostActivity(), this.videos, false, null, null);
                this.gridView.setAdapter(this.videoAdapter);
                this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public final void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch (scrollState) {
                            // Fling (SCROLL_STATE_FLING) reports nothing.
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                if (VideoListFragment.this.listener != null) {
                                    VideoListFragment.this.listener.onFeedStopScrolling();
                                    return;
                                }
                                return;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                if (VideoListFragment.this.listener != null) {
                                    VideoListFragment.this.listener.onFeedStartScrolling();
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public final void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                        // The work is posted to the grid's message queue and runs after this
                        // callback, using the values captured at scroll time.
                        VideoListFragment.this.gridView.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (VideoListFragment.this.listener != null) {
                                    // One past the last visible index. For example, first 10,
                                    // visible 6 and total 30 give range 16 and middle 15.
                                    int range = firstVisibleItem + visibleItemCount;
                                    int middle = totalItemCount / 2;
                                    if (firstVisibleItem == 0) {
                                        VideoListFragment.this.listener.onFeedAtTop();
                                    }
                                    // With an empty grid, range 0 equals total 0, so the bottom is
                                    // reported, while the fetch below does not fire because 0 is
                                    // not greater than 0.
                                    if (range == totalItemCount) {
                                        VideoListFragment.this.listener.onFeedAtBottom();
                                    }
                                    int firstVisiblePos = firstVisibleItem;
                                    // Only in the top half is the reported position moved to the
                                    // end of the visible window; for example, first 2, visible 6
                                    // and total 30 give range 8, which is at most 15, so 8 is
                                    // reported.
                                    if (range <= middle && range < totalItemCount) {
                                        firstVisiblePos = range;
                                    }
                                    if (VideoListFragment.this.feedType == FeedType.CUSTOM || VideoListFragment.this.feedType == FeedType.FOLLOWING) {
                                        VideoListFragment.this.listener.onFeedPositionChanged(firstVisiblePos, totalItemCount);
                                    }
                                    // Fetch the next page once the user scrolls past the middle
                                    if (!VideoListFragment.this.loading && !VideoListFragment.this.loadedAll && range > middle) {
                                        VideoListFragment.this.loading = true;
                                        // Asks for the page after the last successful one. Refresh
                                        // stays off until the result arrives.
                                        VideoListFragment.this.feedTask = new VideoFeedTask(VideoListFragment.this.videos, VideoListFragment.this, VideoFeedTask.FeedType.GAME, null, VideoListFragment.this.feedType, VideoListFragment.this.feedInfo, VideoListFragment.this.nextPage);
                                        VideoListFragment.this.feedTask.execute(new Void[0]);
                                        VideoListFragment.this.gridView.setRefreshable(false);
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            case RECOMMENDED:
                // Recommended rows are not clickable as a whole and use one column with 8dp side
                // margins and spacing.
                this.gridView.setOnItemClickListener(null);
                this.gridView.setNumColumns(1);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.gridView.getLayoutParams();
                lp.leftMargin = MediaUtils.dpToPx(8, getHostActivity());
                lp.rightMargin = MediaUtils.dpToPx(8, getHostActivity());
                this.gridView.setLayoutParams(lp);
                this.gridView.setVerticalSpacing(MediaUtils.dpToPx(8, getHostActivity()));
                // The adapter works directly on recommendedUsers, so pages added to that list
                // appear after notifyDataSetChanged.
                this.recommendedAdapter = new FollowAdapter(getHostActivity(), this.recommendedUsers);
                this.gridView.setAdapter(this.recommendedAdapter);
                this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public final void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch (scrollState) {
                            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                                if (VideoListFragment.this.listener != null) {
                                    VideoListFragment.this.listener.onFeedStopScrolling();
                                    return;
                                }
                                return;
                            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                if (VideoListFragment.this.listener != null) {
                                    VideoListFragment.this.listener.onFeedStartScrolling();
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }

                    @Override
                    public final void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                        VideoListFragment.this.gridView.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (VideoListFragment.this.listener != null) {
                                    int range = firstVisibleItem + visibleItemCount;
                                    int middle = totalItemCount / 2;
                                    if (firstVisibleItem == 0) {
                                        VideoListFragment.this.listener.onFeedAtTop();
                                    }
                                    if (range == totalItemCount) {
                                        VideoListFragment.this.listener.onFeedAtBottom();
                                    }
                                    int firstVisiblePos = firstVisibleItem;
                                    if (range <= middle && range < totalItemCount) {
                                        firstVisiblePos = range;
                                    }
                                    // The report depends on feedType, not on the mode, so
                                    // recommended scrolling is reported under the same rule.
                                    if (VideoListFragment.this.feedType == FeedType.CUSTOM || VideoListFragment.this.feedType == FeedType.FOLLOWING) {
                                        VideoListFragment.this.listener.onFeedPositionChanged(firstVisiblePos, totalItemCount);
                                    }
                                    // Fetch the next page once the user scrolls past the middle
                                    if (!VideoListFragment.this.loading && !VideoListFragment.this.loadedAll && range > middle) {
                                        VideoListFragment.this.loading = true;
                                        // Paging follows the same middle-of-list rule as the video
                                        // mode, but uses a UserListTask and the shared nextPage
                                        // token.
                                        VideoListFragment.this.recommendedTask = new UserListTask(VideoListFragment.this.recommendedUsers, VideoListFragment.this, UserListTask.UserListType.RECOMMENDED, VideoListFragment.this.nextPage);
                                        VideoListFragment.this.recommendedTask.execute(new String[0]);
                                        VideoListFragment.this.gridView.setRefreshable(false);
                                    }
                                }
                            }
                        });
                    }
                });
                // The old header is removed first so that repeated setups do not stack header
                // rows.
                this.gridView.removeHeaderView(this.headerView);
                this.headerView = new TextView(getHostActivity());
                this.headerView.setTextColor(Color.BLACK);
                this.headerView.setText(MediaUtils.getStringResource("norratiaFollowSomePlayers"));
                this.headerView.setGravity(Gravity.CENTER);
                this.headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                int p = MediaUtils.dpToPx(12, getHostActivity());
                this.headerView.setPadding(p, p, p, 0);
                this.gridView.addHeaderView(this.headerView);
                break;
            default:
                break;
        }
        this.gridView.setPullToRefreshListener(this);
        // Pull-to-refresh starts disabled; reloadList or a load callback enables it once data or
        // an error is shown.
        this.gridView.setRefreshable(false);
        // Caps how far the list can be pulled, using a dimension resource.
        this.gridView.setMaxPullDistance(MediaUtils.getDimenResource("norratiaRefreshMaxOverscroll"));
        if (this.pullBarTopMargin > 0) {
            this.gridView.setPullBarTopMargin(this.pullBarTopMargin);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_video_list"), container, false);
        UrlBuilder.hideHeader(v);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mode")) {
                // The saved mode only selects which saved list is read back here.
                this.mode = FeedMode.valueOf(savedInstanceState.getString("mode"));
                switch (this.mode) {
                    case VIDEOS:
                        if (savedInstanceState.containsKey("videoList")) {
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds VideoModel objects instead of generic maps.
                            Type type = new com.google.gson.reflect.TypeToken<List<VideoModel>>() {
                            }.getType();
                            // The list field is replaced before setupListView creates the adapter,
                            // so the adapter binds to the restored list.
                            this.videos = (List) new com.google.gson.Gson().fromJson(savedInstanceState.getString("videoList"), type);
                        }
                        break;
                    case RECOMMENDED:
                        if (savedInstanceState.containsKey("recommendedList")) {
                            Type type = new com.google.gson.reflect.TypeToken<List<UserModel>>() {
                            }.getType();
                            this.recommendedUsers = (List) new com.google.gson.Gson().fromJson(savedInstanceState.getString("recommendedList"), type);
                        }
                        break;
                    default:
                        break;
                }
            }
            if (savedInstanceState.containsKey("nextPage")) {
                // A null token saved earlier comes back as null, which reloadList treats as no
                // more pages when the list is non-empty.
                this.nextPage = savedInstanceState.getString("nextPage");
            }
            if (savedInstanceState.containsKey("firstVisiblePosition")) {
                this.scrollPosition = savedInstanceState.getInt("firstVisiblePosition");
            }
            if (savedInstanceState.containsKey("loadedAllVideos")) {
                this.loadedAll = savedInstanceState.getBoolean("loadedAllVideos");
            }
        }
        this.gridView = (PullToRefreshGridView) v.findViewById(MediaUtils.getResourceId("id", "list"));
        // Margins are read before setupListView changes the layout params, so they hold the layout
        // file's values.
        this.margins = new ListMargins();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.gridView.getLayoutParams();
        this.margins.leftMargin = lp.leftMargin;
        this.margins.rightMargin = lp.rightMargin;
        this.margins.verticalSpacing = this.gridView.getVerticalSpacing();
        this.mode = FeedMode.VIDEOS;
        setupListView();
        reloadList();
        return v;
    }

    /**
     * Handles a failed recommended-list load without checking which task reported it. It stops
     * paging, replaces the loading footer with an error row and re-enables pull-to-refresh as the
     * way to retry.
     */
    @Override
    public final void onLoadFailure(StatusModel status) {
        Norratia.Logger.info("There was a problem loading the follow list page.");
        if (status != null) {
            Norratia.Logger.info("  Status " + status.status_code + ": " + status.status_reason);
        }
        this.loadedAll = true;
        this.gridView.removeFooterView(this.footerLoadingView);
        this.gridView.removeFooterView(this.footerErrorView);
        this.gridView.setRefreshable(true);
        this.footerErrorView = new TextView(getHostActivity());
        this.footerErrorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int p = MediaUtils.getDimenResource("norratiaWatchPadding");
        this.footerErrorView.setPadding(p, p, p, p);
        this.footerErrorView.setGravity(Gravity.CENTER);
        this.footerErrorView.setText(MediaUtils.getStringResource("norratiaErrorRetrievingUserList"));
        this.footerErrorView.setTextColor(Color.BLACK);
        this.gridView.addFooterView(this.footerErrorView);
    }

    /**
     * Can be set at any time; the scroll handlers read the field on each posted run.
     */
    public final void setFeedListener(ScrollTranslationListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onFeedFailure(VideoFeedTask task, StatusModel status) {
        Norratia.Logger.info("Something went wrong when trying to fetch feed page.");
        if (status != null) {
            Norratia.Logger.info("  code: " + status.status_code);
            Norratia.Logger.info("  reason: " + status.status_reason);
        }
        // Results from cancelled or superseded tasks are ignored, so they cannot add an error row
        // to a newer feed.
        if (task == this.feedTask) {
            this.loadedAll = true;
            this.gridView.removeFooterView(this.footerLoadingView);
            this.gridView.removeFooterView(this.footerErrorView);
            this.gridView.setRefreshable(true);
            this.footerErrorView = new TextView(getHostActivity());
            this.footerErrorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            int p = MediaUtils.getDimenResource("norratiaWatchPadding");
            this.footerErrorView.setPadding(p, p, p, p);
            this.footerErrorView.setGravity(Gravity.CENTER);
            this.footerErrorView.setText(MediaUtils.getStringResource("norratiaErrorRetrievingFeed"));
            this.footerErrorView.setTextColor(Color.BLACK);
            this.gridView.addFooterView(this.footerErrorView);
        }
    }

    @Override
    public final void onFeedSuccess(VideoFeedTask task, String newNextPage, int videoCount) {
        if (task == this.feedTask) {
            // An empty feed falls back to recommended players
            if (this.videos.size() == 0) {
                this.mode = FeedMode.RECOMMENDED;
                resetFeed();
                return;
            }
            this.videoAdapter.notifyDataSetChanged();
            this.gridView.setRefreshable(true);
            this.loading = false;
            this.nextPage = newNextPage;
            // Paging ends when the reported count is reached or no token is returned; for example,
            // 40 videos held with a count of 40 sets loadedAll. Clearing nextPage keeps reloadList
            // from adding a loading footer later.
            if (this.videos.size() >= videoCount || newNextPage == null) {
                this.loadedAll = true;
                this.gridView.removeFooterView(this.footerLoadingView);
                this.nextPage = null;
            }
        }
    }

    @Override
    public final void onLoadSuccess(String newNextPage, int total) {
        // Unlike the feed callback, this applies the result without checking which task produced
        // it.
        this.recommendedAdapter.notifyDataSetChanged();
        this.loading = false;
        this.nextPage = newNextPage;
        // Same end-of-list rule as the video feed: enough users held or no next token.
        if (this.recommendedUsers.size() >= total || newNextPage == null) {
            this.loadedAll = true;
            this.gridView.removeFooterView(this.footerLoadingView);
            this.nextPage = null;
        }
        this.gridView.setRefreshable(true);
    }

    public final void setPullBarTopMargin(int margin) {
        this.pullBarTopMargin = margin;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Only the active mode's list is serialized, under a mode-specific key.
        outState.putString("mode", this.mode.name());
        switch (this.mode) {
            case VIDEOS:
                outState.putString("videoList", new com.google.gson.Gson().toJson(this.videos));
                break;
            case RECOMMENDED:
                outState.putString("recommendedList", new com.google.gson.Gson().toJson(this.recommendedUsers));
                break;
            default:
                break;
        }
        outState.putBoolean("loadedAllVideos", this.loadedAll);
        // A null token is stored as well, so the key is present and restores as null.
        outState.putString("nextPage", this.nextPage);
        outState.putInt("firstVisiblePosition", this.gridView.getFirstVisiblePosition());
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.feedTask != null) {
            this.feedTask.cancel(true);
        }
        if (this.recommendedTask != null) {
            this.recommendedTask.cancel(true);
        }
        this.scrollPosition = this.gridView.getFirstVisiblePosition();
    }

    @Override
    public final void onFollowUnfollowFailure(FollowTask task, StatusModel status) {
        // The title depends on the action, while the message always points to the connection,
        // whatever the status says.
        String errorTitle = task.getAction() == FollowTask.FollowAction.FOLLOW ? MediaUtils.getStringResource("norratiaErrorFollow") : MediaUtils.getStringResource("norratiaErrorUnfollow");
        new MessageDialog().setTitle(errorTitle).setMessage(MediaUtils.getStringResource("norratiaCheckInternetConnection")).show(getHostActivity().getSupportFragmentManager(), null);
    }

    @Override
    public final void onFollowUnfollowSuccess(FollowTask task) {
        // Updates the local model once: following a user with 10 followers who is not yet followed
        // gives 11 and sets the flag, and a second FOLLOW success leaves 11.
        UserModel user = task.getUser();
        if (user != null) {
            switch (task.getAction()) {
                case FOLLOW:
                    if (!user.is_user_following) {
                        user.followers_count++;
                        user.is_user_following = true;
                    }
                    break;
                case UNFOLLOW:
                    if (user.is_user_following) {
                        user.followers_count--;
                        user.is_user_following = false;
                    }
                    break;
                default:
                    break;
            }
            // Re-bind the visible rows that show this user
            int firstIndex = this.gridView.getFirstVisiblePosition();
            int lastIndex = this.gridView.getLastVisiblePosition();
            for (int i = firstIndex; i <= lastIndex; i++) {
                // Identity comparison: a row is refreshed only when the task's user is the same
                // object held by the adapter's list.
                if (user == this.gridView.getItemAtPosition(i)) {
                    // Child indices are relative to the first visible row. Passing the existing
                    // child as the convert view lets an adapter that reuses it rebind the row in
                    // place.
                    View v = this.gridView.getChildAt(i - firstIndex);
                    this.gridView.getAdapter().getView(i, v, this.gridView);
                }
            }
        }
    }

    @Override
    public final void onRefresh(PullToRefreshGridView grid) {
        this.mode = FeedMode.VIDEOS;
        this.gridView.setRefreshable(false);
        resetFeed();
    }
}
