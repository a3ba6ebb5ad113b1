/*
 * Holds the related-videos list shown for a video, sized to fit all its rows, and forwards item
 * clicks to the host activity when that activity implements VideoSelectListener. setVideos swaps
 * in a new list after the view is created, while onAttach and onDetach set and clear the listener.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;

/**
 * 相关视频fragment，包括此视频的tags，推荐视频
 */
public class RelateVideosFragment extends BaseLoadingFragment {
    LinearLayout videoTagContainer;
    ListView recommendList;
    VideoSimpleAdapter adapter;
    /**
     * The same list is handed to the adapter, and the click handler indexes it by position.
     */
    ArrayList<VideoSimpleInfo> videos;

    VideoSelectListener listener;

    public void onVideoSelected(VideoSimpleInfo videoSimpleInfo) {
        if (!isAdded()) return;
    }

    public void setVideos(ArrayList<VideoSimpleInfo> videos) {
        if (!isAdded()) return;
        this.videos = videos;
        int size = 0;
        if (this.videos != null) {
            size = this.videos.size();
        }
        // Fixed 87dp per row, so 5 videos give a 435dp list and a null list gives height 0;
        // onCreateView must have run first, since recommendList and adapter are set only there.
        int height = DensityUtil.dp2px(getActivity(), 87) * size;
        ViewGroup.LayoutParams params = recommendList.getLayoutParams();
        params.height = height;
        recommendList.setLayoutParams(params);
        adapter.setItems(this.videos);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof VideoSelectListener) {
            // The listener is kept only when the activity implements the interface; otherwise
            // clicks are only counted.
            this.listener = (VideoSelectListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = layoutInflater.inflate(R.layout.fragment_video_recommend, container, false);
        /*视频的标签容器*/
        videoTagContainer = (LinearLayout) contentView.findViewById(R.id.video_tag_container);
        /*相关视频的listview*/
        recommendList = (ListView) contentView.findViewById(R.id.list_recommend_videos);
        adapter = new VideoSimpleAdapter();
        recommendList.setAdapter(adapter);
        final RelateVideosFragment fragment = this;
        recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StatisticsUtil.onEvent(fragment.getActivity(), "click_relate_videos_item", "");
                if (listener != null) {
                    // position is used as an index into the list last passed to setVideos.
                    listener.onVideoSelected(videos.get(position));
                }
            }
        });
        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detaching do not reach the old activity.
        listener = null;
    }


    /**
     * Implemented by the host activity to receive the clicked related video.
     */
    public interface VideoSelectListener {
        void onVideoSelected(VideoSimpleInfo videoSimpleInfo);
    }
}
