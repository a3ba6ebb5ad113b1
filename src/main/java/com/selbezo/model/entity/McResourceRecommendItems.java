/*
 * One recommendation pairs a target with a list of McResourceRecommendPictureEntity values. The
 * target is kept in the nested ContentRecModuleItems as an int id and a URL.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McResourceRecommendItems implements Serializable {
    private ContentRecModuleItems contentRecModuleItems;
    private List<McResourceRecommendPictureEntity> extFieldValueShowViews;

    public ContentRecModuleItems getContentRecModuleItems() {
        return contentRecModuleItems;
    }

    public List<McResourceRecommendPictureEntity> getExtFieldValueShowViews() {
        return extFieldValueShowViews;
    }

    /**
     * A nested read-only holder. Because relatedId is a primitive int, an unset value reads as 0,
     * never null.
     */
    public static class ContentRecModuleItems implements Serializable {
        private int relatedId;
        private String relatedUrl;

        public int getRelatedId() {
            return relatedId;
        }

        public String getRelatedUrl() {
            return relatedUrl;
        }
    }
}
