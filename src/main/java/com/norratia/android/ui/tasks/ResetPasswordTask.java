/*
 * Sends one identifier to the reset-password endpoint in the background and reports success, or
 * the failing status, to ResetPasswordListener on the main thread.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Asks the server to mail a password reset to the account with this email or user name. */
public final class ResetPasswordTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private ResetPasswordListener listener;

    public ResetPasswordTask(ResetPasswordListener listener) {
        this.listener = listener;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(String... params) {
        // Whatever string is passed, user name or email, goes under the single form key "email".
        // execute must be given at least one argument.
        return ServerRequests.post(GenericResponseModel.class, "/api/account/reset_password", "email", params[0]);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status)) {
            listener.onResetSucceeded();
        } else {
            // A null status here means no response was received.
            listener.onResetFailed(response != null ? response.status : null);
        }
    }

    public interface ResetPasswordListener {
        void onResetSucceeded();

        void onResetFailed(StatusModel status);
    }
}
