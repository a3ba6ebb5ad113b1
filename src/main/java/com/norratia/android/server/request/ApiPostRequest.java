package com.norratia.android.server.request;

import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.request.sdk.SessionParams;

import org.apache.http.client.methods.HttpPost;

import java.util.List;
import java.util.Map;

/**
 * POST requests with a JSON body to the SDK's server.
 */
public class ApiPostRequest extends HttpPost {
    private ApiPostRequest(String path, Map<String, Object> body) {
        super(Requests.uri(path));
        Requests.prepare(this, body);
    }

    /** Reports a session event of the SDK. */
    public ApiPostRequest(SessionParams params, String id) {
        this("/api/sessions", Requests.body("event", params.name(), "id", id));
    }

    /** A page of the videos matching a query and metadata, in the given order. */
    public ApiPostRequest(String query, String page, NorratiaSortModel sortModel, List<NorratiaMetadata> metadata) {
        this("/api/videos/search", Requests.body("query", query, "page", page,
                "sort", sortModel != null ? sortModel.name() : null, "metadata", metadata));
    }

    /** Creates a profile. */
    public ApiPostRequest(String username, String password, String email) {
        this("/api/users", Requests.body("username", username, "password", password, "email", email));
    }

    /** Reserves a server id for a clip before its upload. */
    public ApiPostRequest(String localId, List<NorratiaMetadata> metadata, List<String> taggedUsers, String title, String description) {
        this("/api/videos/reserve", Requests.body("local_id", localId, "metadata", metadata,
                "tagged_users", taggedUsers, "title", title, "description", description));
    }

    /** Shares an uploaded video to the given platforms. */
    public ApiPostRequest(String videoId, boolean reshare, List<ShareModel> shares) {
        this("/api/videos/" + videoId + "/shares", Requests.body("is_reshare", reshare, "shares", shares));
    }

    /** Changes the account's email; the current password confirms it. */
    public ApiPostRequest(String password, String email) {
        this("/api/account/email", Requests.body("password", password, "email", email));
    }

    /** Any other path of the server, with a body given in pairs. */
    public static ApiPostRequest at(String path, Object... body) {
        return new ApiPostRequest(path, Requests.body(body));
    }
}
