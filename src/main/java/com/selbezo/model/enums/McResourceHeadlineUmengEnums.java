/*
 * Pairs each headline section's analytics key (title) with its Chinese display name, and getTitle
 * maps a display name back to that key.
 */
package com.selbezo.model.enums;

public enum McResourceHeadlineUmengEnums {

    head("head", "头条"), video("video", "视频"),strategy("strategy", "攻略")
    ,live("live", "直播"),project("project", "专题"),cartoon("cartoon", "漫画"),information("information","资讯");

    McResourceHeadlineUmengEnums(String title, String name) {
        this.name = name;
        this.title = title;
    }

    /**对应的中文含义*/
    private String name;
    /**对应的umeng字段信息*/
    private String title;

    /**
     * Compares the argument with each constant's name, not its title, so passing "video" returns
     * null while the Chinese video name returns "video"; a null argument also returns null.
     */
    public static String getTitle(String name) {
        for (McResourceHeadlineUmengEnums c : McResourceHeadlineUmengEnums.values()) {
            if (c.getName().equals(name)) {
                return c.getTitle();
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Changes the key on the shared constant, so every later lookup sees the new value.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
