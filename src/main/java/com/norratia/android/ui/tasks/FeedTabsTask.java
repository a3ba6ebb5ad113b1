/*
 * Fetches the feed list for the tabs on a background thread and passes it, or the failure status,
 * to a listener on the main thread. Calling detachListener before the task finishes silences both
 * callbacks, because onPostExecute reads the field only when it runs.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.VideoUploader;
import com.norratia.android.server.model.sdk.FeedInfoListModel;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

/** Loads the feeds the video tabs show. */
public final class FeedTabsTask extends AsyncTask<Void, Void, GenericResponseModel<FeedInfoListModel>> {
    private FeedTabsListener listener;

    public FeedTabsTask(FeedTabsListener listener) {
        this.listener = listener;
    }

    /** No result is handed on after this. */
    public void detachListener() {
        // The request itself keeps running; its response still arrives and is dropped.
        listener = null;
    }

    @Override
    protected GenericResponseModel<FeedInfoListModel> doInBackground(Void... unused) {
        return VideoUploader.fetchFeedInfoList();
    }

    @Override
    protected void onPostExecute(GenericResponseModel<FeedInfoListModel> response) {
        if (listener == null) {
            return;
        }
        // Success needs an OK status, a body and a non-null feed_list. An OK response without the
        // list is reported as an error that carries the OK status.
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null
                && response.response.feed_list != null) {
            listener.onFeedsLoaded(response.response.feed_list);
        } else {
            listener.onFeedsError(response != null ? response.status : null);
        }
    }

    public interface FeedTabsListener {
        void onFeedsLoaded(List<FeedInfoModel> feeds);

        void onFeedsError(StatusModel status);
    }
}
