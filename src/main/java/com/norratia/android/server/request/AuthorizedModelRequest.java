package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpPost;

/** Makes one of the account's videos private. */
public class AuthorizedModelRequest extends HttpPost {
    public AuthorizedModelRequest(String videoId) {
        super(Requests.uri("/api/videos/" + videoId + "/private"));
        Requests.prepare(this, Requests.body());
    }
}
