/*
 * Holds a single int counts.
 */
package com.selbezo.model.entity.workshop;

import java.io.Serializable;

public class WorkshopRecommendCountResult implements Serializable {
    public int counts;
}
