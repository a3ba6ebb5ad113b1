package com.norratia.android.server.request.sdk;

import com.norratia.android.server.request.Requests;

import org.apache.http.client.methods.HttpGet;

/** The SDK's settings kept on its server. */
public class ConfigRequest extends HttpGet {
    public ConfigRequest() {
        super(Requests.uri("/api/config"));
        Requests.prepare(this, null);
    }
}
