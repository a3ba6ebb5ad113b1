// Part of the jsbridge stand-in (com.github.lzyzsd:jsbridge is not served by Maven Central): the
// answer to a bridge call, handed back to the other side.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
