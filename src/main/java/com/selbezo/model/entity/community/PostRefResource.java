/*
 * Describes a referenced resource by title, cover, author name, type ids and size; every number is
 * boxed and so may be null.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class PostRefResource implements Serializable {
    public String authorUserName;
    public String coverImage;
    public Integer dataTypeId;
    public Integer innerTypeId;
    public Long objectSize;
    public Long resourceId;
    public String title;
}
