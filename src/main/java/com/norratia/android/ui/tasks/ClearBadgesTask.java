/*
 * Posts the badge-clear request on a background thread and reports back only on failure; a
 * successful clear makes no callback at all.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Clears the unread count once the notifications are shown. */
public final class ClearBadgesTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private ClearBadgesListener listener;

    public ClearBadgesTask(ClearBadgesListener listener) {
        this.listener = listener;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(Void... unused) {
        return ServerRequests.post(GenericResponseModel.class, "/api/notifications/badge/clear");
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        // A null response and any status other than the OK code both count as failure. In the null
        // case the listener gets null instead of a status.
        if (listener != null && (response == null || !StatusModel.ERROR_CODE_OK.equals(response.status))) {
            listener.onClearBadgesFailure(response != null ? response.status : null);
        }
    }

    public interface ClearBadgesListener {
        void onClearBadgesFailure(StatusModel status);
    }
}
