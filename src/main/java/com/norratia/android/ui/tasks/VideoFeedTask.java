/*
 * Fetches one page of a video feed on a background thread and appends the videos to a list the
 * caller owns. The nested FeedType picks the source, and sortOrder, a separate FeedType from the
 * server request package, picks the ordering. For GAME with CUSTOM ordering, the feedInfo id
 * selects the feed instead. onPostExecute, on the main thread, adds the videos and then passes the
 * next page token and the server total to the listener. It also passes the task itself, so one
 * listener can tell several tasks apart.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.ApiClient;
import com.norratia.android.server.api.client.CustomFeedApi;
import com.norratia.android.server.api.client.VideoUploader;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoModel;

import java.util.List;

public final class VideoFeedTask extends AsyncTask<Void, Void, GenericResponseModel<VideoFeedModel>> {

    public enum FeedType {
        GAME, ACCOUNT, USER
    }

    private List<VideoModel> videos = null;
    private FeedListener listener = null;
    /**
     * This default is always replaced by the constructor argument. A null there makes the switch
     * in doInBackground throw.
     */
    private FeedType feedType = FeedType.GAME;
    private String ownerId = null;
    /**
     * This is the server request FeedType, which shares its simple name with the nested enum and
     * so is written out in full.
     */
    public com.norratia.android.server.request.FeedType sortOrder = com.norratia.android.server.request.FeedType.RECENT;
    /**
     * Read only for GAME with CUSTOM ordering, where its id names the custom feed to load.
     */
    private FeedInfoModel feedInfo = null;
    private String pageToken = null;

    public VideoFeedTask(List<VideoModel> videos, FeedListener listener,
                FeedType feedType, String ownerId, com.norratia.android.server.request.FeedType sortOrder,
                FeedInfoModel feedInfo, String pageToken) {
        this.videos = videos;
        this.listener = listener;
        this.feedType = feedType;
        this.ownerId = ownerId;
        this.sortOrder = sortOrder;
        this.feedInfo = feedInfo;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<VideoFeedModel> doInBackground(Void... unused) {
        switch (feedType) {
        case GAME:
            // Any ordering other than CUSTOM goes to fetchFeedWith. CUSTOM without feedInfo breaks
            // out and returns null, which onPostExecute reports as a failure with a null status.
            if (sortOrder != com.norratia.android.server.request.FeedType.CUSTOM) {
                return VideoUploader.fetchFeedWith(sortOrder, pageToken);
            } else if (feedInfo != null) {
                return CustomFeedApi.fetchCustomFeed(feedInfo.id, pageToken);
            }
            break;
        case ACCOUNT:
            // ACCOUNT ignores ownerId, while USER passes it on along with the ordering and token.
            return ApiClient.fetchVideoFeed(sortOrder, pageToken);
        case USER:
            return ApiClient.fetchVideoFeedFor(ownerId, sortOrder, pageToken);
        default:
            return null;
        }
        return null;
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<VideoFeedModel> responseModel) {
        if (responseModel != null && responseModel.status != null &&
                responseModel.response != null && responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {
                String nextPage = null;
                // The total comes from the server even when video_list is null or empty, so it can
                // exceed the number of items loaded so far.
                int totalVideos = responseModel.response.total;

                if (responseModel.response.video_list != null) {
                    // only a non-empty page hands on the next page token
                    if (responseModel.response.video_list.size() != 0) {
                        nextPage = responseModel.response.next_page;
                    }
                    for (VideoModel model : responseModel.response.video_list) {
                            // videos must be non-null here, since add is called without a check.
                            videos.add(model);
                    }
                }
                if (listener != null) {
                    listener.onFeedSuccess(this, nextPage, totalVideos);
                }
        } else if (responseModel != null && responseModel.status != null) {
            if (listener != null) {
                listener.onFeedFailure(this, responseModel.status);
            }
        } else {
            if (listener != null) {
                listener.onFeedFailure(this, null);
            }
        }

    }

    public interface FeedListener {
        public void onFeedSuccess(VideoFeedTask task, String nextPage, int totalVideos);
        public void onFeedFailure(VideoFeedTask task, StatusModel status);
    }
}
