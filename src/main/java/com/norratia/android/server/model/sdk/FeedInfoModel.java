package com.norratia.android.server.model.sdk;

/** A feed the video tabs can show. */
public class FeedInfoModel {
    public String name;
    public String id;
    public String description;

    public FeedInfoModel(String name, String id, String description) {
        this.name = name;
        this.id = id;
        this.description = description;
    }
}
