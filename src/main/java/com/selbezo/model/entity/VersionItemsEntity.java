/*
 * Pairs a primitive attributeId, which reads 0 when unset, with an attributeName. The name is the
 * only field that has a setter.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class VersionItemsEntity implements Serializable {
    private int attributeId;
    private String attributeName;

    public int getAttributeId() {
        return attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
}
