package com.yy.udbloginsdk;

import com.yy.udbauth.AuthEvent;

/** Told every sign-in event, on the main thread. */
public interface EventWatcher {
    void onEvent(AuthEvent.AuthBaseEvent event);
}
