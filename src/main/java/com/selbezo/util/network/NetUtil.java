/*
 * Performs HTTP GET and POST calls through HttpRequest and returns each response body as a string,
 * or null on any failure. The request URL is logged before sending. Each call disconnects its
 * connection in a finally block, whatever the outcome. getDecodeRequest2 runs a GET and then
 * decrypts the body with AES, using the key from KeyUtils.
 */
package com.selbezo.util.network;

import com.github.kevinsawicki.http.HttpRequest;
import android.content.Context;

import com.selbezo.util.AES;
import com.selbezo.util.KeyUtils;
import com.selbezo.util.LogManager;

import java.util.Map;

import okhttp3.OkHttpClient;

public class NetUtil {
    public static final OkHttpClient client = new OkHttpClient();

    private static String TAG = "NetUtil";

    public static String getRequest(Context mContext, String NetPex) {
        // A null URL skips the request and returns null without logging.
        if (NetPex != null) {
            HttpRequest httpReq = null;
            try {
                LogManager.LogInfo(TAG, "request=" + NetPex);
                httpReq = HttpRequest.get(NetPex);

                if (httpReq == null)
                    return null;
                return httpReq.body();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This runs after the body is read or after an exception is caught, so the
                // connection is released in both cases.
                if (httpReq != null && httpReq.getConnection() != null) {
                    httpReq.getConnection().disconnect();
                }
            }
        }

        return null;
    }


    public static String getDecodeRequest2(Context mContext, String NetPex) {
        String result = getRequest(mContext, NetPex);

        try {
            // Any exception thrown while decrypting yields null instead of propagating.
            result = AES.decrypt(result, KeyUtils.getKey());
        } catch (Exception e) {
            result = null;
        }

        return result;
    }


    public static String getPost(Context mContext, String NetPex, Object... params) {
        HttpRequest httpReq = null;
        try {
            LogManager.LogInfo(TAG, "request=" + NetPex);
            // The varargs are alternating names and values, which are appended to the URL as a
            // query string. The false flag means the resulting URL is not re-encoded.
            httpReq = HttpRequest.post(NetPex, false, params);

            if (httpReq == null)
                return null;
            return httpReq.body();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpReq != null && httpReq.getConnection() != null) {
                httpReq.getConnection().disconnect();
            }
        }

        return null;
    }

    public static String getPost(Context mContext, String NetPex, Map<String, String> params) {
        HttpRequest httpReq = null;
        try {
            LogManager.LogInfo(TAG, "request=" + NetPex);
            // This works like the varargs form, but the map entries become the query parameters.
            httpReq = HttpRequest.post(NetPex, params, false);

            if (httpReq == null)
                return null;
            return httpReq.body();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpReq != null && httpReq.getConnection() != null) {
                httpReq.getConnection().disconnect();
            }
        }

        return null;
    }

}
