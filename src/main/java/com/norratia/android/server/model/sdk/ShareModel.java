package com.norratia.android.server.model.sdk;

/** One share of an uploaded video to a platform, with the platform's token when it needs one. */
public class ShareModel {
    public Source source;
    public String title;
    public String description;
    public String access_token;
    public String refresh_token;

    public enum Source {
        YOUTUBE, FACEBOOK, TWITTER, NICO_NICO, LINE, KAKAOTALK, EMAIL
    }
}
