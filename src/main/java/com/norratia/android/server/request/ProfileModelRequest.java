/*
 * Builds a GET for one user's profile, with the headers and signature Requests.prepare adds.
 */
package com.norratia.android.server.request;

import org.apache.http.client.methods.HttpGet;

/** A user's profile. */
public class ProfileModelRequest extends HttpGet {
    public ProfileModelRequest(String userId) {
        super(Requests.uri("/api/users/" + userId));
        Requests.prepare(this, null);
    }
}
