package com.norratia.android.server.request;

/**
 * Which videos a feed lists: the newest, the trending ones, those of followed users, or a feed
 * the server defines (FeedInfoModel).
 */
public enum FeedType {
    RECENT, TRENDING, FOLLOWING, CUSTOM;

    public String param() {
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }
}
