/*
 * Extends HeadlineEntity with public ad fields, so an ad item can sit in the same
 * List<HeadlineEntity> as ordinary headlines.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class HeadlineAdEntity extends HeadlineEntity implements Serializable {
    public long adCode;
    public String brief;
    public String imgUrl;
    public String linkUrl;
    public int position;
    public int showType;
}
