/*
 * Pairs two read-only lists: McResourceAttrsEntity attributes under getItems and
 * McResourceClassifyEntity types under getTypes, and either may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McResourceClassifyList implements Serializable {
    private List<McResourceAttrsEntity> items;
    private List<McResourceClassifyEntity> types;

    public List<McResourceAttrsEntity> getItems() {
        return items;
    }

    public List<McResourceClassifyEntity> getTypes() {
        return types;
    }
}
