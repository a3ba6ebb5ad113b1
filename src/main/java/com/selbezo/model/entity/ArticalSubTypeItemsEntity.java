/*
 * Serializable entry with a boxed id, name and parent id; id and name can be changed, parent id
 * only read. The Integer fields may be null, so unboxing them needs a check.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ArticalSubTypeItemsEntity implements Serializable {
    private Integer id;
    private String name;
    private Integer parentId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentId() {
        return parentId;
    }
}
