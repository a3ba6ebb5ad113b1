/*
 * Exposes cookie-string parsing and a login user request as static calls, where runWeiboC builds a
 * new request each time and runs it with the caller's timeout and result object.
 */
package com.selbezo.compat;

import android.content.Context;

import com.duowan.groundhog.mctools.activity.login.weibo.UserCookie;
import com.duowan.groundhog.mctools.activity.login.weibo.WeiboUserRequest;
import com.sina.weibo.sdk.net.d;

/**
 * 对登录模块中 Cookie 解析与微博请求类的薄封装。
 */
public class UserCookieBridge {
    public static UserCookie parse(String cookiestr) {
        return UserCookie.parse(cookiestr);
    }

    public static void runWeiboC(Context context, String userId, com.sina.weibo.sdk.auth.b_2 auth,
                                 long timeOut, d result) {
        WeiboUserRequest c = new WeiboUserRequest(context, userId, auth);
        c.execute(timeOut, result);
    }
}
