package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpPut;

import java.util.Map;

/**
 * PUT requests to the SDK's server: following a user, posting a comment.
 */
public class ApiPutRequest extends HttpPut {
    private ApiPutRequest(String path, Map<String, Object> body) {
        super(Requests.uri(path));
        Requests.prepare(this, body);
    }

    /** The signed-in account follows the user. */
    public ApiPutRequest(String userId) {
        this("/api/users/" + userId + "/followers", Requests.body());
    }

    /** Posts a comment on a video. */
    public ApiPutRequest(String videoId, String message) {
        this("/api/videos/" + videoId + "/comments", Requests.body("message", message));
    }
}
