package com.duowan.groundhog.mctools.activity.item;

/**
 * One choice of a version (or sort, type) list: its name and whether it is chosen.
 */
public class VersionItem {
    public String name;
    public boolean checked;

    public VersionItem(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }
}
