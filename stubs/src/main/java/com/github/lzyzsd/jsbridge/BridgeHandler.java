// Part of the jsbridge stand-in (not served): the native side of a named bridge call from the page.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
