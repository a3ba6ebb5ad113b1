/*
 * Holds a list of ResourceGroupEntity entries in items.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkshopRecommendResourceResult implements Serializable {
    public List<ResourceGroupEntity> items;
}
