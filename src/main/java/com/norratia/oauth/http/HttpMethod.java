package com.norratia.oauth.http;

/** The HTTP verb of a sign-in request. */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
