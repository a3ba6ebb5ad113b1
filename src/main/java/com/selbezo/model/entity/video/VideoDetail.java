/*
 * Gathers one video's article, source info, uploader, related videos, selected group and grouped
 * video lists, with paging and a showAd flag. Most lists are declared as ArrayList but
 * gatherGroupVideos as List, so any code that assigns them must match those declared types.
 */
package com.selbezo.model.entity.video;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoDetail implements Serializable {
    public VideoSimpleInfo article;
    public List<GatherGroupedVideo> gatherGroupVideos;
    public ArrayList<VideoGroupItemInfo> indexGroupVideos;
    public Page page;
    public ArrayList<VideoSimpleInfo> relaVideos;
    public VideoGroupInfo selectGroup;
    public ArrayList<VideoGroupItemInfo> selectGroupVideos;
    public boolean showAd;
    public UserInfo userSimple;
    public VideoSourceInfo videoInfo;

    /**
     * Holds the paging values pageIndex, pageSize and pageCount as plain ints.
     */
    public static class Page implements Serializable {
        public int pageCount;
        public int pageIndex;
        public int pageSize;
    }
}
