/*
 * Fixed list of virtual currencies, each carrying a numeric id (0 or 1) and a display name.
 */
package com.belnevik.sdk.kpay.entity;

/**
 * 虚拟货币  盒币，快币等
 */
public enum VirtualCurrency {
    BOXB(0,"盒币"),
    KUAIB(1,"快币");

    private final static VirtualCurrency[] VALUES = {BOXB,KUAIB};
    private int id;
	private String name;

	VirtualCurrency(int id, String name) {
        this.id = id;
        this.name = name;
	}

	public int getId() {
        return id;
    }

	public String getName() {
        return name;
    }
}
