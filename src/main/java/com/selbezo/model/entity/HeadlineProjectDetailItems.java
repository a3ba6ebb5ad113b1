/*
 * Wraps a single HeadlineProjectDetailArticle, which forms one entry in
 * HeadlineProjectDetailResult's articleGroupItems list.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HeadlineProjectDetailItems implements Serializable {
    private HeadlineProjectDetailArticle article;

    public HeadlineProjectDetailArticle getArticle() {
        return article;
    }
}
