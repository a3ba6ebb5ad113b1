/*
 * A read-only id and type name, where the id is boxed and may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McType implements Serializable {
    private Integer id;
    private String typeName;

    public Integer getId() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }
}
