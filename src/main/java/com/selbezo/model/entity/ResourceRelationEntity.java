/*
 * One group of related ResourceDetailEntity items, returned as the stored list reference itself.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ResourceRelationEntity implements Serializable {
    private List<ResourceDetailEntity> resources;

    public List<ResourceDetailEntity> getResources() {
        return resources;
    }
}
