/*
 * Platform codes for resources: 1, 2, 4, 9 and 100, each paired with a display name.
 */
package com.selbezo.model.enums;

public enum McResourceDeviceTypeEnums {

    android(1,"安卓"),
    iphone(2,"苹果"),
    pc(4,"PC"),
    pe(9,"PE通用"),
    all(100,"全平台")
    ;

    private String name;
    private int code;

    McResourceDeviceTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    /**
     * Exact-match lookup over the five codes; a value such as 3 or 5 matches nothing and gives
     * null.
     */
    public static String getName(int code){
        for (McResourceDeviceTypeEnums c : McResourceDeviceTypeEnums.values()) {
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
