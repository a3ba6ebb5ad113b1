/*
 * Combines a project's header, a HeadlineProjectEntity, with its articles, each reached as
 * getArticleGroupItems().get(i).getArticle(), and both getters may return null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HeadlineProjectDetailResult implements Serializable {
    private HeadlineProjectEntity articleGroup;
    private List<HeadlineProjectDetailItems> articleGroupItems;

    public HeadlineProjectEntity getArticleGroup() {
        return articleGroup;
    }

    public List<HeadlineProjectDetailItems> getArticleGroupItems() {
        return articleGroupItems;
    }
}
