package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpGet;

/**
 * GET requests for the game's videos, the list of feeds and a user's profile.
 */
public class UserRequest extends HttpGet {
    private UserRequest(java.net.URI uri) {
        super(uri);
        Requests.prepare(this, null);
    }

    /** A page of the game's videos in the given order. */
    public UserRequest(FeedType feedType, String page) {
        this(Requests.uri("/api/videos", "sort", feedType.param(), "page", page));
    }

    /** The feeds the video tabs show. */
    public UserRequest() {
        this(Requests.uri("/api/feeds"));
    }

    /** A user's profile. */
    public UserRequest(String userId) {
        this(Requests.uri("/api/users/" + userId));
    }
}
