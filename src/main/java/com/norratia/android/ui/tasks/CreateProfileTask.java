/*
 * Sends the sign-up call on a background thread. On the main thread it then hands the listener
 * either the new user and auth token or the failure status.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.ApiClient;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

/** Creates a profile from a user name, password and email. */
public final class CreateProfileTask extends AsyncTask<String, Void, GenericResponseModel<CreateProfileModel>> {
    private CreateProfileListener listener;

    public CreateProfileTask(CreateProfileListener listener) {
        this.listener = listener;
    }

    @Override
    protected GenericResponseModel<CreateProfileModel> doInBackground(String... params) {
        // Expects at least three execute arguments, which are passed on in the order given. Fewer
        // throws ArrayIndexOutOfBoundsException on the background thread.
        return ApiClient.createProfile(params[0], params[1], params[2]);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<CreateProfileModel> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            listener.onProfileCreated(response.response.user, response.response.auth_token);
        } else {
            // An OK status without a body also lands here, so onProfileError can receive the OK
            // status.
            listener.onProfileError(response != null ? response.status : null);
        }
    }

    public interface CreateProfileListener {
        void onProfileCreated(UserModel user, String authToken);

        void onProfileError(StatusModel status);
    }
}
