package com.selbezo.util.network;

/** HttpClientHolder under the name some callers use. */
public class HttpClientProvider extends HttpClientHolder {
}
