package com.norratia.android.server.model.sdk;

import java.util.List;

/** A page of a video feed. */
public class VideoFeedModel {
    public List<VideoModel> video_list;
    public String next_page;
    public int total;
}
