/*
 * A mutable pair of attributeId and attributeName. Because the id is a boxed Integer it can be
 * null, and unboxing a null into an int throws NullPointerException.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McServerVersion implements Serializable {
    private Integer attributeId;
    private String attributeName;

    public Integer getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
}
