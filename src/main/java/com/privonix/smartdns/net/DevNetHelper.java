/*
 * Classifies the device's current connection and SIM operator into small codes and labels.
 * getNetworkInfo starts an SDnsCommon.NetworkHPInfo from defaults, fills its type from
 * getNetworkType and its ISP label from getISP, and reads the SSID through getWiFiSsid only when
 * the type is the Wi-Fi code. Each helper asks an Android system service afresh and turns a null
 * context, missing service or thrown exception into a fallback value instead of passing the
 * failure on.
 */
package com.privonix.smartdns.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privonix.smartdns.SDnsCommon;

public class DevNetHelper {
	//==return NetworkInfo
	public static SDnsCommon.NetworkHPInfo getNetworkInfo(final Context context) {
		// Timing is used only to log calls slower than 8 ms; it has no effect on the result.
		long start = System.currentTimeMillis();

		// The defaults stand for fields that later steps may leave alone, for example the name
		// stays "unknown" on any link that is not Wi-Fi.
		SDnsCommon.NetworkHPInfo networkInfo = new SDnsCommon.NetworkHPInfo("unknown", NetType.NETTYPE_UNKNOW, "ISP_UNKNWON");
		networkInfo.mNetType =  getNetworkType(context);
		networkInfo.mIsp = getISP(context);
		if (networkInfo.mNetType == NetType.NETTYPE_WIFI) {
			// getWiFiSsid can return null, which then replaces the "unknown" default.
			networkInfo.mName = getWiFiSsid(context);
		}
		long cost = System.currentTimeMillis() - start;
		if (cost > 8) {
			Log.i("smartdns", "getNetworkInfo cost bigger than 8!!!!!!!!!, cost="+cost);
		}
		return networkInfo;
	}

	//==return netWorkType, 2:Wifi, 3:2G netWork, 4:3G netWork, 5:4G netWork, 1:Unknow, 0: not connected
	public static int getNetworkType(final Context context) {
		// Returns 0 when there is no active network or it is not both available and connected, 2
		// for Wi-Fi, 3 to 5 by mobile subtype, and 1 for a null context, a missing service, any
		// other transport or a thrown exception.
		try {
			if (context != null) {
				final ConnectivityManager conn_mgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (conn_mgr == null) {
					return NetType.NETTYPE_UNKNOW;
				}

				final NetworkInfo actNetInfo = conn_mgr.getActiveNetworkInfo();

				if (actNetInfo == null) {
					return NetType.NETTYPE_DISCONNECTED; // no net work;
				}

				// 强制判断只有 actNetInfo.isConnected才是有网的，否则返回断网
				if (actNetInfo.isAvailable()
						&& actNetInfo.isConnected()) {
					if (actNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						return NetType.NETTYPE_WIFI;
					}

					if (actNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						// Subtypes are grouped by generation, e.g. NETWORK_TYPE_HSPAP gives
						// NETTYPE_3G (4) and NETWORK_TYPE_LTE gives NETTYPE_4G (5); any subtype
						// not listed falls to default and gives 1.
						switch (actNetInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							return NetType.NETTYPE_2G;

						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							return NetType.NETTYPE_3G;

						case TelephonyManager.NETWORK_TYPE_LTE:
							return NetType.NETTYPE_4G;

						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						default:

							return NetType.NETTYPE_UNKNOW;
						}
					}

					// A connected network that is neither Wi-Fi nor mobile is reported as unknown,
					// not as disconnected.
					return NetType.NETTYPE_UNKNOW;
				}

				return NetType.NETTYPE_DISCONNECTED;
			}

		} catch (Exception e) {
			Log.e("smartdns", "getNetworkType() exception:" + e.getMessage());
		}

		return NetType.NETTYPE_UNKNOW;
	}

	/**
	 * Mobile codes rise with the generation (3, 4, 5), and 0 is kept for no connection.
	 */
	public class NetType {
		public final static int NETTYPE_DISCONNECTED = 0;
		public final static int NETTYPE_UNKNOW = 1;
		public final static int NETTYPE_WIFI = 2;
		public final static int NETTYPE_2G = 3;
		public final static int NETTYPE_3G = 4;
		public final static int NETTYPE_4G = 5;
	}

	public static String getWiFiSsid(Context context) {
		String ssid = null;
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if ( wm != null && wm.getConnectionInfo() != null ) {
				// The SSID is returned exactly as WifiManager reports it, with no trimming or
				// normalising.
				ssid = wm.getConnectionInfo().getSSID();
			}
		} catch ( Exception e ) {
			Log.i("YYSDK", "getWiFiSsid exception, message=" + e.toString());
		}
		return ssid;
	}

	// 运营商名称、国家代码和移动网络代码等
	// 46000 中国移动
	// 46001 中国联通
	// 46003 中国电信
	// 46002 中国移动
	public static String getISP(Context context) {
		if (context != null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Eight specific operator strings are matched exactly onto three labels, e.g.
				// "46006" gives "ISP_LianTong"; any other non-null string gives "ISP_UNKNWON".
				String ispString = telephonyManager.getSimOperator();
				if (ispString != null) {
					if (ispString.equals("46000") || ispString.equals("46002")
							|| ispString.equals("46007")
							|| ispString.equals("46020")) {
						return "ISP_YiDong";
					} else if (ispString.equals("46001")
							|| ispString.equals("46006")) {
						return "ISP_LianTong";
					} else if (ispString.equals("46003")
							|| ispString.equals("46005")) {
						return "ISP_DianXin";
					} else {
						return "ISP_UNKNWON";
					}
				}
			} catch (Exception e) {
				Log.e("smartdns", "getISP() exception:" + e.getMessage());
			}
		}

		// Reached when the context is null, getSimOperator returns null, or the lookup throws.
		return "ISP_UNKNWON";
	}
}
