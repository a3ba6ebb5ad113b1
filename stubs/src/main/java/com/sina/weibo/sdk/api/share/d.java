// Stand-in for the Sina Weibo SDK's share handler (obfuscated name d); a_2 takes a share answer.
package com.sina.weibo.sdk.api.share;

public interface d {
    interface a_2 {
        void a(c_2 response);
    }
}
