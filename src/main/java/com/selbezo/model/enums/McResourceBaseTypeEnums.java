/*
 * Resource categories keyed by code; the codes are not in declaration order (Addon, with 77, comes
 * before Server, with 7), and 3, 5 and 10 are not used.
 */
package com.selbezo.model.enums;

/**
 * 资源分类类型
 */
public enum McResourceBaseTypeEnums {

    Map(1,"地图")
    ,Skin(2,"皮肤")
    ,Texture(4,"材质")
    ,Script(6,"Mod")
    ,Addon(77,"Add-Ons")
    ,Server(7,"PE服务器")
    ,Seed(8,"地图种子")
    ,Sound(9,"音效")
    ,ExpandPackage(11,"拓展包")
    ;

    McResourceBaseTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    private String name;
    private int code;

    /**
     * Matches on code, not on position: getName(77) returns Addon's name, while getName(3) returns
     * null.
     */
    public static String getName(int code){
        for (McResourceBaseTypeEnums c : McResourceBaseTypeEnums.values()) {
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
