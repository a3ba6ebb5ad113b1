package com.norratia.android.server.api.client;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.AddedCommentModel;

/** The type of the server's answer that Gson reads. */
public class AddedCommentTypeToken extends TypeToken<GenericResponseModel<AddedCommentModel>> {
}
