/*
 * Sets, clears and tests bits in an int; testFlag(4, 6) is true, since one shared bit is enough.
 */
package com.privonix.smartdns.util;

public class BitFlagHelper {
	public static int setFlag(int flags, int flag) {
		return flags | flag;
	}

	public static int unsetFlag(int flags, int flag) {
		return flags & ~flag;
	}

	public static boolean testFlag(int flags, int flag) {
		return (flags & flag) != 0;
	}
}
