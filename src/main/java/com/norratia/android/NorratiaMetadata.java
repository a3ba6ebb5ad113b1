package com.norratia.android;

import com.norratia.android.server.model.sdk.metadata.MetadataType;

/**
 * One piece of metadata attached to a video or asked for in a search: a key and a typed value.
 */
public class NorratiaMetadata {
    public MetadataType type;
    public String key;
    public Object value;

    public NorratiaMetadata(MetadataType type, String key, Object value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value != null ? value.toString() : null;
    }
}
