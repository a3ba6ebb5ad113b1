/*
 * Serializable result with only public fields: int flags isCanAccess and canAddOns, an access
 * text, two ids, and three lists of version or type items.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class ContributeThemeAuthResult implements Serializable {
    public String accessInfo;
    public int addonsId;
    public List<ModVersionDataItem> attrBb;
    public long attrNeteaseId;
    public List<ModVersionDataItem> attrPeqingxidu;
    public int canAddOns;
    public int isCanAccess;
    public List<MapTypeDataItem> types;
}
