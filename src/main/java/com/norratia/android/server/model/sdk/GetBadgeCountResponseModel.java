package com.norratia.android.server.model.sdk;

/** How many notifications are unread. */
public class GetBadgeCountResponseModel {
    public int count;
}
