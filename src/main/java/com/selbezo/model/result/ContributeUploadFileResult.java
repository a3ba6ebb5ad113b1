/*
 * Wraps a ContributeFileItem list exposed only through a getter; it stays null unless
 * deserialization or reflection fills it.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.ContributeFileItem;
import java.io.Serializable;
import java.util.List;

public class ContributeUploadFileResult implements Serializable {
    private List<ContributeFileItem> dataItems;

    public List<ContributeFileItem> getDataItems() {
        return dataItems;
    }
}
