/*
 * Holds one fieldValue string, an entry in the extFieldValueShowViews list of
 * McResourceRecommendItems.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McResourceRecommendPictureEntity implements Serializable {
    private String fieldValue;

    public String getFieldValue() {
        return fieldValue;
    }
}
