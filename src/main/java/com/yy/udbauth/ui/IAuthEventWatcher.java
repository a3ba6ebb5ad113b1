/*
 * Receives authentication results, one AuthEvent.AuthBaseEvent per onAuthRes call.
 */
package com.yy.udbauth.ui;

import com.yy.udbauth.AuthEvent;

public interface IAuthEventWatcher {
    void onAuthRes(AuthEvent.AuthBaseEvent event);
}
