package com.duowan.groundhog.mctools.activity.login.weibo;

import android.content.Context;

import com.duowan.groundhog.mctools.activity.login.api.AuthenticatedRequest;
import com.sina.weibo.sdk.net.d;
import com.sina.weibo.sdk.net.f;

/** Asks Weibo for a user's profile with the token of the Weibo sign-in. */
public class WeiboUserRequest extends AuthenticatedRequest {
    /** Weibo's users/show address; a setting may point it elsewhere. */
    public static String usersShowUrl = "https://api.weibo.com/2/users/show.json";

    public WeiboUserRequest(Context ctx, String uId, com.sina.weibo.sdk.auth.b_2 authInfo) {
        super(ctx, uId, authInfo);
    }

    /** Sends the request for the user uid; the listener gets the answer's JSON text or the failure. */
    public void execute(long uid, d listener) {
        f params = new f();
        params.a("uid", String.valueOf(uid));
        sendAuthorizedRequest(usersShowUrl, params, "GET", listener);
    }
}
