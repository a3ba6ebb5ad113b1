/*
 * Writes net-layer messages to the Android log at info level under the tag "smartdns".
 */
package com.privonix.smartdns.nio;

import android.util.Log;

public class NetLog {
	public static void log(String msg) {
		Log.i("smartdns", msg);
	}
}
