/*
 * Blocking HTTP helpers built on HttpURLConnection. One GET returns the response body as text,
 * while the other GET and the POST only fire a request and log the outcome. Each method opens its
 * own connection, disconnects it in finally and reports failures through logs instead of throwing.
 */
package com.privonix.smartdns.util;

import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class HttpUtil {
	/**
	 * Returns the body with each line followed by "\n", or null when an IOException occurs, which
	 * includes connect or read timeouts and error statuses raised by getInputStream.
	 */
	public static String getHttpURLConnectionResult(String hostname, String uri, HashMap<String, String> extraHeaders) {
		HttpURLConnection urlConnection = null;
		String result = null;
		try {
			URL url = new URL(hostname + uri);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			// The connect attempt may take up to 2 s and each blocking read up to 1.5 s.
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(1500);
			if (extraHeaders != null) {
				Set<String> keys = extraHeaders.keySet();
				if (keys != null) {
					for (String key : keys) {
						// addRequestProperty adds to, rather than replaces, any header already set
						// under the same name.
						urlConnection.addRequestProperty(key, extraHeaders.get(key));
					}
				}
			}
			urlConnection.connect();

			// get result
			InputStreamReader in = new InputStreamReader(urlConnection.getInputStream(), "utf-8");
			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			// readLine strips line terminators, so "\r\n" endings come back as "\n" and a
			// non-empty body always ends with a newline.
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line);
				strBuffer.append("\n");
			}
			bufferedReader.close();
			result = strBuffer.toString();
		} catch (IOException e) {
			Log.i(SDnsCommon.TAG, "getHttpURLConnectionResult exception, time=" + System.currentTimeMillis() + " exception=" + e.toString());
			e.printStackTrace();
			result = null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Sends a GET with uri as the query string after "?". Opening the response stream is what
	 * sends the request; the body is not read, nothing is returned and failures are only logged.
	 */
	public static void getHttpURLConnectionXXX(String hostname, String uri) {
		HttpURLConnection connection = null;
		URL url = null;
		try {
			url = new URL(new String(hostname) + "?" + new String(uri));
			connection = (HttpURLConnection) url.openConnection();
			if (connection == null) {
				Log.i(SDnsCommon.TAG, "fail to url.openConnection");
				return;
			}
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "getHttpURLConnectionXXX exception, errmsg:" + e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * hostname is the full target URL and uri is sent as the request body, encoded with the
	 * platform default charset by getBytes().
	 */
	public static void postHttpURLConnectionXXX(String hostname, String uri) {
		HttpURLConnection connection = null;
		URL url = null;
		try {
			url = new URL(new String(hostname));
			connection = (HttpURLConnection) url.openConnection();
			if (connection == null) {
				Log.i(SDnsCommon.TAG, "fail to url.openConnection");
				return;
			}
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setDoOutput(true);
			connection.getOutputStream().write(uri.getBytes());
			connection.getOutputStream().flush();
			// Reading the response code completes the request; the status is only logged.
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "post http data success");
			} else {
				Log.i(TAG, "fail to post http data, rescode=" + code);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "postHttpURLConnectionXXX exception, errmsg:" + e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static final String TAG = "smartdns";
}
