/*
 * Serializable wrapper whose getter returns its list field itself, or null if never assigned.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ArticalSubTypeItems implements Serializable {
    private List<ArticalSubTypeItemsEntity> items;

    public List<ArticalSubTypeItemsEntity> getItems() {
        return items;
    }
}
