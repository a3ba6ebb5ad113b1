/*
 * Top of the project nesting: a list of McResourceProjectListEntity, each holding its own list of
 * McResourceProjectEntity.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McResourceProjectListGroup implements Serializable {
    private List<McResourceProjectListEntity> groupTypes;

    public List<McResourceProjectListEntity> getGroupTypes() {
        return groupTypes;
    }
}
