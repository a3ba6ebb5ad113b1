/*
 * A read-only summary of one project with an icon, id, introduction and title, held in the groups
 * list of McResourceProjectListEntity.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McResourceProjectEntity implements Serializable {
    private String groupIcon;
    private int id;
    private String introduction;
    private String title;

    public String getGroupIcon() {
        return groupIcon;
    }

    public int getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getTitle() {
        return title;
    }
}
