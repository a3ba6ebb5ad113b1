/*
 * Extends ResourceDetailEntity with public ad fields, so an ad can sit in a
 * List<ResourceDetailEntity> beside ordinary resources.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ResourceAdDetailEntity extends ResourceDetailEntity implements Serializable {
    public long adCode;
    public String brief;
    public String imgUrl;
    public String linkUrl;
    public int position;
    public int showType;
}
