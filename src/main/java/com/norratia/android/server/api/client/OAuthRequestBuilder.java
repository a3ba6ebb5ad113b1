/*
 * Builds the paths of two user-list requests and passes them to ServerRequests.get, each with an
 * anonymous TypeToken so the payload is typed as UserFeedModel.
 */
package com.norratia.android.server.api.client;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserFeedModel;

/** The users a user follows, and the users the server recommends to follow. */
public final class OAuthRequestBuilder {
    /**
     * userId is joined into the path as given; pageToken travels with the name "page", while
     * fetchRecommended passes no page pair at all.
     */
    public static GenericResponseModel<UserFeedModel> fetchFollowing(String pageToken, String userId) {
        return ServerRequests.get(new TypeToken<GenericResponseModel<UserFeedModel>>() {
        }.getType(), "/api/users/" + userId + "/following", "page", pageToken);
    }

    public static GenericResponseModel<UserFeedModel> fetchRecommended() {
        return ServerRequests.get(new TypeToken<GenericResponseModel<UserFeedModel>>() {
        }.getType(), "/api/users/recommended");
    }
}
