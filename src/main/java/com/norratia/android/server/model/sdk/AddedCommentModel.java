package com.norratia.android.server.model.sdk;

/** The comment the server kept for a posted one. */
public class AddedCommentModel {
    public CommentModel comment;
}
