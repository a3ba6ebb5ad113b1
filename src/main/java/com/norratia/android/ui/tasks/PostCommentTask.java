/*
 * Sends a comment's text for one video to the server off the main thread and reports the outcome
 * to PostCommentListener on the main thread. The constructor captures the video id, text and
 * posting user. doInBackground makes the call, and onPostExecute either hands back the returned
 * comment or reports failure with whatever status came back.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.ApiClient;
import com.norratia.android.server.model.sdk.AddedCommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.CommentModel;

/** Posts a comment by the signed-in user on a video. */
public final class PostCommentTask extends AsyncTask<Void, Void, GenericResponseModel<AddedCommentModel>> {
    private PostCommentListener listener;
    private String videoId;
    private UserModel user;
    private String text;

    public PostCommentTask(PostCommentListener listener, String videoId, UserModel user, String text) {
        this.listener = listener;
        this.videoId = videoId;
        this.user = user;
        this.text = text;
    }

    @Override
    protected GenericResponseModel<AddedCommentModel> doInBackground(Void... unused) {
        // Only the video id and text are sent; the user field is used solely to fill a missing
        // author afterwards.
        return ApiClient.addComment(videoId, text);
    }

    @Override
    protected void onPostExecute(GenericResponseModel<AddedCommentModel> response) {
        if (listener == null) {
            return;
        }
        // Success needs all four: a response, an OK status, a payload, and a comment inside that
        // payload. Anything less goes to onCommentFailed.
        if (response != null && StatusModel.ERROR_CODE_OK.equals(response.status) && response.response != null
                && response.response.comment != null) {
            CommentModel comment = response.response.comment;
            // The server may leave out the author; it is the user who posted.
            if (comment.user == null) {
                comment.user = user;
            }
            listener.onCommentPosted(comment);
        } else {
            // A null response gives the listener a null status.
            listener.onCommentFailed(response != null ? response.status : null);
        }
    }

    public interface PostCommentListener {
        void onCommentPosted(CommentModel comment);

        void onCommentFailed(StatusModel status);
    }
}
