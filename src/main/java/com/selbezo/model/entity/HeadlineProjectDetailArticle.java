/*
 * Describes one article in a project's detail, read mostly through getters. The redirectUrl and
 * topicFlag fields have no getter, so they are read and written directly as public fields.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HeadlineProjectDetailArticle implements Serializable {
    private String coverImage;
    private int id;
    private String introduction;
    private long publishTime;
    public String redirectUrl;
    private ResourceStatModel statPv;
    private String title;
    public int topicFlag;
    private int typeId;
    private int videoFlag;

    public String getCoverImage() {
        return coverImage;
    }

    public int getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
    }

    public long getPublishTime() {
        return publishTime;
    }

    /**
     * Returns null when no stats object is set, and its monthly, weekly and total counts are boxed
     * Integers that may also be null.
     */
    public ResourceStatModel getStatPv() {
        return statPv;
    }

    public String getTitle() {
        return title;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getVideoFlag() {
        return videoFlag;
    }
}
