/*
 * Holds several MapReflashResource batches in one list. setAllData stores the caller's list
 * itself, so later edits to that list show here.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MapReflashResourceRespones implements Serializable {
    private List<MapReflashResource> allData;

    public List<MapReflashResource> getAllData() {
        return allData;
    }

    public void setAllData(List<MapReflashResource> allData) {
        this.allData = allData;
    }
}
