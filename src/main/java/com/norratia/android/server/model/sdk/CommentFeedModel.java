package com.norratia.android.server.model.sdk;

import java.util.List;

/** A page of a video's comments. */
public class CommentFeedModel {
    public List<CommentModel> comment_list;
    public String next_page;
    public int total;
}
