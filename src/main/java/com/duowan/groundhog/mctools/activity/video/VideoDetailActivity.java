/*
 * Runs a video detail screen with a player fragment on top, a two-page pager below holding a
 * detail page and a comment page, an optional overlay listing more videos from a group, and a
 * reward panel. onCreate reads the video and group ids from the intent, builds the pager and
 * player, and requests the detail and danma data. The detail callback decides whether an ad is
 * fetched before the player and detail page get the data. Selecting another video swaps the ids in
 * place, rebuilds the player and reloads everything, so videoId, groupId, videoDetail and
 * danmaList are shared across these paths. Landscape orientation means full-screen mode, and play
 * or pause requests from the player rotate the screen and lock or unlock orientation.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoReadyHandler;
import com.duowan.groundhog.mctools.activity.headlines.HeadlinesProjectDetailActivity;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.duowan.groundhog.mctools.activity.reward.RewardDialog;
import com.duowan.groundhog.mctools.activity.reward.RewardRankActivity;
import com.duowan.groundhog.mctools.activity.web.ViewAnimator;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.AutoAspectFrameLayout;
import com.selbezo.app.widget.FragmentCachePagerAdapter;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.model.entity.video.DanmaCollectionResult;
import com.selbezo.model.entity.video.DanmaItem;
import com.selbezo.model.entity.video.GatherGroupedVideo;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.netapi.HuYaApi;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoDetailActivity extends AppCompatActivity implements GroupedVideosFragment.GroupedVideoCallback, RelateVideosFragment.VideoSelectListener, VideoInfoFragment.CommentCountListener,
        MoreGroupVideosFragment.MoreGroupVideosListener, VideoAdBaseFragment.VideoAdHostCallback, ApiCallback2<VideoApiResultWrapper<VideoDetail>> {
    /**
     * Uses -1 as the group id, the same value onCreate falls back to when no group extra is
     * present.
     */
    static public void start(Context context, long videoId) {
        startWithGroup(context, videoId, -1);
    }

    /**
     * Both ids travel as long extras under the keys that onCreate reads back.
     */
    static public void startWithGroup(Context context, long videoId, long groupId) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        context.startActivity(intent);
    }

    ViewPager viewPager;
    ScrollTabpage tabBar;
    View moreVideosContainer;
    AutoAspectFrameLayout playerContainer;
    static private final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
    static private final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    /**
     * Holds the id of the video now shown. onVideoSelectedInGroup replaces it, and the pager
     * pages, the player arguments and the danma requests read whatever value it has when they run.
     */
    long videoId;
    OrientationController orientationController;
    /**
     * Mirrors landscape orientation as applied by setFullScreen. Back presses, isReady and the
     * danma toggle all read it.
     */
    boolean fullScreen;
    /**
     * -1 means the video was not opened from a group.
     */
    long groupId = -1;
    /**
     * While true, the setRequestedOrientation override drops every request. onPlayRequested sets
     * it and onPauseRequested clears it.
     */
    boolean orientationLocked = false;
    /**
     * Set in onCreate and nulled in onDestroy. The async callbacks check it so they drop results
     * that arrive after the activity is destroyed.
     */
    Context activityContext = null;
    VideoDetail videoDetail;
    /**
     * Gathers danma items across paged requests. It is cleared on every detail reload, and the
     * player gets the whole list once the last page arrives.
     */
    private List<DanmaItem> danmaList;

    private View dialogRoot;
    /**
     * Taken from the detail fragment's selectedGroup in showVideoDetail. This is the same object
     * reference, so appending in onIndexVideosChanged also changes the fragment's list.
     * onStopRequested searches it for the next video.
     */
    GatherGroupedVideo gatherVideos;
    /**
     * Holds videoDetail.userSimple, the user whose id is checked for rewards. It is passed to
     * RewardDialog and to RewardRankActivity.
     */
    private UserInfo loginUser;
    /**
     * The reward panel has two states: this packed view and the spread view below. Click handlers
     * slide one out and the other in.
     */
    private View packedView;
    private View spreadView;
    private GifImageView rewardGif;

    public VideoDetailActivity() {
        fullScreen = false;
        danmaList = new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // In full screen, back does not leave the screen. It goes through onPauseRequested, which
        // unlocks orientation and asks for the non-play orientation. The configuration change that
        // follows clears full screen.
        if (fullScreen) {
            onPauseRequested();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Keeps orientation fixed during playback, including against rotations requested by other
        // code.
        if (orientationLocked) return;
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing video id becomes 0. A missing group id becomes -1.
        videoId = getIntent().getLongExtra(EXTRA_VIDEO_ID, 0);
        groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);

        setContentView(R.layout.activity_video);
        activityContext = this;

        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        moreVideosContainer = findViewById(R.id.more_group_videos_fragment_container);
        playerContainer = (AutoAspectFrameLayout) findViewById(R.id.video_player_fragment_container);
        // Any click on this view finishes the activity.
        findViewById(R.id.no_wifi_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter must exist before detail data can arrive, because showVideoDetail finds the
        // detail page through pagerAdapter. The player is added before loading starts, but the add
        // commits asynchronously, so the callbacks still check isAdded.
        setupViewPager();
        setupPlayerFragment();
        loadVideoDetail();
        ApiClient.getInstance().reportVideoView(videoId);
        StatisticsUtil.onEvent(this, "video_detail_activity_pv", "");
        // Created last. Nothing earlier in onCreate calls onPlayRequested or onPauseRequested.
        orientationController = new OrientationController(this);
        orientationController.setAllowChange(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the activity as destroyed for callbacks still in flight, which return early when
        // this is null.
        activityContext = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape leaves full screen. Danma are shown only in full
        // screen, so rotating to portrait turns them off.
        boolean full = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        setFullScreen(full);
        VideoAdBaseFragment videoFragment = getPlayerFragment();
        if (videoFragment != null) {
            videoFragment.setDanmaEnabled(fullScreen);
        }
    }

    private void setFullScreen(boolean fullScreen) {
        // Works only on real transitions, so the container mode, the overlay removal and the
        // window flags run once per change.
        if (this.fullScreen == fullScreen) return;
        if (!fullScreen) {
            this.fullScreen = false;
            playerContainer.setAutoAspec(1);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.fullScreen = true;
            // The more-videos overlay is removed before the status bar is hidden, so it never
            // shows over the full-screen player.
            playerContainer.setAutoAspec(0);
            removeMoreVideosFragment();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPlayRequested() {
        // The rotation is requested first, and the lock is set after it. From then on the
        // setRequestedOrientation override ignores requests until onPauseRequested runs.
        orientationController.setDisplayModeWithFlags(OrientationController.getRotationOrientation(this, true), true, true, false);
        orientationLocked = true; //lock it after playing
    }

    @Override
    public void onPauseRequested() {
        // Unlocks before requesting the new orientation, so the request is not dropped by the
        // override.
        orientationLocked = false;
        orientationController.setDisplayModeWithFlags(OrientationController.getRotationOrientation(this, false), true, true, false);
    }

    @Override
    public void onStopRequested() {
        // Picks the next video after the one that just ended. It searches selectGroupVideos, then
        // indexGroupVideos, then gatherVideos.items, and the first list where the current id has a
        // following entry wins. For example, with ids [5,7,9] and videoId 7, item 9 is opened with
        // the unchanged groupId. With videoId 9 that list has no next entry, so the search moves
        // to the next list.
        if (videoDetail != null) {
            boolean metSelectedVideo = false;
            // loop through below checking for current video
            // at the point where we have a flag indicating we met
            // we then return the next item in the list
            ArrayList<VideoGroupItemInfo> selectVideos = videoDetail.selectGroupVideos;
            if (selectVideos != null) {
                for (VideoGroupItemInfo selectedVideo : selectVideos) {
                    if (metSelectedVideo) {
                        // If the following entry has a null article, the method still returns, and
                        // onVideoSelectedInGroup ignores the null.
                        onVideoSelectedInGroup(selectedVideo.article, groupId);
                        return; // exit onStopRequested after above call
                    }
                    if (selectedVideo.article != null && selectedVideo.article.id == videoId){
                        metSelectedVideo = true;
                    }
                }
            }

            // The flag is reset so that a match on the last item of the earlier list does not
            // select the first item of this one.
            metSelectedVideo = false;
            ArrayList<VideoGroupItemInfo> indexVideos = videoDetail.indexGroupVideos;
            if (indexVideos != null) {
                for (VideoGroupItemInfo indexVideo : indexVideos) {
                    if (metSelectedVideo) {
                        onVideoSelectedInGroup(indexVideo.article, groupId);
                        return; // exit onStopRequested after above call
                    }
                    if (indexVideo.article != null && indexVideo.article.id == videoId){
                        metSelectedVideo = true;
                    }
                }
            }

            metSelectedVideo = false;
            if (gatherVideos != null) {
                if (gatherVideos.items != null) {
                    for (VideoGroupItemInfo video : gatherVideos.items) {
                        if (metSelectedVideo) {
                            onVideoSelectedInGroup(video.article, groupId);
                            return; // exit onStopRequested after above call
                        }
                        if (video.article != null && video.article.id == videoId){
                            metSelectedVideo = true;
                        }
                    }
                }
            }
        }

        // This is reached only when no list had a next video. In full screen it behaves like a
        // pause, which restores orientation.
        if (isReady()) {
            onPauseRequested();
        }
    }

    @Override
    public boolean isReady() {
        // Reports the full-screen state to the player fragment through the host callback.
        return fullScreen;
    }

    /**
     * The lookup is by tag, so it returns null until the first add transaction has run.
     */
    public VideoAdBaseFragment getPlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (VideoAdBaseFragment) fragmentManager.findFragmentByTag(PLAYER_FRAGMENT_TAG);
    }

    FragmentCachePagerAdapter pagerAdapter;

    private VideoDetailContainerFragment getDetailFragment() {
        if (pagerAdapter == null) return null;
        // Page 0 is the detail container. This returns null until the adapter has created and
        // cached that page.
        return ((VideoDetailContainerFragment) pagerAdapter.getCachedFragment(0));
    }

    private MoreGroupVideosFragment getMoreVideosFragment() {
        return (MoreGroupVideosFragment) getSupportFragmentManager().findFragmentByTag(MORE_GROUPED_VIDEOS_FRAGMENT_TAG);
    }

    private static final String PLAYER_FRAGMENT_TAG = "PLAYER_FRAGMENT_TAG";
    private static final String MORE_GROUPED_VIDEOS_FRAGMENT_TAG = "MORE_GROUPED_VIDEOS_FRAGMENT_TAG";

    /**
     * Swaps the player in one transaction: any existing player is removed and a new one is added
     * under the same tag. The player is CyberPlayerFragment when the VideoReadyHandler libraries
     * exist, and VideoPlayerFragment otherwise.
     */
    private void setupPlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        VideoReadyHandler videoReadyHandler = new VideoReadyHandler(this, null);

        VideoAdBaseFragment playerFragment = getPlayerFragment();
        if (playerFragment != null) {
            transaction.remove(playerFragment);
        }

        boolean cyberPlayer = videoReadyHandler.librariesExist();
        Log.i("VideoDetailActivity", "setupPlayerFragment ---> media player");
        playerFragment = cyberPlayer ? new CyberPlayerFragment() : new VideoPlayerFragment();

        Bundle arguments = new Bundle();
        // The new player learns which video to play only from this argument, so it must be set
        // before the fragment is added.
        arguments.putLong("video_id", videoId);
        playerFragment.setArguments(arguments);
        transaction.add(R.id.video_player_fragment_container, playerFragment, PLAYER_FRAGMENT_TAG);
        // commitAllowingStateLoss lets this run from async callbacks after state is saved. Because
        // the commit is scheduled, getPlayerFragment may still return the old fragment right after
        // this call.
        transaction.commitAllowingStateLoss();
    }

    private void setupViewPager() {
        // getItem reads videoId and groupId when it is invoked. Returning POSITION_NONE tells the
        // ViewPager to treat every page as changed on notifyDataSetChanged, which
        // onVideoSelectedInGroup triggers after it swaps ids.
        pagerAdapter = new FragmentCachePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public int getItemPosition(Object object) {
                return PagerAdapter.POSITION_NONE;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return VideoDetailContainerFragment.newInstance(videoId, groupId);
                } else {
                    // The comment page is keyed by the video id as a string.
                    return  new CommentFragment(String.valueOf(videoId), 1, false);
                }
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // The tab bar is hidden while the two tabs are built, then shown again at the end of this
        // method.
        tabBar.setVisibility(View.GONE);
        tabBar.populateTabs(new String[]{"详情", "评论"}, 2);
        // Tab clicks move the pager, and pager swipes update the tab index, so the two stay in
        // step in both directions. Only the comment tab logs a statistics event.
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage view, int index) {
                viewPager.setCurrentItem(index);
                if (index == 1) {
                    StatisticsUtil.onEvent(VideoDetailActivity.this, "click_video_comment_tab", "");
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabBar.setCurrentItemIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabBar.setVisibility(View.VISIBLE);
    }


    void reloadDetail() {
        loadVideoDetail();
    }

    void loadVideoDetail() {
        // This activity is the callback, so the result arrives in onVideoDetailLoaded or
        // onVideoDetailError.
        ApiClient.getInstance().loadVideoDetail(videoId,groupId,this);
        danmaList.clear();// 防止重新刷新详情数据导致有重复的弹幕数据
        // The list must be cleared first, because loadDanmaList takes its start position from the
        // last item held.
        loadDanmaList();
    }

    // 加载广告
    void loadAd(final VideoDetail videoDetail) {
        // Both outcomes end in showVideoDetail, so a failed ad only skips the ad. isCanceled stops
        // the callbacks once the activity is finishing or destroyed.
        HuYaApi.loadAd("17mcsptp", new HuYaApi.HuYaApiListener<HuYaApi.GetAdResult>() {
            @Override
            public void onSuccess(HuYaApi.GetAdResult data, Object... args) {
                VideoAdBaseFragment fragment = getPlayerFragment();
                fragment.setAdResult(data);
                showVideoDetail(videoDetail);
            }

            @Override
            public void onError(int errorCode, String errorInfo, Object... args) {
                showVideoDetail(videoDetail);
            }

            @Override
            public boolean isCanceled() {
                return activityContext == null || isFinishing();
            }
        });
    }

    // 加载弹幕
    void loadDanmaList() {
        // Pages by time. The first request starts at 0, and each later request starts at the
        // showTime of the last item held. For example, if the last item has showTime 12000, the
        // next request asks from 12000.
        int size = this.danmaList.size();
        long start = 0;
        if (size > 0) {
            start = this.danmaList.get(size - 1).showTime;
        }
        ApiClient.getInstance().loadDanmaList(this.videoId, 2, start, new ApiCallback2<DanmaCollectionResult>() {
            @Override
            public void onVideoDetailError(int resultCode, String requestId) {

            }

            @Override
            public boolean isActivityFinishing() {
                return isFinishing();
            }

            @Override
            public void onVideoDetailLoaded(DanmaCollectionResult data) {
                // Results that arrive after onDestroy, or null results, are dropped without
                // touching the list.
                if (activityContext == null) return;
                if (data == null) return;
                if (data.items!=null&&data.items.size()>0){
                    danmaList.addAll(data.items);
                }
                // Requests the next page while the server reports hasNext. The player receives the
                // gathered list only once, after the final page, and only if it is attached.
                if (data.hasNext) {
                    loadDanmaList();
                } else {
                    VideoAdBaseFragment fragment = getPlayerFragment();
                    if (fragment != null && fragment.isAdded()) {
                        fragment.loadDanmaList(danmaList);
                    }
                }
            }
        });
    }

    // 记录播放记录
    void recordWatch(final VideoDetail videoDetail) {
        // Adds the article to the shared play-record cache each time a detail is shown.
        VideoPlayRecordCache.getInstance().addRecord(videoDetail.article);
    }


    /**
     * The container is hidden only when an overlay fragment was actually found and removed.
     */
    void removeMoreVideosFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment relatedVideos = getMoreVideosFragment();
        if (relatedVideos != null) {
            fragmentManager.beginTransaction().remove(relatedVideos).commitAllowingStateLoss();
            moreVideosContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pushes the video info and article to the player, then fills the detail page. gatherVideos is
     * read after showDetail, so it holds the group that showDetail selected. The watch is recorded
     * even when neither fragment is attached.
     */
    void showVideoDetail(VideoDetail videoDetail) {
        VideoAdBaseFragment playerFragment = getPlayerFragment();
        if (playerFragment != null && playerFragment.isAdded()) {
            playerFragment.setVideoInfo(videoDetail.videoInfo, videoDetail.article);
        }
        VideoDetailContainerFragment detailFragment = getDetailFragment();
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.showDetail(videoDetail);
            gatherVideos = detailFragment.selectedGroup;
        }
        recordWatch(videoDetail);
    }

    @Override
    public boolean isActivityFinishing() {
        return isFinishing();
    }

    @Override
    public void onVideoDetailLoaded(VideoApiResultWrapper<VideoDetail> videoDetailRes) {
        if (activityContext == null)
            return;
        if (videoDetailRes != null) {

            // Stored before anything else, because onStopRequested and the reward button read this
            // field later.
            videoDetail = videoDetailRes.items;

            // 检测是否可打赏
            if (videoDetail != null && videoDetail.userSimple != null) {
                loginUser = videoDetail.userSimple;
                loadRewardInfo(videoDetail.userSimple.userId);
            }

            if (videoDetailRes.items != null) {
                // do we need ad?
                if (videoDetailRes.items.showAd) {
                    loadAd(videoDetailRes.items);
                } else {
                    showVideoDetail(videoDetailRes.items);
                }
            }
        }
    }

    @Override
    public void onVideoDetailError(int code, String info) {
        if (activityContext == null) {
            return;
        }
        ToastUtil.show(getApplicationContext(), "加载视频详情失败");
    }

    @Override
    public void onVideoSelected(VideoSimpleInfo videoInfo) {
        onVideoSelectedInGroup(videoInfo, -1);
    }

    @Override
    public void onVideoSelectedInGroup(VideoSimpleInfo videoInfo, long gId) {
        if (videoInfo == null)
            return;

        if (videoInfo.videoFlag == 0) {
            try {
                if (videoInfo.topicFlag == 1) {
                    String title = "";
                    if(videoInfo.title!=null){
                        title = videoInfo.title;
                    }
                    Intent intent = new Intent(this, HeadlinesProjectDetailActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("articleGroupId", (int) videoInfo.id);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(this, WebDirectionsActivity.class);

                    // The page address is built by appending the article id and ".html" to a fixed
                    // base.
                    String urlDefault = "http://articles.example/article/app/" + videoInfo.id + ".html";

                    intent.putExtra("url", urlDefault);
                    intent.putExtra("objectId", String.valueOf(videoInfo.id));

                    String title = "";
                    if (videoInfo.title != null) {
                        title = videoInfo.title;
                    }
                    intent.putExtra("title", title);
                    String image = "";
                    if (videoInfo.coverImage != null) {
                        image = videoInfo.coverImage;
                    }
                    intent.putExtra("image", image);
                    startActivity(intent);
                }
            } catch (Throwable ignored) {
            }
         // Returns here so the current video, ids and player stay unchanged after opening another
         // screen.
         return;
        }
        videoId = videoInfo.id;
        groupId = gId;
        if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
        setupPlayerFragment();
        removeMoreVideosFragment();
        // The detail page shows the basic info right away, while reloadDetail below fetches the
        // full detail.
        VideoDetailContainerFragment detailFragment = getDetailFragment();
        if (detailFragment != null) {
            detailFragment.refreshVideoInfo(videoInfo);
        }
        reloadDetail();
        // Reports the view and logs the same page event as onCreate, so each switched video counts
        // as a new view.
        ApiClient.getInstance().reportVideoView(videoId);
        StatisticsUtil.onEvent(this, "video_detail_activity_pv", "");
    }

    @Override
    public void onFragmentClosed(MoreGroupVideosFragment fragment) {
        removeMoreVideosFragment();
    }

    @Override
    public void onGatherDataChanged(VideoGroupInfo groupInfo, int curPage,
                                    ArrayList<VideoGroupItemInfo> videos, int selectedPos) {
        MoreGroupVideosFragment moreGroupVideosFragment = getMoreVideosFragment();
        if (moreGroupVideosFragment != null) return;
        moreVideosContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().
                add(R.id.more_group_videos_fragment_container, MoreGroupVideosFragment.newInstance(
                                videoId, groupInfo, videos, curPage, selectedPos),
                        MORE_GROUPED_VIDEOS_FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onIndexVideosChanged(ArrayList<VideoGroupItemInfo> videos) {
        if (gatherVideos == null || gatherVideos.items == null) return;

        gatherVideos.items.addAll(videos);
    }

    @Override
    public void onCommentCountChanged(int commentCount) {
        // Puts the current count into the second tab's label.
        tabBar.setTabText(1, String.format("评论（%d）", commentCount));
    }


    /**
     * 显示打赏对话框
     */
    public void showRewardDialog(final CanBeRewardResult canBeRewardResult) {
        // Builds the reward panel from a layout and adds it over the activity content with
        // addContentView. The panel fills the parent and is anchored bottom-right. Each call
        // inflates and adds a new panel view.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        View rewardDetailView = LayoutInflater.from(this).inflate(R.layout.reward_resdetail_layout,
                null);

        packedView = rewardDetailView.findViewById(R.id.reward_resdetail_packed_view);
        // 加载GIF图
        rewardGif = (GifImageView) rewardDetailView.findViewById(R.id.reward_enter_gif);
        // The GIF bytes are read off the UI thread and applied on the UI thread. If the read
        // fails, null bytes are handed to the view. Nothing is applied once the activity is
        // finishing.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        byte[] readBytes;
                        InputStream is = getResources().openRawResource(R.raw.reward_enter_gif);
                        try {
                            readBytes = UiUtil.readStreamBytes(is);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            readBytes = null;
                        }

                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        final byte[] bytes = readBytes;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                rewardGif.setBytes(bytes);
                                rewardGif.startAnimation();
                            }
                        });
                    }
                }.start();
            }
        });
        // The root is clickable only while the spread view is showing. A click on it collapses the
        // panel back to the packed view.
        dialogRoot = rewardDetailView.findViewById(R.id.dialog_root_view);
        dialogRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRoot.setClickable(false);
                ViewAnimator.slideOut(spreadView, 1);
                ViewAnimator.slideIn(packedView, 2);
            }
        });
        // The panel starts in the packed state, so the root does not take clicks until packedView
        // is tapped.
        dialogRoot.setClickable(false);
        spreadView = rewardDetailView.findViewById(R.id.reward_resdetail_spread_view);
        // Expanding makes the root clickable, so a tap outside the spread content collapses the
        // panel again.
        packedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRoot.setClickable(true);
                ViewAnimator.slideOut(packedView, 1);
                ViewAnimator.slideIn(spreadView, 2);
            }
        });

        View button = rewardDetailView.findViewById(R.id.res_reward_btn);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog needs both the reward user and the loaded article, so it does nothing
                // until the detail has arrived.
                if (loginUser == null || videoDetail == null || videoDetail.article == null)
                    return;

                RewardDialog rewardDialog = new RewardDialog(VideoDetailActivity.this, R.style.reward_dialog,
                        loginUser, 8, videoDetail.article.id,
                        canBeRewardResult.item.tipUser, new RewardDialog.CommentListener() {
                    @Override
                    public void onCommentRequested() {
                        // When asked for comments, the dialog switches the pager to the comment
                        // page at index 1.
                        if (viewPager != null)
                            viewPager.setCurrentItem(1);
                    }
                });
                rewardDialog.show();
            }
        });

        View gotoRankLayout = rewardDetailView.findViewById(R.id.goto_rank_layout);
        View userLayout = rewardDetailView.findViewById(R.id.reward_resdetail_user_layout);
        TextView noRewardTxt = (TextView) rewardDetailView.findViewById(R.id.no_reward_txt);

        gotoRankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginUser == null)
                    return;

                StatisticsUtil.onEventWithParam(VideoDetailActivity.this, "reward_goto_rank_enter", "param", "帖子详情");
                Intent intent = new Intent(VideoDetailActivity.this, RewardRankActivity.class);
                intent.putExtra("user", loginUser);
                startActivity(intent);
            }
        });

        // With no order users, only the no-reward text is shown, and the rank link and avatar row
        // are hidden.
        if (canBeRewardResult == null || canBeRewardResult.item == null || canBeRewardResult.item.orderUsers == null
                || canBeRewardResult.item.orderUsers.size() <= 0) {
            noRewardTxt.setVisibility(View.VISIBLE);
            gotoRankLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
        } else {
            // 最多展示4个人头像
            final List<ImageView> imageViewList = new ArrayList<ImageView>();
            imageViewList.add((ImageView) rewardDetailView.findViewById(R.id.reward_resdetail_user1));
            imageViewList.add((ImageView) rewardDetailView.findViewById(R.id.reward_resdetail_user2));
            imageViewList.add((ImageView) rewardDetailView.findViewById(R.id.reward_resdetail_user3));
            imageViewList.add((ImageView) rewardDetailView.findViewById(R.id.reward_resdetail_user4));

            int size = canBeRewardResult.item.orderUsers.size();
            int maxUserNum = 4;
            // Fills at most four avatar slots. With six users only the first four are loaded. With
            // two users, slots three and four keep their layout default. Users with a null entry
            // or an empty avatar URL are skipped.
            for (int i = 0; i < maxUserNum && i < size; i++) {
                CanBeRewardResult.OrderUsers tmpUser = canBeRewardResult.item.orderUsers.get(i);
                if (tmpUser != null && !TextUtils.isEmpty(tmpUser.avatarUrl)) {
                    ImageLoader.loadImage(this, tmpUser.avatarUrl, imageViewList.get(i));
                }
            }
            TextView rewardNumTxt = (TextView) rewardDetailView.findViewById(R.id.reward_num);
            // The count comes from orderCount, not from the list size, so it can be larger than
            // the four avatars shown.
            rewardNumTxt.setText(String.format("%d人为TA投币", canBeRewardResult.item.orderCount));
            noRewardTxt.setVisibility(View.GONE);
            gotoRankLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.VISIBLE);
        }
        // The panel is added only after all views and listeners are set up.
        addContentView(rewardDetailView, params);
    }


    /**
     * 加载打赏信息，检测是否可以打赏
     *
     * @param rewardUserId 打赏发帖人的id
     */
    private void loadRewardInfo(long rewardUserId) {
        // 自己发的帖子不能自己打赏
        if (MyApplication.getInstance().getLoginUserId() == rewardUserId) {
            // No reward request is made here, so no panel appears for this detail.
            return;
        }

        // Sends the session cookies with the check. The panel is shown only when the result
        // carries an item with a tipUser. Failures are ignored, and shouldCancel stops delivery
        // once the activity is finishing.
        RewardApi.getInstance().checkCanBeReward(MyApplication.getInstance().getCookies(), rewardUserId, new RewardCallback<CanBeRewardResult>() {
            @Override
            public void onLoaded(CanBeRewardResult canBeRewardResult) {
                if (isFinishing())
                    return;
                // 能打赏，显示打赏对话框
                if (canBeRewardResult != null && canBeRewardResult.item != null
                        && canBeRewardResult.item.tipUser != null) {
                    showRewardDialog(canBeRewardResult);
                }
            }

            @Override
            public boolean shouldCancel() {
                return isFinishing();
            }

            @Override
            public void onFailed(int code, String msg) {

            }
        });
    }
}
