package com.duowan.groundhog.mctools.activity.emoticon;

/**
 * One cell of an emoticon page: its drawable and the name that stands for it in text as
 * "[group name_item name]". Padding cells hold no name; the delete cell an empty one.
 */
public class EmoticonItem {
    /** The drawable shown in the cell. */
    public int imageRes;
    /** The drawable's resource name, looked up again when text is parsed. */
    public String resName;
    /** The item's name in the text token. */
    public String name;
}
