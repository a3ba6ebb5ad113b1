package com.norratia.android.server.model.sdk;

import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.util.List;

/** A video's metadata under one key. */
public class VideoMetadataFilterListModel {
    public List<MetadataFilter> metadata;
}
