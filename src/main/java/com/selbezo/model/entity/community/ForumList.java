/*
 * Holds a list of Forum entries in its one items field.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class ForumList implements Serializable {
    public List<Forum> items;
}
