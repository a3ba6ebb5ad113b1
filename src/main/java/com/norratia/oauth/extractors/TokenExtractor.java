package com.norratia.oauth.extractors;

import com.norratia.oauth.http.AccessToken;

/** Reads the token out of the body of a platform's token answer. */
public interface TokenExtractor {
    AccessToken extract(String response);
}
