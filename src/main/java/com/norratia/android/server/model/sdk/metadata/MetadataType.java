/*
 * Names the kinds of value a metadata entry can hold.
 */
package com.norratia.android.server.model.sdk.metadata;

public enum MetadataType {
    STRING, DOUBLE, INTEGER
}
