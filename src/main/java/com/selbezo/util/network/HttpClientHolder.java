package com.selbezo.util.network;

import android.content.Context;

import com.selbezo.netapi.http.HttpEngine;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's one OkHttp client (its connection pool and threads are shared; callers derive their
 * own settings with client.newBuilder()), and plain GET requests for small texts such as
 * statistics pings, to HttpEngine.serverHost when it is set. A GET answers the body of a 2xx
 * reply, or null; run it off the main thread.
 */
public class HttpClientHolder {

    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** The same client, under the name some callers use. */
    public static final OkHttpClient instance = client;

    public static String fetchText(Context context, String url) {
        if (url == null) {
            return null;
        }
        try {
            Response response = client.newCall(new Request.Builder().url(HttpEngine.toServer(url)).build()).execute();
            try {
                ResponseBody body = response.body();
                return response.isSuccessful() && body != null ? body.string() : null;
            } finally {
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String getString(Context context, String url) {
        return fetchText(context, url);
    }

    public static String httpGet(Context context, String url) {
        return fetchText(context, url);
    }

    public static String request(Context context, String url) {
        return fetchText(context, url);
    }

    public static String requestString(Context context, String url) {
        return fetchText(context, url);
    }

    public static String requestUrl(Context context, String url) {
        return fetchText(context, url);
    }

    public static String sendRequest(Context context, String url) {
        return fetchText(context, url);
    }
}
