/*
 * Posts a like for a video and reads a page of a user's followers, both through ServerRequests
 * with paths built from the given ids.
 */
package com.norratia.android.server.api.client;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserFeedModel;

/** Liking videos and listing a user's followers on the SDK's server. */
public final class UserRelationApi {
    public static GenericResponseModel<?> likeVideo(String videoId) {
        // Passing the raw GenericResponseModel class rather than a TypeToken sets no payload type,
        // which is why this returns a wildcard response.
        return ServerRequests.post(GenericResponseModel.class, "/api/videos/" + videoId + "/likes");
    }

    public static GenericResponseModel<UserFeedModel> fetchFollowers(String pageToken, String userId) {
        return ServerRequests.get(new TypeToken<GenericResponseModel<UserFeedModel>>() {
        }.getType(), "/api/users/" + userId + "/followers", "page", pageToken);
    }
}
