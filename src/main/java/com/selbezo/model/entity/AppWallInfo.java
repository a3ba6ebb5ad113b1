/*
 * Serializable record whose code, id, image URL, description, name, original URL and size are only
 * read through getters; exitApp also has a setter.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class AppWallInfo implements Serializable {
    private String code;
    private boolean exitApp;
    private int id;
    private String imgUrl;
    /**
     * Unlike the other fields this flag is public, so callers change it directly without a setter.
     */
    public boolean isDownloading;
    private String mcDesc;
    private String name;
    private String orgUrl;
    private String size;

    public String getCode() {
        return code;
    }

    public boolean isExitApp() {
        return exitApp;
    }

    public void setExitApp(boolean exitApp) {
        this.exitApp = exitApp;
    }

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getMcDesc() {
        return mcDesc;
    }

    public String getName() {
        return name;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public String getSize() {
        return size;
    }
}
