/*
 * Holds a list of ResourceDetailEntity and a timestamp kept as a String. Both fields have setters,
 * and setDataItems stores the given list reference itself, not a copy.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MapReflashResource implements Serializable {
    private List<ResourceDetailEntity> dataItems;
    private String timestamp;

    public List<ResourceDetailEntity> getDataItems() {
        return dataItems;
    }

    public void setDataItems(List<ResourceDetailEntity> dataItems) {
        this.dataItems = dataItems;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
