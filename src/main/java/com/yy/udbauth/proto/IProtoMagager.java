/*
 * The operations a sign-in transport provides: a name, setup with app id, secret, channel and a
 * test flag, logout, adding and removing event watchers, and two ways of sending a request.
 */
package com.yy.udbauth.proto;

import android.content.Context;

import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.ui.IAuthEventWatcher;

/** A way of reaching the sign-in service that the sign-in screens use. */
public abstract class IProtoMagager {
    public abstract String getName();

    public abstract int init(Context context, String appId, String secret, String channel, boolean isTest);

    public abstract void logout();

    public abstract void addAuthEventWatcher(IAuthEventWatcher watcher);

    public abstract void removeAuthEventWatcher(IAuthEventWatcher watcher);

    public abstract int sendAuthRequest(AuthRequest.AuthBaseReq req);

    public abstract boolean sendAuthRequestWithToast(AuthRequest.AuthBaseReq req);
}
