/*
 * Fetches one page of a feed by its id through ServerRequests.get, with VideoFeedTypeToken setting
 * the response payload type to VideoFeedModel.
 */
package com.norratia.android.server.api.client;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;

/** A page of a feed the server defines (FeedInfoModel). */
public final class CustomFeedApi {
    public static GenericResponseModel<VideoFeedModel> fetchCustomFeed(String feedId, String pageToken) {
        return ServerRequests.get(new VideoFeedTypeToken().getType(), "/api/feeds/" + feedId, "page", pageToken);
    }
}
