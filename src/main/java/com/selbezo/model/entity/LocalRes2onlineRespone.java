/*
 * Exposes a ResourceDetailEntity list through a getter only, and the returned list may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class LocalRes2onlineRespone implements Serializable {
    private List<ResourceDetailEntity> dataItems;

    public List<ResourceDetailEntity> getDataItems() {
        return dataItems;
    }
}
