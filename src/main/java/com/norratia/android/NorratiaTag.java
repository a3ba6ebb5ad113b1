package com.norratia.android;

import com.norratia.android.server.model.sdk.metadata.MetadataType;

/**
 * A tag of a video: string metadata under the key "tags".
 */
public class NorratiaTag extends NorratiaMetadata {
    public NorratiaTag(String tag) {
        super(MetadataType.STRING, "tags", tag);
    }
}
