/*
 * Wraps a list of ResourceDetailEntity; ApiService's getUserContributeResourceList returns it
 * inside an ApiResponse.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.ResourceDetailEntity;
import java.io.Serializable;
import java.util.List;

public class UserContributeResult implements Serializable {
    private List<ResourceDetailEntity> dataItems;

    public List<ResourceDetailEntity> getDataItems() {
        return dataItems;
    }
}
