/*
 * Lists which game builds are installed, from none (0) through international (1) and China (2) to
 * both coexisting (3), each with a display name.
 */
package com.selbezo.model.enums;

public enum InstallGameTypeEnums {

    unInstalled(0,"没有装过任何游戏"),internationalGame(1, "国际版"), ChinaGame(2, "中国版"), coexistGame(3, "共存");

    private String name;
    private int code;

    InstallGameTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    /**
     * Linear scan over values(): 3 returns coexistGame's name, while any code outside 0 to 3
     * returns null.
     */
    public static String getName(int code) {
        for (InstallGameTypeEnums c : InstallGameTypeEnums.values()) {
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
