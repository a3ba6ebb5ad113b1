/*
 * Loads the detail behind a notification, one page per task, on a background thread. The
 * NotificationModel constructor keeps the notification so that getNotification tells which one a
 * result belongs to. The id-and-page constructor is for later pages and leaves the notification
 * null. The success callback passes the loader itself so the listener can make that lookup.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Loads what a notification points at: its videos or its users. */
public final class FollowListLoader extends AsyncTask<Void, Void, GenericResponseModel<NotificationDetailModel>> {
    private FollowListLoadedListener listener;
    private NotificationModel notification;
    private String id;
    private String page;

    public FollowListLoader(FollowListLoadedListener listener, NotificationModel notification) {
        // This reads notification.id, so a null notification throws here. The first page is
        // requested with a null page.
        this(listener, notification.id, null);
        this.notification = notification;
    }

    public FollowListLoader(FollowListLoadedListener listener, String id, String page) {
        this.listener = listener;
        this.id = id;
        this.page = page;
    }

    public NotificationModel getNotification() {
        return notification;
    }

    @Override
    protected GenericResponseModel<NotificationDetailModel> doInBackground(Void... unused) {
        // The TypeToken carries the full generic response type. The page is sent under the
        // parameter name "page" and may be null.
        return ServerRequests.get(new TypeToken<GenericResponseModel<NotificationDetailModel>>() {
        }.getType(), "/api/notifications/" + id, "page", page);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<NotificationDetailModel> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            listener.onDetailLoaded(this, response.response);
        } else {
            listener.onDetailFailure(response != null ? response.status : null);
        }
    }

    public interface FollowListLoadedListener {
        void onDetailLoaded(FollowListLoader loader, NotificationDetailModel detail);

        void onDetailFailure(StatusModel status);
    }
}
