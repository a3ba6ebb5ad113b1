/*
 * Listens for Android connectivity-change broadcasts and forwards each one to
 * SmartDnsImpl.onNetStateChanged on a new background thread. register and unregister switch the
 * mRegistered flag around registerReceiver and unregisterReceiver. unregister takes the same mlock
 * as the worker threads, so after it returns no further worker calls onNetStateChanged.
 */
package com.privonix.smartdns.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDnsImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public class SDnsNetStateReceiver {
	
	SmartDnsImpl mSmartDns = null;

	public SDnsNetStateReceiver(SmartDnsImpl smartDns) {
		mSmartDns = smartDns;
	}
	
	public static NetworkInfo getActiveNetwork(Context context) {
		if (context == null) {
			return null;
		}

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return null;
		}
		
		return connectivity.getActiveNetworkInfo();
	}

	/**
	 * Monitor shared by the worker threads and unregister; rechecking mRegistered while holding it
	 * is what stops a late callback.
	 */
	Integer mlock = new Integer(0);

	AtomicBoolean mRegistered = new AtomicBoolean(false);

	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Broadcasts that arrive while no network is active are ignored, so losing
				// connectivity alone does not trigger onNetStateChanged.
				final NetworkInfo networkInfo = getActiveNetwork(context);
				if (networkInfo == null) {
					return;
				}
				Log.i(SDnsCommon.TAG, " this is main thread??, tid="
						+ Thread.currentThread().getId());
				if (mRegistered.get()) {
					// The callback runs off the broadcast thread; each broadcast gets its own
					// thread, and the lock makes their onNetStateChanged calls run one at a time.
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (mlock) {
								if (mRegistered.get()) {
									mSmartDns.onNetStateChanged();
								}
							}
						}
					}).start();
				}

			}
		}
	};

	public void register(Context context) {
		// The flag check turns a repeated register into a no-op, so the receiver is never
		// registered twice.
		if (context != null && !mRegistered.get()) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mNetReceiver, intentFilter);
			mRegistered.set(true);
		}
	}

	public void unregister(Context context) {
		if (context != null && mRegistered.get()) {
			synchronized (mlock) {
				context.unregisterReceiver(mNetReceiver);
				mRegistered.set(false);
			}
		}
	}
}
