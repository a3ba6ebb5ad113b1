/*
 * Runs the badge-count request on a background thread and hands the result to a listener on the
 * main thread. onPostExecute makes exactly one listener call: success with the count when the
 * status is the OK code and a body is present, and failure otherwise.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.VideoState;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.GetBadgeCountResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Loads how many notifications are unread. */
public final class BadgeCountTask extends AsyncTask<Void, Void, GenericResponseModel<GetBadgeCountResponseModel>> {
    private BadgeCountListener listener;

    public BadgeCountTask(BadgeCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected GenericResponseModel<GetBadgeCountResponseModel> doInBackground(Void... unused) {
        return VideoState.fetchBadgeCount();
    }

    @Override
    protected void onPostExecute(GenericResponseModel<GetBadgeCountResponseModel> response) {
        // With no listener the response is dropped and no callback is made.
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            listener.onGetBadgeCountSuccess(response.response.count);
        } else {
            // The failure callback gets null when no response object came back, so listeners must
            // accept a null status.
            listener.onGetBadgeCountFailure(response != null ? response.status : null);
        }
    }

    public interface BadgeCountListener {
        void onGetBadgeCountSuccess(int count);

        void onGetBadgeCountFailure(StatusModel status);
    }
}
