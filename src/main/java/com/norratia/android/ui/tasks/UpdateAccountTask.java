/*
 * Runs one of three server calls on a background thread and reports the result to a listener, with
 * the call chosen by the UpdateField given to the constructor. execute must receive at least two
 * strings. The first is passed on as the email argument, and the second is kept as the value
 * handed to onUpdateSuccess. TAGLINE reads both strings but passes on only the second.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.VideoState;
import com.norratia.android.server.api.client.VideoUploader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class UpdateAccountTask extends AsyncTask<String, Void, GenericResponseModel> {

    public static enum UpdateField {
        EMAIL, PASSWORD, TAGLINE
    }

    private UpdateListener listener = null;

    /**
     * Public, so a listener can read which field the task passed to its callback was built for.
     */
    public UpdateField field = null;
    private String value = null;

    public UpdateAccountTask(UpdateListener listener, UpdateField field) {
        this.listener = listener;
        this.field = field;
    }

    @Override
    protected final GenericResponseModel doInBackground(String... params) {
        String email = params[0];
        // Kept for onPostExecute. It stays null if doInBackground threw or never ran.
        value = params[1];

        // A null field makes this switch throw a NullPointerException.
        switch (field) {
        case EMAIL:
            return VideoUploader.fetchUserVideos(email, value);
        case PASSWORD:
            return VideoState.fetchVideoDetails(email, value);
        case TAGLINE:
            return VideoState.fetchVideoStatus(value);
        default:
            return null;
        }
    }

    @Override
    protected final void onPostExecute(GenericResponseModel responseModel) {
        if (listener != null) {
            if (responseModel != null && responseModel.status != null &&
                    responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {

                listener.onUpdateSuccess(this, value);
            } else if (responseModel != null) {
                listener.onUpdateFailure(this, responseModel.status);
            } else {
                listener.onUpdateFailure(this, null);
            }
        }
    }

    public interface UpdateListener {
        public void onUpdateSuccess(UpdateAccountTask task, String newUpdateValue);
        public void onUpdateFailure(UpdateAccountTask task, StatusModel status);
    }

}
