/*
 * Posts a delete for one comment on a background thread. On the main thread it then tells the
 * listener which comment went, or that the delete failed.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

/** Deletes one of the account's comments. */
public final class DeleteCommentTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private DeleteListener listener;
    private CommentModel comment;

    public DeleteCommentTask(DeleteListener listener, CommentModel comment) {
        this.listener = listener;
        this.comment = comment;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(Void... unused) {
        // The comment's id goes into the path as is. The comment object is kept until
        // onPostExecute so the success callback returns that same instance.
        return ServerRequests.post(GenericResponseModel.class, "/api/comments/" + comment.id + "/delete");
    }

    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        if (listener == null) {
            return;
        }
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status)) {
            listener.onCommentDeleted(comment);
        } else {
            // The failure callback carries no status, so a null response and a server error look
            // the same to the listener.
            listener.onCommentDeleteFailed();
        }
    }

    public interface DeleteListener {
        void onCommentDeleted(CommentModel comment);

        void onCommentDeleteFailed();
    }
}
