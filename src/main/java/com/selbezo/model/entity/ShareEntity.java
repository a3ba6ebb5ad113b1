/*
 * Mutable share content made of content text, an image URL, a tag URL and a title. Each field has
 * a plain getter and setter that store and return the same reference, with no checks or copies.
 * Any field stays null until its setter is called.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ShareEntity implements Serializable {
    private String content;
    private String imgUrl;
    private String tagUrl;
    private String title;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTagUrl() {
        return tagUrl;
    }

    public void setTagUrl(String tagUrl) {
        this.tagUrl = tagUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
