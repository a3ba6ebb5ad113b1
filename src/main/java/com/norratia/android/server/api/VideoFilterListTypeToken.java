package com.norratia.android.server.api;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoMetadataFilterListModel;

/** The type of the server's answer that Gson reads. */
public class VideoFilterListTypeToken extends TypeToken<GenericResponseModel<VideoMetadataFilterListModel>> {
}
