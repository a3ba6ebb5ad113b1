package com.norratia.android.server.request;

import android.os.Build;

import org.apache.http.client.methods.HttpGet;

/**
 * GET requests to the SDK's server.
 */
public class ApiGetRequest extends HttpGet {
    private ApiGetRequest(java.net.URI uri) {
        super(uri);
        Requests.prepare(this, null);
    }

    /** A page of the signed-in account's feed, in the given order. */
    public ApiGetRequest(FeedType feedType, String page) {
        this(Requests.uri("/api/feed", "sort", feedType.param(), "page", page));
    }

    /** A page of one user's videos. */
    public ApiGetRequest(String userId, FeedType feedType, String page) {
        this(Requests.uri("/api/users/" + userId + "/videos", "sort", feedType.param(), "page", page));
    }

    /** A page of a video's comments. */
    public ApiGetRequest(String videoId, String page) {
        this(Requests.uri("/api/videos/" + videoId + "/comments", "page", page));
    }

    /** The recording settings known for this device. */
    public ApiGetRequest() {
        this(Requests.uri("/api/device_info", "model", Build.MODEL, "board", Build.BOARD));
    }

    /** Any other path of the server, with query parameters in pairs. */
    public static ApiGetRequest at(String path, String... query) {
        return new ApiGetRequest(Requests.uri(path, query));
    }
}
