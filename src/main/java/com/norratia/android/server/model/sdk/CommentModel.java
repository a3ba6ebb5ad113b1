package com.norratia.android.server.model.sdk;

/** A comment on a video. */
public class CommentModel {
    public String id;
    public String text;
    public UserModel user;
    public long added_at;
}
