// Stand-in for the Sina Weibo SDK's WeiboException (the SDK is not served; its names here are the
// obfuscated ones the callers use).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(Throwable cause) {
        super(cause);
    }
}
