/*
 * Checks connectivity and posts raw bytes over HTTP, retrying until one attempt gets a 200 answer.
 * Each attempt opens its own connection and disconnects it in finally. Failures are logged at
 * debug level, and the next attempt starts at once, with no delay between tries.
 */
package com.dallevex.statistics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallevex.statistics.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkClient {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Posts data, trying up to `tries` times; the answer's body, or null if none came. */
    public static byte[] post(String endpoint, byte[] data, int tries) {
        // A tries of 0 or less still makes one attempt; tries = 3 makes up to three.
        for (int i = 0; i < Math.max(1, tries); i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(endpoint).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
                // A non-200 answer throws nothing; the loop moves on to the next try, and after
                // the last one the method returns null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // Stops when read returns -1 at the end of the stream. An empty 200 body gives
                    // an empty array, which callers can tell apart from the null of no answer.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                    return body.toByteArray();
                }
            } catch (Exception e) {
                Logger2.debug("NetworkClient", "post failed: " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }
}
