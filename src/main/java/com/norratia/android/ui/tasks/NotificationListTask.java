/*
 * Fetches a page of notifications on a background thread, appends it to a list owned by the
 * caller, then passes the next-page token to the listener. A null page requests the first page
 * through fetchNotifications; any other value goes to fetchCommentsPage.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.CommentApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationListModel;
import com.norratia.android.server.model.sdk.NotificationModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

/** Loads a page of notifications into the caller's list. */
public final class NotificationListTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private List<NotificationModel> notifications;
    private NotificationListListener listener;
    private String page;

    public NotificationListTask(List<NotificationModel> notifications, NotificationListListener listener, String page) {
        this.notifications = notifications;
        this.listener = listener;
        this.page = page;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(Void... unused) {
        return page == null ? CommentApi.fetchNotifications() : CommentApi.fetchCommentsPage(page);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status)
                && response.response instanceof NotificationListModel) {
            NotificationListModel list = (NotificationListModel) response.response;
            if (list.notification_list != null) {
                // Entries are appended even when there is no listener. A null notification_list
                // adds nothing, but the page is still reported.
                notifications.addAll(list.notification_list);
            }
            if (listener != null) {
                listener.onNotificationsLoaded(list.next_page);
            }
        } else if (listener != null) {
            listener.onListFailure(response != null ? response.status : null);
        }
    }

    public interface NotificationListListener {
        void onNotificationsLoaded(String nextPage);

        void onListFailure(StatusModel status);
    }
}
