/*
 * Holds two kinds of constants: three coded ones map seed codes 0 to 2 to type names, and three
 * text ones, with a null code, map those names to display text. The static lookups tell the two
 * kinds apart by whether code is null.
 */
package com.selbezo.model.enums;

public enum McResourceMapSeedEnums {
    old(0,"old"),infinit(1,"infinite"),flat(2,"flat")
    ,oldText("old","有限"),infinitText("infinite","无限"),flatText("flat","平面");


    McResourceMapSeedEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    McResourceMapSeedEnums(String  name, String mNameText) {
        this.name = name;
        this.nameText = mNameText;
    }

    private String name;
    /**
     * An Integer so that the text constants can leave it null.
     */
    private Integer code;
    private String nameText;

    public String getNameText() {
        return nameText;
    }

    public void setNameText(String nameText) {
        this.nameText = nameText;
    }

    public static String getName(int code){
        for (McResourceMapSeedEnums c : McResourceMapSeedEnums.values()) {
            // 文字类枚举没有code，需跳过
            if (c.getCode() != null && c.getCode().intValue() == code) {
                return c.name;
            }
        }
        return null;
    }
    /**
     * Only text constants qualify, so getNameText("flat") returns flatText's display text; an
     * unknown or null name returns null.
     */
    public static String getNameText(String name){
        for (McResourceMapSeedEnums c : McResourceMapSeedEnums.values()) {
            if (c.getCode()==null&&c.getName().equals(name)) {
                return c.nameText;
            }
        }
        return null;
    }

    /**
     * Takes the first coded constant whose name ends with the argument, so "flat" gives 2; an
     * unknown name falls back to 1, the same code as infinit.
     */
    public static int getCode(String name){
        for (McResourceMapSeedEnums c : McResourceMapSeedEnums.values()) {
            if (c.getCode()!=null&&c.getName().endsWith(name)) {
                return c.code;
            }
        }
        return 1;
    }

    public String getName() {
        return name;
    }

    public Integer getCode() {
        return code;
    }
}
