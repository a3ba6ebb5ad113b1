/*
 * Posts a delete for one video on a background thread and reports to the listener on the main
 * thread. Both callbacks receive the video object given to the constructor, so the caller can
 * match it against its own lists.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

/** Deletes one of the account's videos. */
public final class DeleteVideoTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private VideoActionListener listener;
    private VideoModel video;

    public DeleteVideoTask(VideoActionListener listener, VideoModel video) {
        this.listener = listener;
        this.video = video;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(Void... unused) {
        // The path is built from video_id as given.
        return ServerRequests.post(GenericResponseModel.class, "/api/videos/" + video.video_id + "/delete");
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status)) {
            listener.onVideoDeleted(video);
        } else {
            // Failure passes the video as well, along with the status, or null when no response
            // arrived.
            listener.onVideoDeleteFailed(video, response != null ? response.status : null);
        }
    }

    public interface VideoActionListener {
        void onVideoDeleted(VideoModel video);

        void onVideoDeleteFailed(VideoModel video, StatusModel status);
    }
}
