package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpDelete;

/** Takes the signed-in account's like off a video. */
public class OAuthModelRequest extends HttpDelete {
    public OAuthModelRequest(String videoId) {
        super(Requests.uri("/api/videos/" + videoId + "/likes"));
        Requests.prepare(this, null);
    }
}
