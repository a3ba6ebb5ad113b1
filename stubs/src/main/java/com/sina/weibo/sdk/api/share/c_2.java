// Stand-in for the Sina Weibo SDK's share answer (obfuscated name c_2); b is its code
// (0 done, 1 cancelled, 2 failed).
package com.sina.weibo.sdk.api.share;

public class c_2 {
    public int b;
}
