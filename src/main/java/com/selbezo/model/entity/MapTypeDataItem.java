/*
 * One selectable type entry made of a boxed id, a name and a checked flag. The checked flag is the
 * only field that has a setter.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MapTypeDataItem implements Serializable {
    private boolean checked;
    private Integer id;
    private String typeName;

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Integer getId() {
        return id;
    }

    public String getTypeName() {
        return typeName;
    }
}
