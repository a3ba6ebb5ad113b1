/*
 * Groups keywords into HotWordSub lists, each tagged with a subType and holding HotWordItem
 * entries.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HotWordResult implements Serializable {
    public List<HotWordSub> hotSearchKeyword;
}
