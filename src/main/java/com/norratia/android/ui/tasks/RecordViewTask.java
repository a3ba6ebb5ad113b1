/*
 * Posts one view of a video to the server in the background and, only on an OK status, tells the
 * listener on the main thread.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Counts one view of a video; the first execute argument is its id. */
public final class RecordViewTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private ViewCountListener listener;

    public RecordViewTask(ViewCountListener listener) {
        this.listener = listener;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(String... videoIds) {
        // execute needs at least one id, since videoIds[0] is read unconditionally; any extra ids
        // are ignored.
        return ServerRequests.post(GenericResponseModel.class, "/api/videos/" + videoIds[0] + "/views");
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        // Failures are silent: the listener hears only of an OK response and is never told
        // otherwise.
        if (listener != null && response != null && StatusModel.ERROR_CODE_OK.equals(response.status)) {
            listener.onViewCountIncremented();
        }
    }

    public interface ViewCountListener {
        void onViewCountIncremented();
    }
}
