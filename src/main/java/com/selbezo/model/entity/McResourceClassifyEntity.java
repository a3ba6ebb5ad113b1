/*
 * A read-only type entry with an id, parentTypeId, totalCount, icon and name, listed in
 * McResourceClassifyList.types. It has no setters, so each field keeps the value it was filled
 * with.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McResourceClassifyEntity implements Serializable {
    private int id;
    private int parentTypeId;
    private int totalCount;
    private String typeIcon;
    private String typeName;

    public int getId() {
        return id;
    }

    public int getParentTypeId() {
        return parentTypeId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getTypeIcon() {
        return typeIcon;
    }

    public String getTypeName() {
        return typeName;
    }
}
