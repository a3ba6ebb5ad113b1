/*
 * Checks dotted IPv4 text, and maps a provincial ISP name onto one of the SDnsCommon ISP codes by
 * substring search.
 */
package com.privonix.smartdns.util;

import com.privonix.smartdns.SDnsCommon;

public class IPUtil {
	/** A dotted IPv4 address, each part 0..255. */
	public static boolean isValidIP(String ip) {
		if (ip == null) {
			return false;
		}
		// The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
		// rejected instead of passing as four.
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String p : parts) {
			// Each part has one to three digits: "010" passes, "0010" fails. The digit check also
			// keeps signs out of parseInt.
			if (p.length() == 0 || p.length() > 3) {
				return false;
			}
			for (int i = 0; i < p.length(); i++) {
				if (!Character.isDigit(p.charAt(i))) {
					return false;
				}
			}
			if (Integer.parseInt(p) > 255) {
				return false;
			}
		}
		return true;
	}

	/** The country-wide ISP (SDnsCommon.ISP_*) of a provincial ISP name, e.g. "广东电信". */
	public static String toCountryIsp(String provinceIsp) {
		if (provinceIsp == null) {
			return SDnsCommon.ISP_UNKNOWN;
		}
		// The tests run in this order and the first hit wins, so a name with two keywords gets the
		// earlier code.
		if (provinceIsp.contains("电信") || provinceIsp.contains("DianXin")) {
			return SDnsCommon.ISP_CTL;
		}
		if (provinceIsp.contains("联通") || provinceIsp.contains("LianTong")) {
			return SDnsCommon.ISP_CNC;
		}
		if (provinceIsp.contains("移动") || provinceIsp.contains("YiDong")) {
			return SDnsCommon.ISP_CMC;
		}
		if (provinceIsp.contains("教育") || provinceIsp.contains("JiaoYu")) {
			return SDnsCommon.ISP_EDU;
		}
		return SDnsCommon.ISP_UNKNOWN;
	}
}
