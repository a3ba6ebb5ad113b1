package com.norratia.android.server.api.client;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.GetBadgeCountResponseModel;

/** The type of the server's answer that Gson reads. */
public class BadgeCountTypeToken extends TypeToken<GenericResponseModel<GetBadgeCountResponseModel>> {
}
