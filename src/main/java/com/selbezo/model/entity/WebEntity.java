/*
 * Read-only share data held as descn, imageUrl, shareUrl and title. ShareInfoRespone exposes it
 * through getShareInfo().
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class WebEntity implements Serializable {
    private String descn;
    private String imageUrl;
    private String shareUrl;
    private String title;

    public String getDescn() {
        return descn;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getTitle() {
        return title;
    }
}
