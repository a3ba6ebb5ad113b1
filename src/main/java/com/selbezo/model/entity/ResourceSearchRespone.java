/*
 * Search results split into two MapResourceListItemRespone lists, mc and perw.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class ResourceSearchRespone implements Serializable {
    public MapResourceListItemRespone mc;
    public MapResourceListItemRespone perw;
}
