/*
 * Holds two public ModVersionDataItem lists and a private MapTypeDataItem list read through
 * getTypes.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.entity.ModVersionDataItem;
import java.io.Serializable;
import java.util.List;

public class ContributeCheckAuthResult implements Serializable {
    /**
     * Public with no accessor, unlike types.
     */
    public List<ModVersionDataItem> attrBb;
    public List<ModVersionDataItem> attrPeqingxidu;
    private List<MapTypeDataItem> types;

    public List<MapTypeDataItem> getTypes() {
        return types;
    }
}
