/*
 * Holds one tab's settings in private fields behind accessors. The code, show, title, type and url
 * fields can be read and written. The bannerUrl and versionCode fields have only getters, so this
 * class never changes them after they are filled in.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HeadLineNewsTabs implements Serializable {
    private String bannerUrl;
    private String code;
    private int show;
    private String title;
    private int type;
    private String url;
    private Integer versionCode;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getShow() {
        return show;
    }

    public void setShow(int show) {
        this.show = show;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The value is a boxed Integer, so it may be null, and unboxing a null into an int throws
     * NullPointerException.
     */
    public Integer getVersionCode() {
        return versionCode;
    }
}
