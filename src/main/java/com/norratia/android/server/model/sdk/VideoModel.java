/*
 * Holds one video from the server: its uploader, counts, flags about the viewer and the account,
 * and where to fetch the MP4 and its thumbnail.
 */
package com.norratia.android.server.model.sdk;

/** A video on the SDK's server. */
public class VideoModel {
    public String video_id;
    public String title;
    public String description;
    public UserModel user;
    public long upload_time;
    public double duration;
    public int view_count;
    public int like_count;
    public int comment_count;
    public boolean is_user_liking;
    public boolean user_private;
    public boolean voice_overlay;
    public boolean featured;
    public String mp4_video_url;
    public Thumbnails thumbnails;

    /**
     * Nests the thumbnail links, and only the regular size is held.
     */
    public static class Thumbnails {
        public String regular;
    }
}
