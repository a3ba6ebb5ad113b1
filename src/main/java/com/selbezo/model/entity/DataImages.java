/*
 * Serializable holder of one small image URL, readable only through its getter.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class DataImages implements Serializable {
    private String smallImageUrl;

    public String getSmallImageUrl() {
        return smallImageUrl;
    }
}
