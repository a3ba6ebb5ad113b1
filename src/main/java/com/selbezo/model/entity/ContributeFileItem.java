/*
 * Serializable pair of a file URL and its size as a long, both read only through getters.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ContributeFileItem implements Serializable {
    private long objectSize;
    private String url;

    public long getObjectSize() {
        return objectSize;
    }

    public String getUrl() {
        return url;
    }
}
