package com.norratia.android.server.model.sdk.metadata;

/** How a metadata filter compares the value at its key. */
public enum MetadataOperator {
    EQ, NE, GT, GTE, LT, LTE
}
