package com.norratia.android.server.request.sdk;

import com.norratia.android.server.request.Requests;

import org.apache.http.client.methods.HttpGet;

/** A page of the videos with a tag. */
public class TagRequest extends HttpGet {
    public TagRequest(String tag) {
        super(Requests.uri("/api/videos/search", "tag", tag));
        Requests.prepare(this, null);
    }
}
