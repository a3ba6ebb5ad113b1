/*
 * One attribute with an icon, id, name and totalCount, listed in McResourceClassifyList.items.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McResourceAttrsEntity implements Serializable {
    public String attributeIcon;
    public int attributeId;
    public String attributeName;
    public int totalCount;
}
