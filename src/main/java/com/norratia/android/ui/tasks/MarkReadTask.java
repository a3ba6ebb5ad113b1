/*
 * Posts a read mark for one notification on a background thread. On success the listener gets the
 * task itself, and getNotification tells it which notification was marked, so one listener can
 * serve several tasks.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Marks one notification as read. */
public final class MarkReadTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private MarkReadListener listener;
    private NotificationModel notification;

    public MarkReadTask(MarkReadListener listener, NotificationModel notification) {
        this.listener = listener;
        this.notification = notification;
    }

    public NotificationModel getNotification() {
        return notification;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(Void... unused) {
        // notification.id is read on the background thread, so the notification must not be null.
        return ServerRequests.post(GenericResponseModel.class, "/api/notifications/" + notification.id + "/read");
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status)) {
            listener.onMarkedRead(this);
        } else {
            // Failure carries no task, so the listener cannot tell which notification failed. The
            // status is null when no response arrived.
            listener.onMarkReadFailure(response != null ? response.status : null);
        }
    }

    public interface MarkReadListener {
        void onMarkedRead(MarkReadTask task);

        void onMarkReadFailure(StatusModel status);
    }
}
