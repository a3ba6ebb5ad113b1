/*
 * Static helpers for the DNS SDK: a checksummed byte cache in SharedPreferences, list trimming and
 * merging, timeout clamping, and filling SmartDns.DNS_RES results. cacheData packs an MD5 digest
 * and the value with Marshallable, Base64-encodes the bytes and stores the text under the key.
 * getDataFromCache reverses those steps and returns the value only when the digest still matches.
 * The result helpers write success, IP list, error text from ErrCodeUtil and flag bits into a
 * DNS_RES the caller owns.
 */
package com.privonix.smartdns.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.privonix.smartdns.SDnsCommon;
import com.privonix.smartdns.SmartDns;
import com.privonix.smartdns.cache.DnsIPInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class CommonUtil {

	private static final String TAG = "smartdns";

	/**
	 * Bounds in milliseconds used by fixTimeout.
	 */
	public static final long kValidTimeoutLeftBoundry = 2000;
	public static final long kValidTimeoutRightRoundry = 5000;

	/**
	 * A null key, value or context returns without writing anything, despite the log text naming
	 * only the context.
	 */
	public static void cacheData(String key, byte[] value, Context context) {
		long begin_time = System.currentTimeMillis();
		Log.i(TAG, "cache Data begin ");

		if (context == null || value == null || key == null) {
			Log.i(TAG, "cache Data fail: context is null");
			return;
		}
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			byte[] md5 = mdInst.digest(value);
			// The stored layout is a 16-bit length, the 16-byte digest, another 16-bit length and
			// then the value, which is the order getDataFromCache pops them in.
			Marshallable msh = new Marshallable(true);
			msh.pushBytes(md5);
			msh.pushBytes(value);
			byte[] userdata = msh.marshall();

			String encoded = Base64.encodeToString(userdata, Base64.DEFAULT);
			SharedPreferences sharedPref = context.getSharedPreferences(SPPrefix, Context.MODE_PRIVATE);

			Log.i(TAG, "cache Data len=" + value.length);

			Log.i(TAG, "build version " + Build.VERSION.SDK_INT + " apply");
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so this call does not wait for the disk.
			sharedPref.edit().putString(key, encoded).apply();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "cache Data end cost=" + (System.currentTimeMillis() - begin_time));
	}

	/**
	 * Returns a new list holding the first max entries only when the list is longer than max and
	 * max is positive; otherwise it returns the same object, null included. For example, 5 entries
	 * with max 3 gives the first 3.
	 */
	public static ArrayList<String> cutoffList(ArrayList<String> list, int max) {
		if (list != null && list.size() > max && max > 0) {
			return new ArrayList<String>(list.subList(0, max));
		}
		return list;
	}

	/**
	 * Clamps into [2000, 5000]: 1500 becomes 2000, 8000 becomes 5000 and 3000 is kept.
	 */
	public static long fixTimeout(long timeout) {
		if (timeout < kValidTimeoutLeftBoundry) {
			return kValidTimeoutLeftBoundry;
		}
		if (timeout > kValidTimeoutRightRoundry) {
			return kValidTimeoutRightRoundry;
		}
		return timeout;
	}

	public static byte[] getDataFromCache(String key, Context context) {
		long begin_time = System.currentTimeMillis();
		Log.i(TAG, "getDataFromCache begin");
		if (context == null) {
			Log.i(TAG, "cache Data fail: context is null");
			return null;
		}
		SharedPreferences sharedPref = context.getSharedPreferences(SPPrefix, Context.MODE_PRIVATE);

		// A key that was never stored falls back to the default text; if the decoded bytes cannot
		// be unpacked, the catch below turns the failure into a null result.
		String userdata = sharedPref.getString(key, "");
		byte[] temp = Base64.decode(userdata, Base64.DEFAULT);
		if (temp == null) {
			return null;
		}
		byte[] ret = null;
		try {
			Marshallable msh = new Marshallable(false);
			msh.unmarshall(temp);
			byte[] md5 = msh.popBytes();
			byte[] value = msh.popBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			byte[] realMd5 = mdInst.digest(value);
			// On a digest mismatch ret stays null, so corrupted entries read as a cache miss.
			if (Arrays.equals(md5, realMd5)) {
				ret = value;
			} // else, md5 check failed
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getDataFromCache key=" + key + " datasize=" + temp.length + " cost=" + (System.currentTimeMillis() - begin_time));
		return ret;
	}

	/**
	 * Takes the path from the first entry only; iplist must not be null, and an empty list gives
	 * the fixed placeholder.
	 */
	public static String getResPath(ArrayList<DnsIPInfo> iplist) {
		if (iplist.size() > 0) {
			return iplist.get(0).getResPath();
		}
		return "resp_unkown";
	}

	/**
	 * Appends listA into listB in place and leaves listA untouched.
	 */
	public static void mergeList(ArrayList<String> listA, ArrayList<String> listB, boolean bMax) {
		if (listA == null || listB == null) {
			return;
		}
		if (bMax || listB.size() <= 0) { // 不去重，直接追加
			listB.addAll(listA);
		} else {
			// The set holds only listB's original entries and is not updated in the loop, so an
			// item repeated within listA is added each time.
			HashSet<String> set = new HashSet<String>(listB);
			for (String i : listA) {
				if (!set.contains(i)) {
					listB.add(i);
				}
			}
		}
	}

	/**
	 * Stores ipFrom as the whole flag value, replacing rather than combining bits.
	 */
	public static SmartDns.DNS_RES newDnsRes(boolean success, ArrayList<String> IPList, String msg, int ipFrom) {
		SmartDns.DNS_RES res = new SmartDns.DNS_RES();
		res.success = success;
		res.IPList = IPList;
		res.errMsg = msg;
		res.dnsResFlag = ipFrom;

		return res;
	}

	/**
	 * errMsg is only set on failure; a success keeps whatever message was already there.
	 */
	public static void setDnsRes(SmartDns.DNS_RES origin, boolean succ, int errd) {
		origin.success = succ;
		if (!succ) {
			origin.errMsg = ErrCodeUtil.toString(errd);
		}
	}

	/**
	 * Unlike the three-argument form, this always overwrites errMsg, so a success code gives
	 * "success". The flag is passed through BitFlagHelper.setFlag together with the current flags
	 * instead of being assigned.
	 */
	public static void setDnsRes(SmartDns.DNS_RES origin, boolean succ, int errd, ArrayList<String> IPList, int ipFrom) {
		origin.IPList = IPList;
		origin.success = succ;
		origin.errMsg = ErrCodeUtil.toString(errd);
		origin.dnsResFlag = BitFlagHelper.setFlag(origin.dnsResFlag, ipFrom);
	}

	// 按协议类型设置对应的结果标志位
	public static void setDnsResProtoFlag(SmartDns.DNS_RES origin, int proto) {
		// Any other proto value leaves the flags unchanged.
		if (proto == SDnsCommon.PROTO_HTTP) {
			origin.dnsResFlag = BitFlagHelper.setFlag(origin.dnsResFlag, SmartDns.DnsResFlag.FLAG_PROTO_HTTP);
		} else if (proto == SDnsCommon.PROTO_UDP) {
			origin.dnsResFlag = BitFlagHelper.setFlag(origin.dnsResFlag, SmartDns.DnsResFlag.FLAG_PROTO_UDP);
		} else if (proto == SDnsCommon.PROTO_ISPDNS) {
			origin.dnsResFlag = BitFlagHelper.setFlag(origin.dnsResFlag, SmartDns.DnsResFlag.FLAG_PROTO_ISPDNS);
		}
	}

	public static ArrayList<String> toIPArray(ArrayList<DnsIPInfo> iplist) {
		if (iplist == null) {
			return null;
		}
		// Sorts the caller's list in place by DnsIPInfo's natural order, so the returned strings
		// come out in that order.
		Collections.sort(iplist);
		ArrayList<String> ipListRet = null;
		if (iplist != null) {
			ipListRet = new ArrayList<String>();
			for (DnsIPInfo ipInfo : iplist) {
				ipListRet.add(new String(ipInfo.ip));
			}
		}
		return ipListRet;
	}

	/**
	 * res must not be null; the IP list and errmsg parts appear only when those fields are set.
	 */
	public static String toString(SmartDns.DNS_RES res) {
		String str = "{DNS_RES: success=" + res.success;
		if (res.IPList != null) {
			str += " iplist.size=" + res.IPList.size();
		}
		if (res.errMsg != null) {
			str += " errmsg=" + res.errMsg;
		}
		str += "}";
		return str;
	}

	/**
	 * Name of the one SharedPreferences file that holds every cached key.
	 */
	private static final String SPPrefix = "hjc_smartdns";
}
