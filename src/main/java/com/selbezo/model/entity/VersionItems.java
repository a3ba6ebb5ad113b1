/*
 * Lists VersionItemsEntity entries, and getItems returns the stored list itself, which may be
 * null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class VersionItems implements Serializable {
    private List<VersionItemsEntity> items;

    public List<VersionItemsEntity> getItems() {
        return items;
    }
}
