/*
 * Sends a like or unlike for one video off the main thread and tells an optional LikeListener the
 * outcome on the main thread. LIKE calls UserRelationApi.likeVideo and UNLIKE calls
 * OAuth20Service.fetchModel, each with the video id. Success needs a non-null response whose
 * status equals StatusModel.ERROR_CODE_OK. The success callback carries no task, while the failure
 * callback passes the task so the listener can read getAction.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.OAuth20Service;
import com.norratia.android.server.api.client.UserRelationApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/**
 * Likes or unlikes one video whose id is the first execute argument. Calling execute with no id
 * throws an index error.
 */
public final class LikeTask extends AsyncTask<String, Void, GenericResponseModel> {

    public enum LikeAction {
        LIKE, UNLIKE
    }

    private LikeListener listener = null;
    private LikeAction action = LikeAction.LIKE;

    public LikeTask(LikeListener listener, LikeAction action) {
        this.listener = listener;
        this.action = action;
    }

    public final LikeAction getAction() {
        return action;
    }

    @Override
    protected final GenericResponseModel doInBackground(String... videoIds) {
        // Only the first id is used and any further arguments are ignored; a null id is passed on
        // unchanged.
        String videoId = videoIds[0];
        // A null action throws NullPointerException here, on the background thread.
        switch (action) {
        case LIKE:
            return UserRelationApi.likeVideo(videoId);
        case UNLIKE:
            return OAuth20Service.fetchModel(videoId);
        default:
            return null;
        }
    }

    @Override
    protected final void onPostExecute(GenericResponseModel responseModel) {
        if (listener != null) {
            if (responseModel != null && responseModel.status != null &&
                    responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {

                listener.onLikeSuccess();
            } else if (responseModel != null) {
                // The failure callback gets no status, so a non-OK reply and a missing response
                // look the same to the listener.
                listener.onLikeFailure(this);
            } else {
                listener.onLikeFailure(this);
            }
        }
    }

    public interface LikeListener {
       public void onLikeSuccess();
       public void onLikeFailure(LikeTask task);
    }

    /** Told by a LikeUnlikeButton when its like or unlike failed, or when the counts it shows changed. */
    public interface LikeUnlikeListener {
        /**
         * The listener gets the failed LikeTask, and its getAction tells whether a like or an
         * unlike failed.
         */
        void onLikeUnlikeFailed(LikeTask task);

        void onCountsChanged();
    }
}
