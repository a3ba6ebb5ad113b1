/*
 * Wraps URLEncoder and URLDecoder with UTF-8 and a null check that throws
 * IllegalArgumentException.
 */
package com.norratia.oauth.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Percent-encoding as OAuth wants it (RFC 3986: spaces as %20, "*" encoded, "~" kept).
 */
public final class UrlCodec {
    public static String encode(String plain) {
        Checks.checkNotNull(plain, "Cannot encode null object");
        try {
            // URLEncoder writes form style, so the replaces adjust its output: "a b*~" becomes
            // "a+b*%7E" and then "a%20b%2A~". A literal "+" in the input already comes out as %2B,
            // so only spaces turn into %20.
            return URLEncoder.encode(plain, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String encoded) {
        Checks.checkNotNull(encoded, "Cannot decode null object");
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
