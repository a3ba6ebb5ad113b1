/*
 * A read-only summary of one project: a header image, id, introduction, an int new flag, a long
 * lastAddTime and a title. HeadlineProjectResult lists these, and HeadlineProjectDetailResult uses
 * one as its header.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HeadlineProjectEntity implements Serializable {
    private String headerImage;
    private int id;
    private String introduction;
    private int isNewFlag;
    private long lastAddTime;
    private String title;

    public String getHeaderImage() {
        return headerImage;
    }

    public int getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
    }

    public int getIsNewFlag() {
        return isNewFlag;
    }

    public long getLastAddTime() {
        return lastAddTime;
    }

    public String getTitle() {
        return title;
    }
}
