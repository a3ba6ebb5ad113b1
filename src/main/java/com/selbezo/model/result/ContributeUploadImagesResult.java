/*
 * Wraps a ContributeImageItem list exposed only through a getter; it stays null unless
 * deserialization or reflection fills it.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.ContributeImageItem;
import java.io.Serializable;
import java.util.List;

public class ContributeUploadImagesResult implements Serializable {
    private List<ContributeImageItem> dataItems;

    public List<ContributeImageItem> getDataItems() {
        return dataItems;
    }
}
