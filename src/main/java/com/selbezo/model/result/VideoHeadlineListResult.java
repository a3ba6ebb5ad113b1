/*
 * Holds a global VideoSimpleInfo list plus per-type groups, each ClassifiedVideos pairing a video
 * list with its ArticalSubTypeItemsEntity.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.ArticalSubTypeItemsEntity;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoHeadlineListResult implements Serializable {
    /**
     * Declared as ArrayList rather than List, unlike types.
     */
    public ArrayList<VideoSimpleInfo> global;
    public List<ClassifiedVideos> types;

    public static class ClassifiedVideos implements Serializable {
        public ArrayList<VideoSimpleInfo> items;
        public ArticalSubTypeItemsEntity videoType;
    }
}
