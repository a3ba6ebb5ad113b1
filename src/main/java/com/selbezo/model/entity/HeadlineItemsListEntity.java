/*
 * Holds two HeadlineEntity lists: dataItems, which is public, and items, which is private and
 * reachable only through getItems().
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HeadlineItemsListEntity implements Serializable {
    public List<HeadlineEntity> dataItems;
    private List<HeadlineEntity> items;

    public List<HeadlineEntity> getItems() {
        return items;
    }
}
