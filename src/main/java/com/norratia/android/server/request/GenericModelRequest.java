package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpPost;

/** Makes one of the account's videos public. */
public class GenericModelRequest extends HttpPost {
    public GenericModelRequest(String videoId) {
        super(Requests.uri("/api/videos/" + videoId + "/public"));
        Requests.prepare(this, Requests.body());
    }
}
