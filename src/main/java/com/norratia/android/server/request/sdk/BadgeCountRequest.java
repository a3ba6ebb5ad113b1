package com.norratia.android.server.request.sdk;

import com.norratia.android.server.request.Requests;

import org.apache.http.client.methods.HttpGet;

/** How many notifications of the signed-in account are unread. */
public class BadgeCountRequest extends HttpGet {
    public BadgeCountRequest() {
        super(Requests.uri("/api/notifications/badge"));
        Requests.prepare(this, null);
    }
}
