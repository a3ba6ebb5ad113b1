/*
 * A read-only pair of an attribute code and an icon path, attached to a HeadlineEntity through its
 * marks list.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HeadlineMarksItem implements Serializable {
    private String attributeCode;
    private String iconPath;

    public String getAttributeCode() {
        return attributeCode;
    }

    public String getIconPath() {
        return iconPath;
    }
}
