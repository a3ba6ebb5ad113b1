/*
 * Defines the SDK's integer result codes, zero for success and negatives for failures, and maps
 * each to a readable message that CommonUtil stores as a result's errMsg.
 */
package com.privonix.smartdns.util;

public class ErrCodeUtil {

	public static final int kSuccess = 0;
	public static final int kERelased = -1;
	public static final int kENetDisconnected = -2;
	public static final int kEOverload = -3;
	public static final int kEException = -4;
	public static final int kETimeout = -5;

	public static String toString(int errCode) {
		String ret = null;
		switch (errCode) {
			case kSuccess:
				ret = "success";
				break;
			case kERelased:
				ret = "smartdnsdk has been released now";
				break;
			case kENetDisconnected:
				ret = "network disconnected";
				break;
			case kEOverload:
				ret = "smartdnsdk is overload";
				break;
			case kEException:
				ret = "smartdnsdk exception";
				break;
			case kETimeout:
				ret = "timeout";
				break;
			// Any code outside the six constants, positive ones included, maps to "unknown".
			default:
				ret = "unknown";
		}
		return ret;
	}

}
