// Stand-in for the Sina Weibo SDK's sign-in listener (obfuscated name c_2): done, cancelled, failed.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface c_2 {
    void a(Bundle values);

    void a();

    void a(WeiboException e);
}
