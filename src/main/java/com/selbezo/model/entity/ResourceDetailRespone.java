/*
 * Gathers one resource's detail: the resource itself, recommendations and relation groups, read
 * through getters, plus extPkgs and ads as public fields.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ResourceDetailRespone implements Serializable {
    public AdInfo ads;
    public List<ResourceDetailEntity> extPkgs;
    private List<ResourceDetailEntity> recommend;
    /**
     * Each ResourceRelationEntity holds its own resource list, so related items sit two lists
     * deep.
     */
    private List<ResourceRelationEntity> releations;
    private ResourceDetailEntity resources;

    public List<ResourceDetailEntity> getRecommend() {
        return recommend;
    }

    public List<ResourceRelationEntity> getReleations() {
        return releations;
    }

    public ResourceDetailEntity getResources() {
        return resources;
    }
}
