package com.norratia.oauth.exceptions;

/** A sign-in step failed: the platform could not be reached or its answer could not be read. */
public class AuthException extends RuntimeException {
    public AuthException(String message, Exception cause) {
        super(message, cause);
    }
}
