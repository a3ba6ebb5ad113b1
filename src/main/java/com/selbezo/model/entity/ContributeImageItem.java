/*
 * Serializable image record: big image URL, title, width and height can be set, while the creation
 * time is stored as a String and only read. Width and height are plain ints, so an unset size
 * reads as 0 rather than null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ContributeImageItem implements Serializable {
    private String bigImageUrl;
    private String imageCreateTime;
    private int imageHeight;
    private String imageTitle;
    private int imageWidth;

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public String getImageCreateTime() {
        return imageCreateTime;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }
}
