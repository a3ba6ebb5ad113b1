/*
 * Holds a list of ForumOperationRole entries in its one items field.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class ForumOperationList implements Serializable {
    public List<ForumOperationRole> items;
}
