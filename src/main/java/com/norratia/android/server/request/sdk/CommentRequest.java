package com.norratia.android.server.request.sdk;

import com.norratia.android.server.request.Requests;

import org.apache.http.client.methods.HttpGet;

/** The signed-in account's notifications (comments, likes, follows), a page at a time. */
public class CommentRequest extends HttpGet {
    public CommentRequest() {
        this(null);
    }

    public CommentRequest(String page) {
        super(Requests.uri("/api/notifications", "page", page));
        Requests.prepare(this, null);
    }
}
