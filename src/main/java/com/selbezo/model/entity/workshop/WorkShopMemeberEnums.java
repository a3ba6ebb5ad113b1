/*
 * Maps workshop member roles to the numeric codes 1, 2 and 100 with display names; getName(int)
 * turns a code back into its name.
 */
package com.selbezo.model.entity.workshop;

public enum WorkShopMemeberEnums {

    chief(1,"室长"),secondChief(2,"副室长"),nomal(100,"普通成员");

    WorkShopMemeberEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    private String name;
    private int code;

    /**
     * Scans the constants in declaration order; the codes are distinct, so 2 gives secondChief's
     * name and an unlisted code such as 3 gives null.
     */
    public static String getName(int code){
        for (WorkShopMemeberEnums c : WorkShopMemeberEnums.values()) {
            if (c.getCode() == code) {
                return c.name;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
