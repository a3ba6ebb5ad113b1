/*
 * Joins a project's header, a McResourceProjectTopEntity, with its ResourceDetailEntity list. Both
 * getters return the stored references, which may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McResourceProjectDetailEntity implements Serializable {
    private McResourceProjectTopEntity group;
    private List<ResourceDetailEntity> resources;

    public McResourceProjectTopEntity getGroup() {
        return group;
    }

    public List<ResourceDetailEntity> getResources() {
        return resources;
    }
}
