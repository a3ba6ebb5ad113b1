/*
 * Bundles a single PersonalWorks object in items, an AdInfo, a recommend list of
 * ResourceDetailEntity and a releations list of ResourceRelationEntity. Here items is one object,
 * not a list.
 */
package com.selbezo.model.entity.personalworkspace;

import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceRelationEntity;
import java.io.Serializable;
import java.util.List;

public class PersonalWorksResult implements Serializable {
    public AdInfo ads;
    public PersonalWorks items;
    public List<ResourceDetailEntity> recommend;
    public List<ResourceRelationEntity> releations;
}
