package com.yy.udbloginsdk;

import com.yy.udbauth.AuthEvent;

/** Told the answer to one request, matched by its context. */
public interface OnResultListener<T extends AuthEvent.AuthBaseEvent> {
    void onResult(T event);
}
