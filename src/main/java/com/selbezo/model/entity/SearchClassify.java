/*
 * Pairs a title with an int typeId in public fields.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class SearchClassify implements Serializable {
    public String title;
    public int typeId;
}
