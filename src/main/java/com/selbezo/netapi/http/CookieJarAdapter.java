package com.selbezo.netapi.http;

import java.net.CookieHandler;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

/**
 * Lets OkHttp keep its cookies in a java.net cookie handler (HttpEngine reads them back from the
 * CookieManager after the call).
 */
public class CookieJarAdapter implements CookieJar {

    private final JavaNetCookieJar jar;

    public CookieJarAdapter(CookieHandler handler) {
        this.jar = new JavaNetCookieJar(handler);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        jar.saveFromResponse(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return jar.loadForRequest(url);
    }
}
