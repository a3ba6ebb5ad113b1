/*
 * Headline categories with codes 1, 2, 67 and 70, each with a display name.
 */
package com.selbezo.model.enums;

public enum McResourceHeadlineTypeEnums {

    ArticleProject(1,"文章专辑"), BoxType(2, "盒子头条"), VideoType(67, "精彩视频"), GameType(70, "游戏攻略");

    McResourceHeadlineTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    private String name;
    private int code;

    /**
     * Looks up by exact code; the codes jump from 2 to 67, so inputs like 3 or 68 return null.
     */
    public static String getName(int code){
        for (McResourceHeadlineTypeEnums c : McResourceHeadlineTypeEnums.values()) {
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
