package com.norratia.android.server.request.sdk;

/** The session events the SDK reports to its server. */
public enum SessionParams {
    START, END
}
