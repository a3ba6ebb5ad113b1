/*
 * A group of HotWordItem keywords, tagged with an integer subType.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HotWordSub implements Serializable {
    public List<HotWordItem> items;
    public int subType;
}
