/*
 * Fetches one user's record by id in the background and hands it to ProfileFeedListener on the
 * main thread, or reports the returned status on failure.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.SignatureUtil;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

/** Loads a user's profile. */
public final class ProfileFeedTask extends AsyncTask<Void, Void, GenericResponseModel<UserModel>> {
    private ProfileFeedListener listener;
    private String userId;

    public ProfileFeedTask(ProfileFeedListener listener, String userId) {
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    protected GenericResponseModel<UserModel> doInBackground(Void... unused) {
        // Runs off the main thread; the id goes to SignatureUtil.fetchUser unchanged.
        return SignatureUtil.fetchUser(userId);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<UserModel> response) {
        if (listener == null) {
            return;
        }
        // An OK status with a null payload still counts as a failure, so onUserFetched never
        // receives null.
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            listener.onUserFetched(response.response);
        } else {
            // The status is null when no response came back at all.
            listener.onProfileError(response != null ? response.status : null);
        }
    }

    public interface ProfileFeedListener {
        void onUserFetched(UserModel user);

        void onProfileError(StatusModel status);
    }
}
