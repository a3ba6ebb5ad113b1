package com.norratia.android.server.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;

/**
 * The client credentials of one share platform's sign-in: key, secret, callback and scope.
 */
public final class OAuthConfig {
    private final String apiKey;
    private final String apiSecret;
    private final String callback;
    private final String scope;

    public OAuthConfig(String apiKey, String apiSecret, String callback, String scope) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.callback = callback;
        this.scope = scope;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getCallback() {
        return callback;
    }

    public String getScope() {
        return scope;
    }

    public boolean hasScope() {
        return scope != null && scope.length() > 0;
    }

    /** Stops following a user on the SDK's server; null when the request fails. */
    public static GenericResponseModel<?> unfollowUser(String userId) {
        return ServerRequests.post(GenericResponseModel.class, "/api/users/" + userId + "/unfollow");
    }
}
