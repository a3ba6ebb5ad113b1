package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.ServerRequests;
import com.norratia.android.server.api.request.FieldType;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

import java.util.Locale;

/** Asks the server whether a user name or email can be used for a new profile. */
public final class ValidationTask extends AsyncTask<String, Void, GenericResponseModel<?>> {
    private ValidationListener listener;
    private FieldType field;

    public ValidationTask(ValidationListener listener, FieldType field) {
        this.listener = listener;
        this.field = field;
    }

    @Override
    protected GenericResponseModel<?> doInBackground(String... params) {
        return ServerRequests.post(GenericResponseModel.class, "/api/account/validate",
                "field", field.name().toLowerCase(Locale.ENGLISH), "value", params[0]);
    }

    /** The status is null when the server could not be asked. */
    @Override
    protected void onPostExecute(GenericResponseModel<?> response) {
        if (listener != null) {
            listener.onValidationResult(field, response != null ? response.status : null);
        }
    }

    public interface ValidationListener {
        void onValidationResult(FieldType field, StatusModel status);
    }
}
