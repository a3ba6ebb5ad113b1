/*
 * Hosts the video detail screen: a scroll view holding an ad banner and three child fragments, for
 * video info, grouped videos and related videos. The children are found by view id in the child
 * fragment manager. showDetail fans one VideoDetail out to those children and picks the gather
 * group to show from the preferred group id, falling back to the first group. It then forces the
 * scroll view to re-measure while keeping its scroll offset. The banner is requested in
 * onActivityCreated and shown only when the first ad has an image; tapping it records the click
 * and opens the ad's link.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.video.GatherGroupedVideo;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StringUtil;

import java.util.List;

public class VideoDetailContainerFragment extends BaseLoadingFragment{


    /**
     * showDetail treats a preferred group id of -1 as no preference, and getPreferredGroupId also
     * returns -1 when the key is missing.
     */
    public static VideoDetailContainerFragment newInstance(long videoId, long preferredGroupId) {
        VideoDetailContainerFragment fragment = new VideoDetailContainerFragment();
        Bundle args = new Bundle();
        args.putLong("EXTRA_VIDEO_ID", videoId);
        args.putLong("EXTRA_PREFERRED_GROUPED_VIDEOS_ID", preferredGroupId);
        fragment.setArguments(args);
        return fragment;
    }


    ScrollView scrollView;
    View adContainer;
    ImageView adImage;
    /**
     * The last gather group chosen by showDetail. It keeps its previous value when a detail
     * arrives without gather groups.
     */
    GatherGroupedVideo selectedGroup;

    private long getVideoId() {
        return getArguments().getLong("EXTRA_VIDEO_ID", 0);
    }

    private long getPreferredGroupId() {
        return getArguments().getLong("EXTRA_PREFERRED_GROUPED_VIDEOS_ID", -1);
    }

    /**
     * Each lookup returns null when that child is absent, and every caller checks for this before
     * use.
     */
    private VideoInfoFragment getVideoInfoFragment() {
        return (VideoInfoFragment)getChildFragmentManager().findFragmentById(R.id.video_info_fragment);
    }

    private GroupedVideosFragment getGroupedVideosFragment() {
        return (GroupedVideosFragment)getChildFragmentManager().findFragmentById(R.id.video_collection_fragment);
    }

    private RelateVideosFragment getRelateVideosFragment() {
        return (RelateVideosFragment)getChildFragmentManager().findFragmentById(R.id.video_recommend_fragment);
    }

    void loadAd() {
        // The callback holds this fragment and checks isAdded before touching views, because the
        // reply can arrive after the fragment has left its activity.
        ApiClient.getAdApi().loadAds(49, 1, new ApiCallback<AdResult>() {
            final VideoDetailContainerFragment owner = VideoDetailContainerFragment.this;

            @Override
            public boolean isCanceled() {
                return !owner.isAdded();
            }

            @Override
            public void onApiFailure(int errorCode, String msg) {
                // On failure the banner keeps its current visibility.
                owner.isAdded();
            }

            @Override
            public void onApiSuccess(ApiResponse<AdResult> result) {
                if (!owner.isAdded()) {
                    return;
                }
                List<AdInfo> items = result.getResult().getData();
                // Only the first ad is used. A null or empty list, a null first ad or an empty
                // image URL leaves the banner untouched.
                if (items != null && !items.isEmpty()) {
                    final AdInfo ad = items.get(0);
                    if (ad != null && !TextUtils.isEmpty(ad.getImgUrl())) {
                        owner.adContainer.setVisibility(View.VISIBLE);
                        ImageLoader.displayImage(owner.getActivity(), ad.getImgUrl(), owner.adImage, true);
                        owner.adImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                owner.handleAdClick(ad);
                            }
                        });
                    }
                }
            }
        });
    }

    void handleAdClick(AdInfo ad) {
        // A blank link makes the tap do nothing. Otherwise the click is recorded before the link
        // is opened.
        if (ad != null && !StringUtil.isBlank(ad.getOrgUrl())) {
            GameUtils.setMcResourceStart(getActivity(), 2, ad.getId(), 300, 1);
            UiUtil.openUrl((Context) getActivity(), ad.getOrgUrl());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grouped-videos child is told which article is current here, after the view hierarchy
        // exists. The ad request starts again whenever the activity is created.
        GroupedVideosFragment fragment = getGroupedVideosFragment();
        if (fragment != null) {
            fragment.setSelectedArticleId(getVideoId());
        }
        loadAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ScrollView for this cast. The fields set here are later read
        // by showDetail and the ad callbacks.
        scrollView = (ScrollView)inflater.inflate(R.layout.video_detail_container, container, false);
        adContainer = scrollView.findViewById(R.id.ad_container);
        adImage = (ImageView)scrollView.findViewById(R.id.ad_image);
        final VideoDetailContainerFragment owner = this;
        scrollView.findViewById(R.id.ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE also removes the banner's space. A later successful ad load would make it
                // visible again.
                owner.adContainer.setVisibility(View.GONE);
            }
        });
        return scrollView;
    }

    public void showDetail(VideoDetail videoDetail) {
        if (!isAdded()) {
            return;
        }

        // The offset is saved before rebinding, because new child content changes the scroll
        // view's height.
        int top = scrollView.getScrollY();

        VideoInfoFragment infoFragment = getVideoInfoFragment();
        if (infoFragment != null) {
            infoFragment.bindVideoInfo(videoDetail.article);
            infoFragment.setSourceInfo(videoDetail.videoInfo);
            infoFragment.bindUserInfo(videoDetail.userSimple);
        }

        GroupedVideosFragment gvFragment = getGroupedVideosFragment();
        if (gvFragment != null) {
            GatherGroupedVideo gatherVideo = null;
            if (videoDetail.gatherGroupVideos != null && !videoDetail.gatherGroupVideos.isEmpty()) {
                // Example: with preferred id 7 and groups with ids 3 and 7, the second is chosen;
                // with id 9 nothing matches and the first group is used; -1 skips the search. Each
                // group entry needs a non-null group for this comparison.
                long groupId = getPreferredGroupId();
                if (groupId != -1) {
                    for (GatherGroupedVideo grouped : videoDetail.gatherGroupVideos) {
                        if (grouped.group.id == groupId) {
                            gatherVideo = grouped;
                            break;
                        }
                    }
                }
                if (gatherVideo == null) {
                    gatherVideo = videoDetail.gatherGroupVideos.get(0);
                }
                selectedGroup = gatherVideo;
            }
            // gatherVideo is null when the detail has no gather groups, and it is passed on as
            // null.
            gvFragment.bindGatherVideos(gatherVideo, videoDetail.page);
            gvFragment.bindSelectVideos(videoDetail.selectGroup, videoDetail.selectGroupVideos);
            gvFragment.bindIndexVideos(videoDetail.indexGroupVideos);
            //remove margin
            if ((videoDetail.selectGroupVideos == null || videoDetail.selectGroupVideos.isEmpty())
                    && (videoDetail.indexGroupVideos == null || videoDetail.indexGroupVideos.isEmpty())
                    && (gatherVideo == null || gatherVideo.items == null || gatherVideo.items.isEmpty())) {
                // This cast needs the banner's layout params to be MarginLayoutParams, and
                // setLayoutParams applies the zeroed margin.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)adContainer.getLayoutParams();
                layoutParams.topMargin = 0;
                adContainer.setLayoutParams(layoutParams);
            }
        }

        RelateVideosFragment rvFragment = getRelateVideosFragment();
        // The related-videos child must be found and also added before it is updated.
        if (rvFragment != null && rvFragment.isAdded()) {
            rvFragment.onVideoSelected(videoDetail.article);
            rvFragment.setVideos(videoDetail.relaVideos);
        }

        //强制刷新ScrollView
        int w = scrollView.getWidth();
        // Measuring at the current width and height with EXACTLY and laying out at the same bounds
        // applies the children's new content at once. setScrollY then restores the saved offset
        // against the new content height, and ScrollView clamps it if the content became shorter.
        int h = scrollView.getHeight();
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h,View.MeasureSpec.EXACTLY));
        scrollView.layout(scrollView.getLeft(), scrollView.getTop(), scrollView.getRight(), scrollView.getBottom());

        scrollView.setScrollY(top);
    }

    /**
     * Only the info child's article is rebound. Its source and user info stay as the last
     * showDetail set them.
     */
    public void refreshVideoInfo(VideoSimpleInfo videoInfo) {
        VideoInfoFragment infoFragment = getVideoInfoFragment();
        if (infoFragment != null) {
            infoFragment.bindVideoInfo(videoInfo);
        }
    }
}
