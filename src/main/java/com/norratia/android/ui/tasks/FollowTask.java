/*
 * Runs one follow or unfollow request off the main thread and reports the outcome to an optional
 * listener on the main thread. The constructor fixes the listener, action and user. doInBackground
 * picks the call from action and sends user.id. onPostExecute then sorts the response into success
 * or failure. Success needs a non-null response whose status equals StatusModel.ERROR_CODE_OK; any
 * other response, or none at all, is a failure.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.ApiClient;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

/**
 * Follows or unfollows one user. The listener gets the task back so getAction and getUser can tell
 * which request finished.
 */
public final class FollowTask extends AsyncTask<Void, Void, GenericResponseModel> {

    public enum FollowAction {
        FOLLOW, UNFOLLOW
    }

    private FollowListener listener = null;
    private FollowAction action = FollowAction.FOLLOW;
    private UserModel user = null;

    public FollowTask(FollowListener listener, FollowAction action, UserModel user) {
        this.listener = listener;
        this.action = action;
        this.user = user;
    }

    public final FollowAction getAction() {
        return action;
    }

    public final UserModel getUser() {
        return user;
    }

    @Override
    protected final GenericResponseModel doInBackground(Void... unused) {
        // With no usable id no request is sent, and the listener gets a failure with a null
        // status.
        if (user == null || user.id == null || user.id.isEmpty()) {
            return null;
        }

        // action must not be null, because switching on a null enum throws NullPointerException on
        // the background thread.
        switch (action) {
        case FOLLOW:
            return ApiClient.fetchByUrl(user.id);
        case UNFOLLOW:
            return OAuthConfig.unfollowUser(user.id);
        default:
            return null;
        }
    }

    @Override
    protected final void onPostExecute(GenericResponseModel responseModel) {
        // With no listener the result is dropped, though the request has still been sent.
        if (listener != null) {
            if (responseModel != null && responseModel.status != null &&
                    responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {

                listener.onFollowUnfollowSuccess(this);
            } else if (responseModel != null) {
                // A response whose status is null lands here, so the listener receives null, just
                // as when no response came back at all.
                listener.onFollowUnfollowFailure(this, responseModel.status);
            } else {
                listener.onFollowUnfollowFailure(this, null);
            }
        }
    }

    public interface FollowListener {
       public void onFollowUnfollowSuccess(FollowTask task);
       public void onFollowUnfollowFailure(FollowTask task, StatusModel status);
    }
}
