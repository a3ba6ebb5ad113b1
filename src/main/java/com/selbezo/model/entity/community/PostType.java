/*
 * Describes a post type with an id, name, orderNum and a tiebaId.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class PostType implements Serializable {
    public int id;
    public String name;
    public int orderNum;
    public int tiebaId;
}
