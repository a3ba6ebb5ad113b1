// Stand-in for the Sina Weibo SDK's request listener (obfuscated name d): the answer text, or the failure.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface d {
    void a(String response);

    void a(WeiboException e);
}
