/*
 * Receives Weibo authorization callbacks: the bundle is turned into a token by b_2.a and kept in
 * authToken, and when authToken.a() returns false it logs only whether a code value came back.
 */
package com.duowan.groundhog.mctools.share;

import android.os.Bundle;

import com.selbezo.util.LogUtil2;
import com.sina.weibo.sdk.auth.b_2;
import com.sina.weibo.sdk.auth.c_2;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuthListener implements c_2 {
    private final String logTag = "AuthListener";

    private b_2 authToken;

    @Override
    public void a(Bundle values) {
        authToken = b_2.a(values);
        if (!authToken.a()) {
            String code = values.getString("code");
            LogUtil2.info(logTag, "AuthListener code received:" + (code != null));
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void a(WeiboException e) {

    }
}
