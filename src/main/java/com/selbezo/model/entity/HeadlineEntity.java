/*
 * Describes one headline item, mostly as private fields read through getters. Only title has a
 * setter. The coverImageVertical, ext1, ext3, isNewFlag and typeName fields are public, so any
 * caller can change them directly.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HeadlineEntity implements Serializable {
    private int baseType;
    private String coverImage;
    public String coverImageVertical;
    public int ext1;
    public int ext3;
    private Integer groupId;
    private int id;
    private String introduction;
    public int isNewFlag;
    private List<HeadlineMarksItem> marks;
    private long publishTime;
    private String redirectUrl;
    private ResourceStatModel statPv;
    private String title;
    private int typeId;
    public String typeName;
    private int videoFlag;

    public int getBaseType() {
        return baseType;
    }

    public String getCoverImage() {
        return coverImage;
    }

    /**
     * Unlike the int getters, this can return null, so unbox it only after a null check.
     */
    public Integer getGroupId() {
        return groupId;
    }

    public int getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
    }

    /**
     * Returns the stored list itself and not a copy, so a caller's changes to it show in this
     * object, and it may be null.
     */
    public List<HeadlineMarksItem> getMarks() {
        return marks;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * May return null, and the counts inside ResourceStatModel are boxed values that may also be
     * null.
     */
    public ResourceStatModel getStatPv() {
        return statPv;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getVideoFlag() {
        return videoFlag;
    }
}
