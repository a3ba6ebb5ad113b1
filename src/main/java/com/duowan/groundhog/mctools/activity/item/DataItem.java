package com.duowan.groundhog.mctools.activity.item;

import com.selbezo.pesdk.archive.entity.EntityType;

import java.io.Serializable;

/**
 * One kind of creature in a world, as the creature editor lists it: its name (and the string id it
 * came from), its type and how many the world has.
 */
public class DataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private CharSequence name;
    private Integer tag;
    private Integer count;
    private EntityType entityType;

    public CharSequence getName() {
        return name;
    }

    public void setName(CharSequence name) {
        this.name = name;
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }
}
