/*
 * One page of UserItem entries together with its Page data.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class UserResult implements Serializable {
    public List<UserItem> items;
    public Page page;
}
