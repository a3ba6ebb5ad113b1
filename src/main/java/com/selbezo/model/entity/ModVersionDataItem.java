/*
 * A public version entry made of a boxed attributeId, a name and a checked flag that callers may
 * toggle.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ModVersionDataItem implements Serializable {
    public Integer attributeId;
    public String attributeName;
    public boolean checked;
}
