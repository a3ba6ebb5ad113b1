/*
 * Signs in with a name and password off the main thread and passes the returned auth token, or the
 * failing status, to SignInListener on the main thread.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Signs in to the SDK's account with a user name (or email) and password. */
public final class SignInTask extends AsyncTask<String, Void, GenericResponseModel<AuthTokenModel>> {
    private SignInListener listener;

    public SignInTask(SignInListener listener) {
        this.listener = listener;
    }

    @Override
    protected GenericResponseModel<AuthTokenModel> doInBackground(String... params) {
        // The anonymous TypeToken carries the full generic type
        // GenericResponseModel<AuthTokenModel> to ServerRequests.post, where the other tasks pass
        // a plain class literal. execute needs the name at index 0 and the password at index 1.
        return ServerRequests.post(new TypeToken<GenericResponseModel<AuthTokenModel>>() {
        }.getType(), "/api/account/sign_in", "username", params[0], "password", params[1]);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<AuthTokenModel> response) {
        if (listener == null) {
            return;
        }
        // onAuthSuccess receives a token only with an OK status and a non-null payload.
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            listener.onAuthSuccess(response.response);
        } else {
            // A null response yields a null status for onAuthError.
            listener.onAuthError(response != null ? response.status : null);
        }
    }

    public interface SignInListener {
        void onAuthSuccess(AuthTokenModel authToken);

        void onAuthError(StatusModel status);
    }
}
