/*
 * Fetches one page of a video's comments on a background thread, appends them to a list owned by
 * the caller, then gives the listener the next-page token and the total. The list is changed only
 * in onPostExecute, on the main thread, so a view backed by it can be refreshed from
 * onCommentsPage.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.CommentApi;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.List;

/** Loads a page of a video's comments into the caller's list. */
public final class LoadCommentsTask extends AsyncTask<Void, Void, GenericResponseModel<CommentFeedModel>> {
    private List<CommentModel> comments;
    private CommentsListener listener;
    private String videoId;
    private String page;

    public LoadCommentsTask(List<CommentModel> comments, CommentsListener listener, String videoId, String page) {
        this.comments = comments;
        this.listener = listener;
        this.videoId = videoId;
        this.page = page;
    }

    @Override
    protected GenericResponseModel<CommentFeedModel> doInBackground(Void... unused) {
        return CommentApi.fetchComments(videoId, page);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<CommentFeedModel> response) {
        // Comments are appended whether or not a listener is set; only the callbacks depend on the
        // listener.
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null) {
            if (response.response.comment_list != null) {
                // A missing comment_list adds nothing but the page is still reported, so an empty
                // page is not treated as an error.
                comments.addAll(response.response.comment_list);
            }
            if (listener != null) {
                listener.onCommentsPage(response.response.next_page, response.response.total);
            }
        } else if (listener != null) {
            listener.showCommentsError();
        }
    }

    public interface CommentsListener {
        void onCommentsPage(String nextPage, int total);

        void showCommentsError();
    }
}
