// Stand-in for the Sina Weibo SDK's request runner (obfuscated name a_2): sends the request on a
// thread of its own (GET: parameters in the query; otherwise a form body) and tells the listener.
package com.sina.weibo.sdk.net;

import android.content.Context;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class a_2 {
    public a_2(Context context) {
    }

    public void a(final String url, final f params, final String method, final d listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener is called on this new thread, not on the main thread as the
                    // Weibo SDK's asynchronous runner does, so a caller that touches views from it
                    // must post to the UI thread itself.
                    listener.a(request(url, params, method));
                } catch (Exception e) {
                    listener.a(new WeiboException(e));
                }
            }
        }).start();
    }

    private static String request(String url, f params, String method) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.values.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        boolean get = "GET".equalsIgnoreCase(method);
        HttpURLConnection conn = (HttpURLConnection) new URL(get && query.length() > 0
                ? url + (url.contains("?") ? "&" : "?") + query : url).openConnection();
        conn.setRequestMethod(method.toUpperCase());
        if (!get) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(query.toString().getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
        }
        String text = body.toString("UTF-8");
        // An HTTP error here is only a WeiboException whose message is the body text; the SDK
        // reports it as a WeiboHttpException that also carries the status code.
        if (code >= 400) {
            throw new WeiboException(text);
        }
        return text;
    }
}
