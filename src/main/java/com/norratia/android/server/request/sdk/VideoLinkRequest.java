/*
 * Builds POSTs that change the account's tagline or password, each with a small JSON body set by
 * Requests.prepare.
 */
package com.norratia.android.server.request.sdk;

import com.norratia.android.server.request.Requests;

import org.apache.http.client.methods.HttpPost;

/** Changes the account's tagline, or its password (the current one confirms it). */
public class VideoLinkRequest extends HttpPost {
    public VideoLinkRequest(String tagline) {
        super(Requests.uri("/api/account/tagline"));
        Requests.prepare(this, Requests.body("tagline", tagline));
    }

    /**
     * The current and new passwords are both plain strings under separate keys, so swapping the
     * arguments sends them the wrong way round.
     */
    public VideoLinkRequest(String password, String newPassword) {
        super(Requests.uri("/api/account/password"));
        Requests.prepare(this, Requests.body("password", password, "new_password", newPassword));
    }
}
