/*
 * A read-only header for a project's detail, holding an image, introduction, title and a long
 * publishTime. It is the group part of McResourceProjectDetailEntity.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McResourceProjectTopEntity implements Serializable {
    private String headerImage;
    private String introduction;
    private long publishTime;
    private String title;

    public String getHeaderImage() {
        return headerImage;
    }

    public String getIntroduction() {
        return introduction;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public String getTitle() {
        return title;
    }
}
