/*
 * List layout kinds 1 to 5 (banner list, plain list, web page, topic, comic), each paired with a
 * display name.
 */
package com.selbezo.model.enums;

/**
 * 列表类型
 */
public enum McResourceHeadlineBarTypeEnums {

    Banner(1, "带有Banner的列表"), Artical(2, "列表类型"), Web(3, "网页"), Project(4, "专题"), Comic(5, "漫画");

    McResourceHeadlineBarTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    private String name;
    private int code;

    /**
     * Scans values() for the code; 5 returns Comic's name, and anything outside 1 to 5 returns
     * null.
     */
    public static String getName(int code) {
        for (McResourceHeadlineBarTypeEnums c : McResourceHeadlineBarTypeEnums.values()) {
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
