/*
 * Maps card status codes 3 to 7 to display names; the static getName(int) scans the constants for
 * a matching code.
 */
package com.duowan.groundhog.mctools.activity.vip;

/**
 * 卡状态 
 *
 */
public enum EnumsCardStatus {
	unused(3, "未使用"), //未使用 
	used(4, "已使用"), //已使用 
	expired(5, "已过期"), //超出使用期限 
	give(6, "赠送"), //卡被赠送 
	forbidden(7, "禁用");

	
	private String name;
	private int code;

	EnumsCardStatus(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Returns null for any code outside 3 to 7.
	 */
	public static String getName(int code) {
		// Each call scans all five constants; code 5 stops at expired.
		for (EnumsCardStatus item : values()) {
			if (item.getCode() == code) {
				return item.name;
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
