/*
 * Read-only month, week and total counts, all boxed Integers that may be null, so unbox them only
 * after a null check.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ResourceStatModel implements Serializable {
    private Integer monthCount;
    private Integer totalCount;
    private Integer weekCount;

    public Integer getMonthCount() {
        return monthCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public Integer getWeekCount() {
        return weekCount;
    }
}
