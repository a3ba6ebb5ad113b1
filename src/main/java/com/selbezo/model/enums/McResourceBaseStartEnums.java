/*
 * Numbers five per-resource statistics 1 to 5: popularity, likes, downloads, dislikes and
 * favourites, each with a display name.
 */
package com.selbezo.model.enums;

public enum McResourceBaseStartEnums {

    pv(1,"人气"),
    light(2,"点赞"),
    dl(3,"下载"),
    down(4,"踩"),
    store(5,"收藏")
    ;

    private String name;
    private int code;

    McResourceBaseStartEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    /**
     * Returns the display name for a code by scanning the constants; since the codes run 1 to 5
     * without gaps, 0 or 6 returns null.
     */
    public static String getName(int code){
        for (McResourceBaseStartEnums c : McResourceBaseStartEnums.values()) {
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
