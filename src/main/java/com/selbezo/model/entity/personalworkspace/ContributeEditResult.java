/*
 * Collects the data for editing a contribution: an addonsId, two ModVersionDataItem option lists
 * in attrBb and attrPeqingxidu, a long attribute id, and the MapTypeDataItem types. It also holds
 * the int flags canAddOns and canContribute and a contributeInfo text.
 */
package com.selbezo.model.entity.personalworkspace;

import com.selbezo.model.entity.MapTypeDataItem;
import com.selbezo.model.entity.ModVersionDataItem;
import java.io.Serializable;
import java.util.List;

public class ContributeEditResult implements Serializable {
    public int addonsId;
    public List<ModVersionDataItem> attrBb;
    public long attrNeteaseId;
    public List<ModVersionDataItem> attrPeqingxidu;
    public int canAddOns;
    public int canContribute;
    public String contributeInfo;
    public List<MapTypeDataItem> types;
}
