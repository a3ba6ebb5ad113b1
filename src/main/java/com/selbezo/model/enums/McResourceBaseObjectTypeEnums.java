/*
 * Tags a base object as an article (code 2) or a resource (code 100), each with a display name.
 */
package com.selbezo.model.enums;

public enum McResourceBaseObjectTypeEnums {
    artical(2,"文章"),resource(100,"资源");

    McResourceBaseObjectTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    private String name;
    private int code;

    /**
     * Finds the name by exact code match; only 2 and 100 match, so codes like 1 or 101 yield null.
     */
    public static String getName(int code){
        for (McResourceBaseObjectTypeEnums c : McResourceBaseObjectTypeEnums.values()) {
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
