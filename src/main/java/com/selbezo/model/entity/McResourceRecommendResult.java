/*
 * Lists McResourceRecommendItems, and getItems returns the stored list itself, which may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McResourceRecommendResult implements Serializable {
    private List<McResourceRecommendItems> items;

    public List<McResourceRecommendItems> getItems() {
        return items;
    }
}
