/*
 * Changes one video's visibility in the background and reports to an optional VisibilityListener
 * on the main thread. PRIVATE sends video.video_id to OAuthVerifier.fetchModel, and PUBLIC sends
 * it to BitReader.fetchJson. Success needs a non-null response whose status equals
 * StatusModel.ERROR_CODE_OK.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.BitReader;
import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;

/**
 * Makes one video private or public. The video must be non-null, or doInBackground throws when
 * reading its id.
 */
public final class VideoVisibilityTask extends AsyncTask<Void, Void, GenericResponseModel> {

    public enum VideoVisibility {
        PRIVATE, PUBLIC
    }

    private VisibilityListener listener = null;
    /**
     * The field is public and is read in doInBackground, so a value set before execute decides
     * which request is sent. It must not be null, or the switch throws.
     */
    public VideoVisibility visibility = VideoVisibility.PRIVATE;

    private VideoModel video = null;

    /**
     * Nothing is checked here. listener may be null, in which case the result is dropped after the
     * request runs.
     */
    public VideoVisibilityTask(VisibilityListener listener, VideoVisibility visibility, VideoModel video) {
        this.listener = listener;
        this.visibility = visibility;
        this.video = video;
    }

    @Override
    protected final GenericResponseModel doInBackground(Void... unused) {
        switch (visibility) {
        case PRIVATE:
            return OAuthVerifier.fetchModel(video.video_id);
        case PUBLIC:
            return BitReader.fetchJson(video.video_id);
        default:
            return null;
        }
    }

    @Override
    protected final void onPostExecute(GenericResponseModel responseModel) {
        if (listener != null) {
            if (responseModel != null && responseModel.status != null &&
                    responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {

                // The same video object is handed back, so the caller can update its own copy of
                // the video.
                listener.onVisibilitySuccess(this, video);
            } else if (responseModel != null) {
                // No status is passed, so a non-OK reply and a missing response reach the listener
                // the same way. Reading visibility from the task shows which change failed.
                listener.onVisibilityFailure(this);
            } else {
                listener.onVisibilityFailure(this);
            }
        }
    }

    public interface VisibilityListener {
       public void onVisibilitySuccess(VideoVisibilityTask task, VideoModel video);
       public void onVisibilityFailure(VideoVisibilityTask task);
    }
}
