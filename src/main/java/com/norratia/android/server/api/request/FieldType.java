package com.norratia.android.server.api.request;

/** The fields of a new profile the server checks while they are typed. */
public enum FieldType {
    USERNAME, EMAIL, PASSWORD
}
