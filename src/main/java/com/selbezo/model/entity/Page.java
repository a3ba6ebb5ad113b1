package com.selbezo.model.entity;

import java.io.Serializable;

public class Page implements Serializable {
    private int count;
    private Integer pageCount;
    private Integer pageIndex;

    public int getCount() {
        return count;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    /** The page to ask for next: the one after this. */
    public int getNext() {
        return (pageIndex == null ? 0 : pageIndex) + 1;
    }
}
