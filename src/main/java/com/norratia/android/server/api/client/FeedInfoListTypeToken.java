package com.norratia.android.server.api.client;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.FeedInfoListModel;

/** The type of the server's answer that Gson reads. */
public class FeedInfoListTypeToken extends TypeToken<GenericResponseModel<FeedInfoListModel>> {
}
