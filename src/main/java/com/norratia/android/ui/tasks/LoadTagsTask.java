/*
 * Fetches the metadata entries stored under one key for a video on a background thread. It then
 * hands the list, or the failure status, to the listener on the main thread.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoMetadataFilterListModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.util.List;

/** Loads a video's metadata under one key, e.g. its tags. */
public final class LoadTagsTask extends AsyncTask<Void, Void, GenericResponseModel<VideoMetadataFilterListModel>> {
    private TagsListener listener;
    private String videoId;
    private String key;

    public LoadTagsTask(TagsListener listener, String videoId, String key) {
        this.listener = listener;
        this.videoId = videoId;
        this.key = key;
    }

    @Override
    protected GenericResponseModel<VideoMetadataFilterListModel> doInBackground(Void... unused) {
        // The video id and key are passed on exactly as they were given at construction.
        return OAuthVerifier.fetchVideoFilters(videoId, key);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<VideoMetadataFilterListModel> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            // The metadata field is not null-checked, so onTagsLoaded can receive null even on
            // success.
            listener.onTagsLoaded(response.response.metadata);
        } else {
            // The status is null when no response arrived; otherwise it is the response's status,
            // which may be the OK code if the body was missing.
            listener.onTagsFailed(response != null ? response.status : null);
        }
    }

    public interface TagsListener {
        void onTagsLoaded(List<MetadataFilter> tags);

        void onTagsFailed(StatusModel status);
    }
}
