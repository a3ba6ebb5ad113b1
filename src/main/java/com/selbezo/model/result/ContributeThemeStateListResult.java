/*
 * Holds a public list of ContributeThemeDataItem and an int hasPage, both accessed directly.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.ContributeThemeDataItem;
import java.io.Serializable;
import java.util.List;

public class ContributeThemeStateListResult implements Serializable {
    public List<ContributeThemeDataItem> dataItems;
    public int hasPage;
}
