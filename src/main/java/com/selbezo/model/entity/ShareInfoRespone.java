/*
 * Pairs share details, a WebEntity, with a VideoSourceInfo from the video package. Both are
 * read-only and may be null.
 */
package com.selbezo.model.entity;

import com.selbezo.model.entity.video.VideoSourceInfo;
import java.io.Serializable;

public class ShareInfoRespone implements Serializable {
    private WebEntity shareInfo;
    private VideoSourceInfo videoInfo;

    public WebEntity getShareInfo() {
        return shareInfo;
    }

    public VideoSourceInfo getVideoInfo() {
        return videoInfo;
    }
}
