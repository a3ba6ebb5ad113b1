package com.norratia.android.server.model.sdk;

/** The server id reserved for a clip, and where its file goes. */
public class ReservedVideoModel {
    public String video_id;
    public String upload_url;
}
