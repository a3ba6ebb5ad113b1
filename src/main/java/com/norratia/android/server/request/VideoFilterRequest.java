package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpGet;

/** The metadata of a video under one key, e.g. its tags. */
public class VideoFilterRequest extends HttpGet {
    public VideoFilterRequest(String videoId, String key) {
        super(Requests.uri("/api/videos/" + videoId + "/metadata", "key", key));
        Requests.prepare(this, null);
    }
}
