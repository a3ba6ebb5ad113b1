/*
 * Maps card status codes 3 to 7 to hex color strings held in the name field; getName(int) scans
 * all values and returns null for any other code.
 */
package com.duowan.groundhog.mctools.activity.vip;

/**
 * 卡状态颜色
 *
 */
public enum EnumsCardStatusColor {
	unused(3, "#23b59f"), //未使用 
	used(4, "#48309a"), //已使用 
	expired(5, "#C0C0C0"), //超出使用期限 
	give(6, "#bf27a377"), //卡被赠送 
	forbidden(7, "#C0C0C0"); //禁用
	
	private String name;
	private int code;

	EnumsCardStatusColor(int code, String name) {
		this.name = name;
		this.code = code;
	}

	public static String getName(int code) {
		for (EnumsCardStatusColor item : values()) {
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
