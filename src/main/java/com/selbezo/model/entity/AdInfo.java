/*
 * Serializable data holder: id, image URL, name and original URL are exposed through getters only,
 * while brief, position, showType and title are public fields any caller can set.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class AdInfo implements Serializable {
    public String brief;
    private int id;
    private String imgUrl;
    private String name;
    private String orgUrl;
    public int position;
    public int showType;
    public String title;

    public int getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }

    public String getOrgUrl() {
        return orgUrl;
    }
}
