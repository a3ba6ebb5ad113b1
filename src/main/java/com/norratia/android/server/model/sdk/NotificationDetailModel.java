package com.norratia.android.server.model.sdk;

/** What a notification points at: videos or users, with the title to show over them. */
public class NotificationDetailModel {
    public String id;
    public String header_text;
    public String next_page;
    public VideoFeedModel video_list;
    public UserFeedModel user_list;
}
